/*
 * Shows ads in a RelativeLayout banner, tracks how long the current ad has been on screen, and
 * schedules the next refresh on the shared static uiHandler. Setup runs only when an app key is
 * configured; without one, adLoader stays null and most lifecycle callbacks do nothing. Window
 * visibility, window focus, attach, detach and setVisibility all call updateRefreshSchedule. That
 * method adds up shown time and posts an AdRefreshThread delayed by the interval minus the time
 * already shown. loadAd builds a container and posts it to the UI thread. Touches are taken at
 * this level, tested against the banner's screen rectangle, and turned into click reports, content
 * loads and an optional download prompt. Static helpers let other classes in the package read and
 * set this view's private state.
 */
package cn.obtevel.android.ad;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import cn.obtevel.android.ad.anim.AdAnimations;
import cn.obtevel.android.ad.util.AdUtils;
import cn.obtevel.android.download.AdSession;

import java.util.ArrayList;
import java.util.Objects;

/**
 * 广告显示控件
 * UMOBAdView.java 是UMOB广告平台广告显示控件。
 * 供App层使用，直接把UMOBAdView作为控件放入布局中即可。<br>
 */
public class UMOBAdView extends RelativeLayout {
    /** SDK版本号 */
    private static final String SDK_VERSION = "1.1.0";
    /** ADView控件数 */
    private static int sViewCount = 0;
    /** UI Handler对象，用来处理UI线程队列动作 */
    static final Handler uiHandler = new Handler();
    /**上下文对象*/
    Context context = null;
    /** 当前广告 */
    protected AdContainer currentAdView = null;


    /** 广告监听器接口 */
    private UMOBAdListener adListener = null;
    /** 广告请求处理者 */
    AdController adLoader = null;
    /** 广告信息 */
    private AdResponse adInfo = null;
    /** 广告样式设置 */
    private ViewStyle adStyle = null;
    /** 广告展示开始时间 */
    private long showStartMillis = 0L;
    /** 广告展示时间 */
    private long shownMillis = 0L;
    /** 点击上报是否已发送 */
    private boolean clickReported = false;
    /** 下载提示是否显示 */
    protected boolean downloadPromptShown = false;
    /** 设置组件是否有可下载的内容 */
    private boolean downloadAvailable = false;
    /** 广告加载成功标志 */
    private boolean adLoaded = false;
    /** 当前重试次数 */
    private int retryCount = 0;
    /** 当前是否在广告页面 */
    private boolean inAdPage = false;
    /** 广告是否可以刷新 */
    private boolean refreshable = false;
    /** 可见窗口状态 */
    private int windowVisibility = VISIBLE;
    /** 窗口是否获得焦点 */
    private boolean windowFocus = false;
    /** 当前 ADView 序号 */
    protected int adViewId = 0;
    /** 广告刷新任务 */
    private AdRefreshThread refreshTask = null;
    /** 广告加载进度标识控件 */
    private ProgressBar progressBar = null;
    /** 广告按钮组下载按钮 */
    protected Button downloadButton = null;
    /** 广告按钮组容器 */
    protected RelativeLayout downloadContainer = null;
    /** 当前广告位是否应该停止刷新 */
    private boolean paused = false;
    /** 禁止触摸事件标志位 */
    private boolean touchDisabled = false;
    /** 主缓冲WebView */
    protected AdWebView primaryBuffer = null;
    /** 辅助缓冲WebView */
    protected AdWebView secondaryBuffer = null;
    /** 允许切换动画标志位 */
    private boolean animationEnabled = false;
    /**
     * This Handler is bound to the looper of the thread that constructs the view. Scheduling and
     * callbacks in this class post to the static uiHandler instead.
     */
    Handler handler = new Handler();


    /**
     * 属性配置为空时,在Activity中使用此构造函数创建广告实例.
     * @param activity 上下文
     */
    public UMOBAdView(Activity activity){
        // No attribute set is passed, so the three-argument constructor skips its whole XML
        // attribute block.
        this(activity,null,0);
    }

    /**
     * 通过属性配置在XML布局文件中创建广告控件的构造函数
     * @param context 上下文对象
     * @param attrs 定义的属性集合
     */
    public UMOBAdView(Context context, AttributeSet attrs){
        // A style of 0 means the framework applies no default style attribute.
        this(context,attrs,0);
    }
    /**
     * 所有创建广告实例的场景最终都会调用此构造函数
     * @param context 上下文对象
     * @param attrs 定义的属性集合
     * @param style 样式集合
     */
    public UMOBAdView(Context context,AttributeSet attrs, int style) {
        super(context,attrs,style);

        // This flag gates all setup. When it is false, adLoader, progressBar, both buffers,
        // downloadContainer and the context field stay null, and onMeasure, onDetachedFromWindow
        // and updateRefreshSchedule skip their work.
        boolean run = true;
        // The style object is created before the key check, so the colour and transparency setters
        // still work on a view that has no app key.
        this.adStyle = new ViewStyle();
        refreshable = true;
        animationEnabled = true;
        try {
            AdUtils.logDebug(this, "ADView初始化.... ");
            // A null or empty app key only logs an error. The view is still created but stays
            // inert.
            if (AdSettings.getInstance().getAppKey(context) == null
                    || AdSettings.getInstance().getAppKey(context)
                    .length() <= 0) {
                AdUtils.logError(UMOBAdView.class.getSimpleName(),
                        "缺少必要参数：appkey");
                run = false;
            }
            if (run) {
                adLoader = new AdController(context, this.adStyle, this);
                // A failure while styling the progress bar is logged and swallowed, and the rest
                // of the setup continues.
                try {
                    // 创建进度条部件
                    progressBar = createProgressBar(context);
                } catch (Exception e) {
                    AdUtils.logException(e);
                }
                primaryBuffer = new AdWebView(context);
                secondaryBuffer = new AdWebView(context);
                // The id comes from a static post-increment counter, so the first keyed view gets
                // 0 and the second gets 1. Views without a key do not use up an id.
                adViewId = sViewCount++;
                AdUtils.logDebug(this, "当前 ADView ID: " + adViewId);
                // With FOCUS_AFTER_DESCENDANTS, this view takes focus only when no child wants it.
                // Being clickable lets key and trackball presses reach the click handling.
                setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
                setClickable(true);
                setLongClickable(false);
                setGravity(Gravity.CENTER);
                if (attrs != null) {
                    AdUtils.logVerbose(this, "发现属性设置...");
                    // Attributes are looked up by name in the app's own package namespace rather
                    // than through styleable resources, so a layout must declare them under its
                    // package prefix.
                    String xmlns = "http://schemas.android.com/apk/res/"
                            + context.getPackageName();
                    // R.attr.refreshInterval
                    final int refreshInterval = attrs.getAttributeIntValue(
                            xmlns, "refreshInterval", 20);
                    AdUtils.logVerbose(this, "读取广告刷新时间 " + refreshInterval
                            + "s");
                    AdSettings.getInstance().setDefaultInterval(refreshInterval);
                    // backgroundColor
                    final String backgroundColor = attrs
                            .getAttributeValue(xmlns,
                                    "BackgroundColor");
                    if (null != backgroundColor) {
                        AdUtils.logVerbose(this, "从配置中读取背景颜色"
                                + backgroundColor);
                        // An invalid colour string is only logged and is otherwise ignored.
                        if (AdUtils.isColorValid(backgroundColor)) {
                            // 设置背景
                            this.setBackgroundColor(backgroundColor);
                        }
                    }
                    // 应用属性:textColor
                    final String textColor = attrs.getAttributeValue(
                            xmlns, "TextColor");
                    if (null != textColor) {
                        AdUtils.logVerbose(this, "从配置中读取文字颜色:" + textColor);
                        if (AdUtils.isColorValid(textColor)) {
                            this.setTextColor(textColor);
                        }
                    }
                    // 应用属性:transParentColor
                    final int intTrans = attrs.getAttributeUnsignedIntValue(
                            xmlns, "Transparent", -1);
                    if (-1 != intTrans) {
                        this.setTransparent(intTrans);
                        AdUtils.logVerbose(this, "从配置中读取背景透明度"
                                + intTrans);
                        this.setTransparent(intTrans);
                    }
                }
                // The context field is assigned only here, after attribute handling, and only on
                // the keyed path.
                this.context = context;
                currentAdView = null;
                // The view starts as focused and visible, so isShowing and the refresh schedule
                // can pass before the first window callbacks arrive.
                windowFocus = true;
                windowVisibility = VISIBLE;
                // The overlay container is laid out at 1x1 and hidden until a press or touch. It
                // holds the download button, aligned right and centred vertically with a 10 px
                // right margin.
                downloadContainer = new RelativeLayout(this.context);

                downloadContainer.setLayoutParams(
                        new LayoutParams(1, 1));
                // At a size of 1x1, gradientBottom is (int)(1 * 0.4375) = 0, so the whole pixel
                // gets the solid fill.
                downloadContainer.setBackgroundDrawable(
                        createPlaceholderDrawable(1, 1));
                downloadContainer.setLongClickable(false);
                downloadContainer.setVisibility(View.GONE);
                LayoutParams buttonParams = new LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);
                buttonParams.addRule(ALIGN_PARENT_RIGHT);
                buttonParams.addRule(CENTER_VERTICAL);
                buttonParams.rightMargin = 10;
                Button newButton = new Button(this.context);
                newButton.setText(" 点击下载 ");
                newButton.setTextSize(15);
                newButton.setTextColor(Color.WHITE);
                GradientDrawable bgNormal = null;
                GradientDrawable bgPressed = null;
                // The normal and pressed gradients share colours and stroke and differ only in
                // orientation. Both are handed to ButtonStateTouchListener, and the normal one is
                // applied now.
                bgNormal = new GradientDrawable(
                        GradientDrawable.Orientation.BOTTOM_TOP,
                        new int[]{0xFFFF9900, 0xFFFF6600});
                bgNormal.setStroke(1, 0xFF888888);
                bgNormal.setCornerRadius(5);
                bgPressed = new GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[]{0xFFFF9900, 0xFFFF6600});
                bgPressed.setStroke(1, 0xFF888888);
                bgPressed.setCornerRadius(5);
                newButton.setBackgroundDrawable(bgNormal);
                // The button starts hidden. dispatchTouchEvent shows it only when a download needs
                // confirmation.
                newButton.setVisibility(View.GONE);
                newButton.setOnTouchListener(new ButtonStateTouchListener(
                        bgNormal, bgPressed));
                downloadButton = newButton;
                downloadContainer.addView(downloadButton, buttonParams);
                // A click on the overlay container goes to AdCloseClickListener with this view.
                downloadContainer.setOnClickListener(
                        new AdCloseClickListener(this));
                // The overlay is added as the first child, so ad containers added later sit above
                // it. This is why setPressed and ACTION_DOWN call bringToFront.
                this.addView(downloadContainer);
            }
        }catch (Exception e) {
            AdUtils.logError(this, e.getMessage());
        }

    }

    /**
     * 设置背景色,需要配置为8位色值，比如透明红色:#ffff0000
     * @param hexBackgroundColor 8位的颜色代码
     */
    public void setBackgroundColor(String hexBackgroundColor){
        // Only the background setter invalidates; the text colour and transparency setters just
        // update the style.
        adStyle.setBackgroundColor(hexBackgroundColor);
        this.invalidate();
    }
    /**
     * 设置广告文字颜色
     * @param colorText 8位的文字颜色代码
     */
    public void setTextColor(String colorText) {
        adStyle.setTextColor(colorText);
    }

    /**
     * 设置广告透明度
     * @param transparentValue 透明度值
     */
    public void setTransparent(int transparentValue) {
        adStyle.setTransparent(transparentValue);
    }

    /**
     * 广告控件尺寸变化监听方法
     * @param widthMeasureSpec 控件宽度
     * @param heightMeasureSpec 控件高度
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure measures the children first. When a controller exists, the size it
        // computes is then replaced below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (adLoader != null) {
            // Both sizes start at 0. Any mode other than EXACTLY with no current container leaves
            // 0, so the view collapses until an ad is set.
            int width = 0;
            int height = 0;
            int sourceWidth = View.MeasureSpec.getSize(widthMeasureSpec);
            int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
            int sourceHeight = View.MeasureSpec.getSize(heightMeasureSpec);
            int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);

            switch (widthMode) {
                case View.MeasureSpec.EXACTLY:
                    width = sourceWidth;
                    break;
                // AT_MOST takes the ad's own width. If the space offered is smaller, width becomes
                // 0 instead of clipping. For example, a 320 px ad offered 300 px logs an error and
                // measures 0 wide.
                case View.MeasureSpec.AT_MOST:
                    if (null != currentAdView){
                        width = currentAdView.getScreenWidth();
                        if (View.MeasureSpec.AT_MOST == widthMode
                                && sourceWidth < width) {
                            Log.e("UMOBSDK", "广告内容放不下，广告宽度："
                                    + width + "像素，位置宽度："
                                    + sourceWidth);
                            width = 0;
                        }
                    }
                    break;
                // UNSPECIFIED takes the ad's size with no limit.
                case View.MeasureSpec.UNSPECIFIED:
                    if (null != currentAdView){
                        width = currentAdView.getScreenWidth();
                    }
                    break;
            }

            switch (heightMode) {
                case View.MeasureSpec.EXACTLY:
                    height = sourceHeight;
                    break;
                // Height follows the same rule as width. For example, a 50 px ad in a 40 px
                // AT_MOST slot measures 0 high.
                case View.MeasureSpec.AT_MOST:
                    if (null != currentAdView) {
                        height = currentAdView.getScreenHeight();
                        if (View.MeasureSpec.AT_MOST == heightMode
                                && sourceHeight < height) {
                            Log.e("UMOBSDK", "广告内容放不下,广告高度:"
                                    + height + "像素，位置高度："
                                    + sourceHeight);
                            height = 0;
                        }
                    }
                    break;
                case View.MeasureSpec.UNSPECIFIED:
                    if (null != currentAdView) {
                        height = currentAdView.getScreenHeight();
                    }
                    break;
            }

            this.setMeasuredDimension(width, height);

            // A measure pass while the view is showing and the controller is preloading forces a
            // refresh, so a layout pass can start a request. isShowing also logs on every measure.
            if (refreshable && isShowing(this)) {
                if (adLoader != null && adLoader.isPreloading()) {
                    adLoader.forceRefresh();
                }
            }
        }
    }

    /**
     * 创建广告展示进度条
     * @param context 进度条显示的上下文对象
     * @return 进度条对象
     */
    private ProgressBar createProgressBar(Context context) {
        AdUtils.logVerbose(this, "初始化进度条...");
        // The field is assigned here as well as returned. If a later step throws, progressBar
        // still holds this plain bar even though the constructor's assignment never completes.
        progressBar = new ProgressBar(context,
                null,
                android.R.attr.progressBarStyleHorizontal);
        progressBar.setVisibility(View.GONE);
        // The cast throws if the style's progress drawable is not a LayerDrawable. The constructor
        // catches that exception.
        LayerDrawable drawable = (LayerDrawable) progressBar
                .getProgressDrawable();
        Drawable[] layers = new Drawable[drawable.getNumberOfLayers()];
        for (int i = 0; i < drawable.getNumberOfLayers(); i++) {
            // Layers are rebuilt by id: background and secondary progress are reused, and progress
            // is replaced. A layer with any other id is left null in the array.
            switch (drawable.getId(i)) {
                case android.R.id.background:
                    layers[i] = drawable.getDrawable(i);
                    break;
                case android.R.id.progress:
                    GradientDrawable progress = new GradientDrawable(
                            GradientDrawable.Orientation.LEFT_RIGHT,
                            new int[]{Color.argb(255, 197, 250, 249),
                                    Color.WHITE});
                    progress.setGradientCenter(0f, 0.5f);
                    progress.setGradientRadius(
                            (float) (Math.sqrt(5) * 60));
                    progress.setGradientType(GradientDrawable.LINEAR_GRADIENT);
                    progress.setCornerRadii(new float[]{5, 5, 5, 5, 5, 5, 5, 5});
                    Drawable progressDrawable = drawable.getDrawable(i);
                    // With LEFT gravity and HORIZONTAL orientation, the clip reveals the gradient
                    // from the left in proportion to its level (0 to 10000). Copying the old level
                    // keeps the current progress.
                    ClipDrawable progressClip = new ClipDrawable(progress, Gravity.LEFT,
                            ClipDrawable.HORIZONTAL);
                    progressClip.setLevel(progressDrawable.getLevel());
                    layers[i] = progressClip;
                    break;
                case android.R.id.secondaryProgress:
                    layers[i] = drawable.getDrawable(i);
                    break;
                default:
                    break;
            }
        }
        LayerDrawable clipLayer = new LayerDrawable(layers);
        progressBar.setProgressDrawable(clipLayer);
        progressBar.setProgress(0);
        AdUtils.logVerbose(this, "初始化进度条成功");
        return progressBar;
    }

    /**
     * 消费所有触摸事件.
     * @param event 控件的触摸事件
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true consumes ACTION_DOWN, so the rest of the gesture keeps coming to this
        // view.
        return true;
    }

    /**
     * 窗口可见性变化时更新广告刷新计划.
     * @param visibility 控件可视属性
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        AdUtils.logVerbose(this, "onWindowVisibilityChanged (Visibility: " + visibility + ")");
        // The stored value feeds isShowing and updateRefreshSchedule. Any value other than VISIBLE
        // pauses the shown-time clock.
        windowVisibility = visibility;
        updateRefreshSchedule(visibility == VISIBLE);
        super.onWindowVisibilityChanged(visibility);
    }

    /**
     * 窗口焦点变化时更新广告刷新计划.
     * @param hasWindowFocus 焦点消息
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        AdUtils.logDebug(this, "onWindowFocusChanged: " + hasWindowFocus);
        // Losing focus pauses the clock and the refresh; regaining focus resumes them if the other
        // conditions hold.
        this.windowFocus = hasWindowFocus;
        updateRefreshSchedule(hasWindowFocus);
        super.onWindowFocusChanged(hasWindowFocus);
    }

    /**
     * 当广告控件被添加到父控件时呼叫
     */
    @Override
    protected void onAttachedToWindow() {
        AdUtils.logDebug(this, "onAttachedToWindow: AdView is attached to window");
        // inAdPage gates isShowing and the fade-in in swapAdView.
        inAdPage = true;
        updateRefreshSchedule(true);
        super.onAttachedToWindow();
    }

    /**
     * 当控件从父布局中摘除
     */
    @Override
    protected void onDetachedFromWindow() {
        // 在ondetachedFromWindow设为不在广告页面
        if (null != adLoader) {
            // Detaching sets refreshable to true so that an interval of 0 can refresh again after
            // reattachment. It pauses the clock, which adds the elapsed time to shownMillis and
            // cancels the pending task. It releases the current container's resources without
            // removing it as a child, and it resets a static response-time total.
            inAdPage = false;
            refreshable = true;
            adLoader.resetAvgTime();
            updateRefreshSchedule(false);
            if (null != currentAdView) {
                currentAdView.clearResources();
            }
            AdRequestManager.resetTotalResponseTime();
        }
        super.onDetachedFromWindow();
    }

    /**
     * 所有的onKey* 系列动作在控件有焦点且不是触控方式下才触发.
     * @param keyCode 按键ID
     * @param event 动作事件ID
     * @return 是否触发
     */
    @Override
    public final boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (Log.isLoggable("UMOBSDK", Log.DEBUG)) {
            Log.d("UMOBSDK", "onKeyDown:" + keyCode + "|" + event);
        }

        // Centre or Enter shows the overlay through the setPressed override. Other keys go
        // straight to the superclass.
        if (KeyEvent.KEYCODE_DPAD_CENTER == keyCode
                || KeyEvent.KEYCODE_ENTER == keyCode) {
            this.setPressed(true);
        }

        return super.onKeyDown(keyCode, event);

    }

    /**
     * 所有的onKey* 系列动作在控件有焦点且不是触控方式下才触发.
     * @param keyCode 按键ID
     * @param event 动作事件ID
     * @return 是否触发
     */
    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        if (Log.isLoggable("UMOBSDK", Log.DEBUG)) {
            Log.d("UMOBSDK", "onKeyUp:" + keyCode + "|" + event);
        }

        if (KeyEvent.KEYCODE_DPAD_CENTER == keyCode
                || KeyEvent.KEYCODE_ENTER == keyCode) {
            // Releasing Centre or Enter counts as an ad click. Any key release clears the pressed
            // state and hides the overlay.
            handleAdClick();
        }

        this.setPressed(false);
        return super.onKeyUp(keyCode, event);

    }

    /**
     * 轨迹球点击时触发广告点击.
     * @param event 动作事件
     * @return 是否触发
     */
    @Override
    public final boolean dispatchTrackballEvent(MotionEvent event) {
        if (Log.isLoggable("UMOBSDK", Log.DEBUG)) {
            Log.d("UMOBSDK", "dispatchTrackballEvent");
        }

        // A trackball press shows the overlay. A release clicks only if this view or a descendant
        // has focus, and always clears the pressed state.
        int action = event.getAction();
        if (MotionEvent.ACTION_DOWN == action) {
            this.setPressed(true);
        } else if (MotionEvent.ACTION_UP == action) {
            if (this.hasFocus()) {
                handleAdClick();
            }
            this.setPressed(false);
        }
        return super.onTrackballEvent(event);
    }

    /**
     *
     * 按下时显示按钮容器，抬起时隐藏
     * @param pressed 是否按压
     */
    @Override
    public void setPressed(boolean pressed) {
        // The overlay is toggled only on a real change of the pressed state. bringToFront keeps it
        // above ad containers added later. A view set up without an app key has no overlay.
        if (isPressed() != pressed && downloadContainer != null) {
            if (pressed) {
                downloadContainer.bringToFront();
                downloadContainer.setVisibility(View.VISIBLE);
            } else {
                downloadContainer.setVisibility(View.GONE);
            }
        }
        super.setPressed(pressed);
    }

    /**
     *
     * 设置广告监听器
     * @param listener 广告回调接口
     */
    public void setAdListener(UMOBAdListener listener) {
        // Uses the same lock as updateRefreshSchedule and setVisibility.
        synchronized (this) {
            adListener = listener;
        }
    }

    /**
     * 设置当前广告是否应该停止刷新
     * @param pause 是否停止刷新
     */
    protected final void setPaused(final boolean pause) {
        // Also sets the flag on any pending refresh task. playTransition checks paused and does
        // nothing while it is set.
        if (refreshTask != null) {
            refreshTask.stopped = pause;
        }
        paused = pause;
    }

    /**
     * 创建按钮容器的半透明渐变背景
     * @param width 宽度
     * @param height 高度
     * @return 背景图片，失败时为null
     */
    private static Drawable createPlaceholderDrawable(int width, int height) {
        BitmapDrawable drawable = null;

        try {
            Rect rectView = new Rect(0, 0, width, height);
            Bitmap bitmap = Bitmap.createBitmap(rectView.width(),
                    rectView.height(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setColor(Color.parseColor("#bbbbbbbb"));
            paint.setStyle(Paint.Style.FILL);
            // The whole bitmap is filled first. The gradient is then drawn over the top band, and
            // the lower band is filled again.
            canvas.drawRect(rectView, paint);
            int[] colors = {Color.parseColor("#66666666"),
                    Color.parseColor("#bbbbbbbb")};
            GradientDrawable gd = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM, colors);
            // The top 43.75% of the height gets the gradient and the rest is solid; a height of 48
            // gives gradientBottom = 21. Alpha 150 of 255 keeps the result translucent.
            // Bitmap.createBitmap throws for a zero width or height, and this then returns null.
            int gradientBottom = (int) (rectView.height() * 0.4375 + rectView.top);
            gd.setBounds(rectView.left, rectView.top, rectView.right, gradientBottom);
            gd.draw(canvas);
            Rect rectBound = new Rect(rectView.left, gradientBottom, rectView.right,
                    rectView.bottom);
            canvas.drawRect(rectBound, paint);
            drawable = new BitmapDrawable(bitmap);
            drawable.setAlpha(150);
        } catch (Exception e) {
            AdUtils.logException(e);
            drawable = null;
        }

        return drawable;
    }
    /**
     * 处理广告点击：回调监听器、上报点击并加载点击内容.
     */
    private void handleAdClick() {
        // Does nothing while the download prompt intercepts touches, or before loadAd has set
        // adInfo. The listener callback is posted to the UI thread. The click report is sent once
        // per ad until clearClickReported resets the flag, while content is loaded on every click.
        if (!downloadPromptShown && adInfo != null) {
            if (this != null && adListener != null && uiHandler != null) {
                uiHandler.post(new AdClickCallbackRunnable(Objects
                            .requireNonNull(this)));
            }
            if (!clickReported) {
                new AdRequestManager(adLoader)
                        .sendClickReport(context, adInfo.getPlanId(),
                                adInfo.getMatId(), 0);
                clickReported = true;
            }
            adLoader.loadAdContent(adInfo);
        }
    }

    /**
     * 检查第一个可启动的广告项是否为需确认的下载.
     */
    @SuppressWarnings("unchecked")
    private void updateDownloadState() {
        // The unchecked cast treats the ad items as AdClickAction. adInfo must already be set by
        // loadAd, or this throws a NullPointerException.
        for (AdClickAction adClickAction : (ArrayList<AdClickAction>) adInfo.getAdItems()) {
            // Only the first launchable item decides the result; items that are not launchable are
            // skipped.
            if (!adClickAction.isLaunchable()) {
                continue;
            }
            // The flag is set only for a download target that needs install confirmation, has
            // confirm type 0, and has no downloaded file yet. Any other first launchable item
            // breaks out of the loop and clears the flag, as does a list with no launchable item.
            if (adClickAction.getTargetType() != null && adClickAction.getTargetType().equals(TargetType.DOWNLOAD.getKey())
                    && adClickAction.isInstallConfirm() && adClickAction.getConfirmType() == 0
                    && AdSession.findDownloadedFile(context, adClickAction.getUrl(), adClickAction.getDownloadFileName()) == null) {
                downloadAvailable = true;
                return;
            }
            break;
        }
        downloadAvailable = false;
    }
    /**
     * 动画切换.
     * @param ad 需要切换的广告
     * @param switchType 操作类型
     */
    protected static void playTransition(final UMOBAdView adView,
                                         final AdContainer ad, final int switchType) {
        if (!adView.paused) {
            // The animation listener carries the switch logic. With animations disabled, the
            // duration is set to 0, so the listener still runs and the switch completes.
            Animation transition = AdAnimations.createAnimation(switchType, adView);
            transition
                    .setAnimationListener(new AdSwitchAnimationListener(Objects
                            .requireNonNull(adView), adView, ad, switchType));
            if (!adView.animationEnabled) {
                transition.setDuration(0L);
            }
            // Switch types 5 and 7 animate the incoming container itself, after making it visible.
            // Every other type animates this whole view.
            if (switchType == 5 || switchType == 7) {
                ad.setVisibility(View.VISIBLE);
                ad.startAnimation(transition);
            } else {
                adView.startAnimation(transition);
            }
        }
    }
    /**
     * 控件是否在显示.
     * @param adView  广告对象
     * @return 展示标志
     */
    protected static boolean isShowing(final UMOBAdView adView) {
        boolean visible = true;
        // Walks up the parents while they are Views and stops at the first one that is not. One
        // ancestor that is not VISIBLE makes the result false. This view's own visibility is not
        // checked here.
        ViewParent parent = adView.getParent();
        while (parent != null && parent instanceof View) {
            if (((View) parent).getVisibility() != View.VISIBLE) {
                visible = false;
                break;
            }
            parent = parent.getParent();
        }
        Log.d("UMOBSDK", "*********************************");
        Log.d("UMOBSDK", "parent_visible=" + visible);
        Log.d("UMOBSDK", "in_adpage=" + adView.inAdPage);
        Log.d("UMOBSDK", "window_focus=" + adView.windowFocus);
        Log.d("UMOBSDK", "window_visiblity=" + adView.windowVisibility);
        Log.d("UMOBSDK", "*********************************");
        // The view counts as showing only when it is attached, the window has focus, the window is
        // visible, and every View ancestor is visible.
        if (adView.inAdPage && adView.windowFocus
                && adView.windowVisibility == View.VISIBLE && visible) {
            return true;
        }
        return false;
    }
    /**
     * 设置当前广告.
     * @param adView  广告对象
     * @param current 广告
     * @return AdContainer
     */
    protected static AdContainer setCurrentAdView(UMOBAdView adView,
                                                  AdContainer current) {
        // Only sets the field. Unlike swapAdView, it does not add or remove views or release the
        // old container.
        adView.currentAdView = current;
        return current;
    }
    /**
     * 设置是否禁止触摸事件.
     */
    protected static boolean setTouchDisabled(UMOBAdView adView, boolean disabled) {
        adView.touchDisabled = disabled;
        return disabled;
    }
    /**
     * 通知用户进行确认下载.
     */
    protected final void notifyUserConfirm() {
        // currentAdView must not be null here.
        if (currentAdView.getWebView() != null) {
            AdUtils.logVerbose(this, "Notify JS for user confirm.");
            currentAdView.getWebView().notifyUserConfirm();
        }
    }
    /**
     * 重置重试次数.
     * @param adView  广告对象
     * @return 返回重置后的次数
     */
    protected static int resetRetryCount(UMOBAdView adView) {
        adView.retryCount = 0;
        return 0;
    }
    /**
     * 重试次数加一.
     * @return 增加前的次数
     */
    protected static int incrementRetryCount(UMOBAdView adView) {
        // This is a post-increment, so it returns the old value. The first call returns 0 and
        // leaves the count at 1.
        return adView.retryCount++;
    }
    /**
     * 更新页面Layout.
     */
    protected static void postLayoutUpdate(UMOBAdView adView, int width, int height) {
        // The layout change runs later on uiHandler's looper, not during this call.
        uiHandler.post(new AdLayoutRunnable(adView, width, height));
    }
    /**
     * 重置展示时间.
     */
    protected static long resetShownTime(UMOBAdView adView) {
        adView.shownMillis = 0L;
        return 0L;
    }
    /**
     * 获取占位图片，格式：矩形，比例
     * @param widthPixels x轴
     * @param heightPixels y轴
     * @return 返回占位图片
     */
    protected static Drawable getPlaceholderDrawable(int widthPixels,
                                                     int heightPixels) {
        return createPlaceholderDrawable(widthPixels, heightPixels);
    }
    /**
     * 获取广告加载器.
     */
    protected static AdController getAdLoader(UMOBAdView adView) {
        return adView.adLoader;
    }
    /**
     * 获取广告结果.
     */
    protected static boolean isAdLoaded(UMOBAdView adView) {
        return adView.adLoaded;
    }
    /**
     * 获取当前加载的重试次数.
     */
    protected static int getRetryCount(UMOBAdView adView) {
        return adView.retryCount;
    }
    /**
     * 更新广告刷新时间.
     */
    private void updateRefreshSchedule(boolean resume) {
        if (adLoader != null) {
            // Uses the same lock as setAdListener and setVisibility.
            synchronized (this) {
                AdUtils.logDebug(this, "广告刷新时间: "
                        + AdSettings.getInstance().getRequestInterval()
                        + "s");
                if (!resume) {
                    // Only the first pause after a resume counts; showStartMillis 0 means paused.
                    long elapse = showStartMillis == 0L ? 0L : SystemClock.uptimeMillis() - showStartMillis;
                    showStartMillis = 0L;
                    shownMillis += elapse;
                    AdUtils.logVerbose(this, "广告展示时间： " + shownMillis + " ms");
                }
                else {
                    // A resume only records the start time. Time is added to shownMillis only when
                    // the view is paused.
                    showStartMillis = SystemClock.uptimeMillis();
                    AdUtils.logVerbose(this, "广告开始刷新时间: "
                            + showStartMillis);
                }
                int interval = AdSettings.getInstance().getRequestInterval();
                boolean canRefresh = false;
                // A positive interval always allows a refresh. An interval of 0 allows one only
                // while refreshable is true, and a negative interval never does.
                if (interval > 0 || (interval == 0 && refreshable)) {
                    AdUtils.logVerbose(this, "Set refreshable flag to TRUE");
                    canRefresh = true;
                } else {
                    AdUtils.logVerbose(this, "Set refreshable flag to FALSE");
                }
                // A refresh is scheduled only when resuming with refresh allowed, the view
                // VISIBLE, the window visible and the window focused. Any pending task is
                // cancelled first, so at most one is queued.
                if (resume && canRefresh && this.getVisibility() == VISIBLE
                        && windowVisibility == VISIBLE && windowFocus) {
                    this.cancelRefresh();
                    refreshTask = new AdRefreshThread(this);
                    // An interval of 0 uses a fixed 20 s budget minus the time already shown, with
                    // a floor of 2 s. For example, 15000 ms shown gives 5000 ms, and 19000 ms
                    // shown gives 1000 ms, which is raised to 2000 ms.
                    if (interval == 0) {
                        long timeOutLimit = 20000L;
                        timeOutLimit -= shownMillis;
                        if (timeOutLimit <= 2000L) {
                            timeOutLimit = 2000L;
                        }
                        uiHandler.postDelayed(refreshTask, timeOutLimit);
                        AdUtils.logDebug(this, "广告再次刷新时间间隔"
                                + timeOutLimit);
                    } else {
                        // The interval is in seconds. For example, 30 s with 12000 ms already
                        // shown gives a delay of 18000 ms, and shown time past 28000 ms gives the
                        // 2000 ms floor.
                        long delay = interval * 1000;
                        delay -= shownMillis;
                        if (delay <= 2000L) {
                            delay = 2000L;
                        }
                        AdUtils.logDebug(this, "广告再次刷新时间间隔" + delay);
                        uiHandler.postDelayed(refreshTask, delay);
                    }
                } else {
                    // When nothing is scheduled, a pause always cancels the pending task. A failed
                    // resume cancels it only when the interval is 0; otherwise an already pending
                    // task stays queued.
                    if (!resume
                            || AdSettings.getInstance().getRequestInterval() == 0) {
                        this.cancelRefresh();
                    }
                }
            }
        }
    }
    /**
     *重置广告刷新标志位.
     */
    protected static boolean markRefreshable(UMOBAdView adView) {
        adView.refreshable = true;
        return true;
    }
    /**
     * 获取广告是否可以刷新.
     */
    protected final boolean isRefreshable() {
        return refreshable;
    }
    /**
     * 取消刷新广告.
     */
    protected final void cancelRefresh() {
        // Setting the stopped flag as well as removing the callback covers a task that is already
        // running. Clearing the field makes the next schedule create a fresh task.
        if (uiHandler != null && refreshTask != null) {
            refreshTask.stopped = true;
            uiHandler.removeCallbacks(refreshTask);
            refreshTask = null;
        }
    }
    /**
     * 获取下载按钮.
     */
    protected final Button getDownloadButton() {
        return downloadButton;
    }
    /**
     * 广告加载失败.
     */
    protected static void handleLoadError(UMOBAdView adView) {
        AdSettings settings = AdSettings.getInstance();
        // Backoff after a failed load. A non-zero interval shorter than the no-ad refresh interval is
        // parked in the interval buffer and replaced by the no-ad value. For example, 30 s with
        // a no-ad interval of 60 s becomes 60 s, and 30 is stored. notifyAdReceived restores it.
        if (settings.getRequestInterval() != 0
                && settings.getRequestInterval() < settings
                .getNoAdRefreshInterval()) {
            settings.setIntervalBuffer(settings.getRequestInterval());
            settings.setRequestInterval(settings.getNoAdRefreshInterval());
        }
        // The failure callback is posted to the UI thread only when a listener is set.
        if (adView != null) {
            if (adView.adListener != null) {
                if (adView != null && uiHandler != null) {
                    uiHandler.post(new AdFailedCallbackRunnable(Objects
                            .requireNonNull(adView)));
                }
            }
        }
    }

    /**
     * 创建与本控件关联的可见性任务.
     */
    protected final AdVisibilityRunnable createVisibilityTask() {
        return new AdVisibilityRunnable(this);
    }

    /**
     * 获取动画是否在允许的标志位.
     */
    protected final boolean isAnimationEnabled() {
        return animationEnabled;
    }

    /**
     * 广告加载成功触发事件.
     */
    protected final void notifyAdReceived() {
        // A new ad restarts the shown-time clock, so the next delay uses the full interval.
        showStartMillis = SystemClock.uptimeMillis();
        shownMillis = 0L;
        AdSettings settings = AdSettings.getInstance();
        // Restores the interval parked by handleLoadError. For example, with 30 in the buffer and
        // 60 in effect, the interval goes back to 30. A buffer of 0 means nothing is parked.
        if (settings.getIntervalBuffer() != 0
                && settings.getRequestInterval() != settings
                .getIntervalBuffer()) {
            settings.setRequestInterval(settings.getIntervalBuffer());
        }
        if (adListener != null) {
            // The listener is called on the current thread, unlike the posted click and failure
            // callbacks. Its exceptions are logged and not rethrown.
            try {
                adListener.onReceivedAd(this);
            } catch (Exception e) {
                Log.e("UMOBSDK", "在广告刷新回调时出现未知错误");
                e.printStackTrace();
            }

        }
    }

    /**
     * 切换到新广告并移除旧广告，在广告页面时播放渐变动画.
     */
    protected static void swapAdView(UMOBAdView adView,
                                     final AdContainer ad) {
        AdUtils.logDebug(UMOBAdView.class.getSimpleName(), "开始渐变动画");
        // The new container becomes visible and current before the old one is removed from this
        // view and has its resources released. Adding the new container happens elsewhere, through
        // the adder that loadAd posts.
        AdContainer last = adView.currentAdView;
        ad.setVisibility(View.VISIBLE);
        adView.currentAdView = ad;
        if (last != null) {
            adView.removeView(last);
            last.clearResources();
        }
        if (adView.inAdPage) {
            // The fade lasts 233 ms and runs only while the view is attached. fillAfter keeps the
            // view at full alpha after it ends.
            AlphaAnimation alpha = new AlphaAnimation(0f, 1f);
            alpha.setDuration(233L);
            alpha.startNow();
            alpha.setFillAfter(true);
            alpha.setInterpolator(new AccelerateInterpolator());
            adView.startAnimation(alpha);
        }
    }

    /**
     * 重置点击上报标志位.
     */
    protected static boolean clearClickReported(UMOBAdView adView) {
        // Lets the next click send a click report again.
        adView.clickReported = false;
        return false;
    }

    /**
     * 设置广告加载状态.
     */
    protected static boolean setAdLoaded(UMOBAdView adView, boolean loaded) {
        adView.adLoaded = loaded;
        return loaded;
    }

    /**
     * 重启广告刷新计时.
     */
    protected static void restartRefresh(UMOBAdView adView) {
        if (null != adView) {
            // Treated as a resume, so a new task is scheduled only if updateRefreshSchedule's
            // visibility, focus and interval checks pass.
            adView.updateRefreshSchedule(true);
        }
    }

    /**
     * 根据广告信息创建广告容器并展示.
     */
    protected final void loadAd(AdResponse adResponse) {
        AdUtils.logDebug(this, "开始创建广告容器");
        // A null response is only logged, and the previous adInfo stays in place.
        if (adResponse == null) {
            AdUtils.logError(this, "广告信息为空，创建容器");
        } else {
            adInfo = adResponse;
            // refreshable is cleared while the container is built, so an interval of 0 cannot
            // schedule a refresh in the meantime. The old value is passed on to AdShowRunnable.
            boolean wasRefreshable = refreshable;
            refreshable = false;
            downloadAvailable = false;
            // The new container inherits this view's current visibility.
            int visibility = this.getVisibility();
            AdContainer ad = null;

            // The view's own context: an ad can arrive before the constructor has set the field.
            ad = AdContainer.create(getContext(), adResponse);

            // A null container counts as a failed load: interval backoff, controller reset and
            // hide. refreshable stays false after this return.
            if (null == ad) {
                AdUtils.logError(
                        this,
                        "获取到广告内容为空，重新获取广告");
                handleLoadError(this);
                this.adLoader.resetRequesting();
                this.adLoader.hideAd();
                return;
            }
            // The adder and AdShowRunnable are posted in that order to the same handler, so the
            // container is added before it is shown. If loadAd runs on that looper's thread, the
            // visibility, gravity and layout setup below completes before either runnable runs.
            uiHandler.post(ad.getAdder());
            ad.setVisibility(visibility);
            ad.setGravity(Gravity.CENTER);
            ad.setLayoutParams(new LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT));
            uiHandler.post(new AdShowRunnable(this, ad, wasRefreshable));
        }
    }

    /**
     * 触发touch动作.
     */
    @Override
    public final boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // Reports the event as handled without dispatching it to anything.
        if (touchDisabled) {
            return true;
        }
        // Before any ad container is shown there is no banner to hit.
        if (currentAdView == null) {
            return super.dispatchTouchEvent(motionEvent);
        }
        // Raw coordinates are screen coordinates, which match getLocationOnScreen.
        final int rawX = (int) motionEvent.getRawX();
        final int rawY = (int) motionEvent.getRawY();
        boolean pointValid = false;
        final int[] loc = new int[2];
        // The container position and the raw event point are both in screen coordinates, so the
        // rectangle test compares like with like.
        currentAdView.getLocationOnScreen(loc);
        // 判断点击是否在banner之内
        Rect rect = new Rect(loc[0], loc[1], loc[0]
                + currentAdView.getScreenWidth(), loc[1]
                + currentAdView.getScreenHeight());
        AdUtils.logVerbose(this, "广告Banner位置:" + rect.toString());
        AdUtils.logVerbose(this, "点击的位置" + rawX + ", " + rawY);
        // Rect.contains excludes the right and bottom edges. A 320x50 banner at (0, 100) accepts x
        // from 0 to 319 and y from 100 to 149.
        if (rect.contains(rawX, rawY)) {
            pointValid = true;
        } else {
            AdUtils.logVerbose(this, "点击位置不在广告banner中");
        }
        switch (motionEvent.getAction()) {
            // Any press, even outside the banner, brings the overlay to the front and shows it.
            case MotionEvent.ACTION_DOWN:
                downloadContainer.bringToFront();
                downloadContainer.setVisibility(View.VISIBLE);
                break;
            case MotionEvent.ACTION_UP:
                if (pointValid) {
                    // The click is reported before the download state is checked, so the tap that
                    // opens the download prompt still counts as an ad click. Later taps, with
                    // downloadPromptShown set, skip handleAdClick.
                    handleAdClick();
                    if (currentAdView.getWebView() != null) {
                        // getX and getY are relative to this view, not to the container, when
                        // passed to the web view.
                        int x = (int) motionEvent.getX();
                        int y = (int) motionEvent.getY();
                        currentAdView.getWebView().handleClick(x, y);
                    }

                    updateDownloadState();
                    if (downloadAvailable) {
                        if (!downloadPromptShown) {
                            // AdLoadWaiter starts on a new thread only for the tap that first
                            // opens the prompt.
                            new Thread(new AdLoadWaiter(this)).start();
                        }
                        adLoader.setAdViewState(true);
                        GradientDrawable bgDown = null;
                        // The pressed look gets a slightly larger corner radius and black text
                        // while the prompt is shown.
                        bgDown = new GradientDrawable(
                                GradientDrawable.Orientation.BOTTOM_TOP,
                                new int[]{0xFFFF9900, 0xFFFF6600});
                        bgDown.setStroke(1, 0xFF888888);
                        bgDown.setCornerRadius(6);
                        downloadButton.setBackgroundDrawable(bgDown);
                        downloadButton.setTextColor(Color.parseColor("#ff000000"));
                        downloadContainer.setVisibility(View.VISIBLE);
                        downloadButton.setVisibility(View.VISIBLE);
                        downloadPromptShown = true;
                    } else {
                        // A tap on an ad without a pending download closes any open prompt.
                        downloadPromptShown = false;
                        downloadContainer.setVisibility(View.GONE);
                        downloadButton.setVisibility(View.GONE);
                    }
                } else {
                    // A tap outside the banner closes the prompt and hides the button.
                    downloadPromptShown = false;
                    downloadContainer.setVisibility(View.GONE);
                    downloadButton.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
        // Dispatch always continues to the superclass, where onInterceptTouchEvent decides whether
        // the children see the event.
        return super.dispatchTouchEvent(motionEvent);
    }

    /**
     * 设置控件及其子控件的可见性.
     */
    @Override
    public void setVisibility(int visibility) {
        AdUtils.logVerbose(this, "外部改变控件可见性" + visibility);
        // Children are updated before this view, and only when the value changes, under the same
        // lock as updateRefreshSchedule.
        if (super.getVisibility() != visibility) {
            synchronized (this) {
                int count = this.getChildCount();
                for (int i = 0; i < count; i++) {
                    this.getChildAt(i).setVisibility(visibility);
                }
                super.setVisibility(visibility);
                this.invalidate();
            }
        }
        if (Log.isLoggable("UMOBSDK", Log.DEBUG)) {
            Log.d("UMOBSDK", "setVisibility:" + visibility);
        }
        // The refresh schedule is updated even when the visibility did not change, so a repeated
        // VISIBLE call reschedules the refresh.
        updateRefreshSchedule(visibility == View.VISIBLE);
    }

    /**
     *
     * 返回SDK版本号
     * @return 版本号字符串
     */
    public static String getVersion() {
        return SDK_VERSION;
    }

    /**
     * 获取可用的动画列表.
     */
    public ArrayList getAnimList() {
        return adStyle.getAnimations();
    }

    /**
     *
     * 获取广告监听接口对象
     * @return 广告监听器接口
     */
    public UMOBAdListener getAdListener() {
        return adListener;
    }

    /**
     * 获取广告刷新间隔.
     */
    public int getRequestInterval() {
        // Returns the shared setting. After a failed load, this may be the no-ad interval that
        // handleLoadError put in place.
        return AdSettings.getInstance().getRequestInterval();
    }

    /**
     * 控件收到TouchEvent事件,首先交给此函数处理.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While no download prompt is open, this returns true and takes every touch from the
        // children, so the whole banner acts as one click target. Once downloadPromptShown is set,
        // touches pass through to the download button.
        return !downloadPromptShown;
    }

    /**
     * 设置广告轮询间隔.
     */
    public void setRequestInterval(int interval) {
        AdUtils.logVerbose(this, "APP自行设置广告刷新时间: " + interval + "s");
        // The value is shared by every view that reads AdSettings. A task that is already pending
        // keeps its old delay until the next schedule update.
        AdSettings.getInstance().setRequestInterval(interval);
    }

    /**
     * 设置动画是否允许.
     */
    public void setAnimationEnable(boolean enabled) {
        AdUtils.logDebug(this, "Trans_Animation is disable.");
        // When this is false, playTransition runs its animation with zero duration.
        animationEnabled = enabled;
    }

}
