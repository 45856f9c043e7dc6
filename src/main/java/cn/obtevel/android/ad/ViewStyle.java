/*
 * Mutable style for an ad view: background and text colors as color strings, an alpha value and an
 * animation list. Each color and alpha setter also sets a matching flag. No method clears these
 * flags, so callers can tell a configured value from the default even when the two are equal.
 */
package cn.obtevel.android.ad;

import java.util.ArrayList;

/**
 * 广告控件的公共style属性.
 */
public final class ViewStyle {
    //广告控件背景颜色，形如："#FFFFFF"
    private String backgroundColor = "#ffffffff";
    //文字颜色，形如："#FFFFFF"
    private String textColor = "#ff000000";
    //广告控件透明度
    private int transparent = 255;

    /**
     * These flags start false, and each is turned true only by its matching setter.
     */
    private boolean backgroundColorSet = false;
    private boolean textColorSet = false;
    private boolean transparentSet = false;

    //广告控件动画列表
    private ArrayList animations = null;

    /**
     * The animation list starts empty and is never null.
     */
    public ViewStyle() {
        animations = new ArrayList();
    }

    /**
     * 设置控件背景色.
     */
    public final void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
        this.backgroundColorSet = true;
    }

    /**
     * 获取控件背景色.
     */
    public final String getBackgroundColor() {
        return this.backgroundColor;
    }

    public final boolean isBackgroundColorSet() {
        return this.backgroundColorSet;
    }

    public final String getTextColor() {
        return this.textColor;
    }

    public final boolean isTextColorSet() {
        return this.textColorSet;
    }

    protected final boolean isTransparentSet() {
        return this.transparentSet;
    }

    /**
     * 获取控件动画列表.
     */
    public final ArrayList getAnimations() {
        // Returns the list itself, not a copy, so changes made by callers alter this style.
        return this.animations;
    }

    /**
     * 设置控件文本色.
     */
    public final void setTextColor(String textColor) {
        this.textColor = textColor;
        this.textColorSet = true;
    }

    /**
     * 设置透明度.
     */
    public final void setTransparent(int transparent) {
        // Any int is stored unchanged, with no range check; getAlpha returns it as given.
        this.transparent = transparent;
        this.transparentSet = true;
    }

    /**
     * 获取透明度.
     */
    public final int getAlpha() {
        return this.transparent;
    }
}
