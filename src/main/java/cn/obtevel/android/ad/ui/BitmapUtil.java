/*
 * Creates a w by h ARGB_8888 bitmap, four bytes per pixel, with every pixel set to one ARGB color.
 */
package cn.obtevel.android.ad.ui;

import android.graphics.Bitmap;

/**
 * 位图工具.
 */
public final class BitmapUtil {

	private BitmapUtil() {
	}

	/** 生成指定大小的纯色位图 */
	public static Bitmap createColorBitmap(int w, int h, int color) {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}
}
