/*
 * Holds one ad image view and builds the 500 ms animations used when one ad replaces another. The
 * view is a plain ImageView, or for animation type 1 a private GifView that plays raw GIF bytes
 * over the bitmap. Switch types 1 to 4 come in two halves: createAnimation gives the leaving half
 * and getAnimation the entering half. Translations are sized from the ad view's current width or
 * height. GifView redraws itself each frame while a movie is set and drops the movie on release.
 */
package cn.obtevel.android.ad.anim;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import cn.obtevel.android.ad.UMOBAdView;
import cn.obtevel.android.ad.ui.RecyclableView;

/**
 * 广告图片视图与广告切换动画.
 * animationType 0 为静态图片, 1 为GIF动画.
 * 切换类型: 1/2 淡出后淡入, 3/4 向下移出后自下移入(作用于整个广告控件); 5 新广告自右移入, 7 新广告自左移入.
 */
public final class AdAnimations {

	private static final long DURATION = 500L;

	private final ImageView view;

	public AdAnimations(Context context, int animationType) {
		// Any type other than 1 gets a static ImageView.
		view = animationType == 1 ? new GifView(context) : new ImageView(context);
	}

	public final void setScaleType(ImageView.ScaleType scaleType) {
		view.setScaleType(scaleType);
	}

	/**
	 * @param shown 显示的图片
	 * @param raw GIF原始数据, 为null或无法解码时只显示图片
	 */
	public final void setImage(Bitmap shown, byte[] raw) {
		view.setImageBitmap(shown);
		// The bitmap is set first, so a GIF that fails to decode still leaves that bitmap visible.
		if (view instanceof GifView && raw != null) {
			((GifView) view).setMovie(raw);
		}
	}

	public final View getView() {
		return view;
	}

	/** 切换动画的第一段(1, 3)或新广告的进入动画(5, 7) */
	public static Animation createAnimation(int switchType, UMOBAdView adView) {
		Animation animation;
		switch (switchType) {
			case 3:
				// Moves down by the view's full height; a view not yet laid out has height 0, and
				// the animation then moves nothing.
				animation = new TranslateAnimation(0f, 0f, 0f, adView.getHeight());
				break;
			case 5:
				// Starts one view-width to the right, e.g. 320 px for a 320 px wide view, and
				// slides into place.
				animation = new TranslateAnimation(adView.getWidth(), 0f, 0f, 0f);
				break;
			case 7:
				animation = new TranslateAnimation(-adView.getWidth(), 0f, 0f, 0f);
				break;
			default:
				// Types 1, 2 and 4, and any other number, land here and fade out.
				animation = new AlphaAnimation(1f, 0f);
				break;
		}
		animation.setDuration(DURATION);
		return animation;
	}

	/** 切换动画的第二段(2, 4): 广告控件重新进入 */
	public static Animation getAnimation(int type, UMOBAdView adView) {
		Animation animation;
		if (type == 4) {
			// Type 4 rises from one view-height below; every other type fades in.
			animation = new TranslateAnimation(0f, 0f, adView.getHeight(), 0f);
		} else {
			animation = new AlphaAnimation(0f, 1f);
		}
		animation.setDuration(DURATION);
		return animation;
	}

	/** 播放GIF的视图, 释放时停止播放 */
	private static final class GifView extends ImageView implements RecyclableView {

		private Movie movie;
		private long start;

		GifView(Context context) {
			super(context);
		}

		final void setMovie(byte[] raw) {
			try {
				// Throwable is caught, so any decoder failure, including an Error, leaves no
				// movie.
				movie = Movie.decodeByteArray(raw, 0, raw.length);
			} catch (Throwable t) {
				movie = null;
			}
			// A zero-length movie is dropped because onDraw takes the elapsed time modulo the
			// duration.
			if (movie != null && movie.duration() <= 0) {
				movie = null;
			}
			start = SystemClock.uptimeMillis();
			invalidate();
		}

		@Override
		protected final void onDraw(Canvas canvas) {
			if (movie == null) {
				super.onDraw(canvas);
				return;
			}
			// Elapsed time wraps modulo the duration: with a 1200 ms movie, 2500 ms after setMovie
			// the frame at 100 ms is shown.
			movie.setTime((int) ((SystemClock.uptimeMillis() - start) % movie.duration()));
			canvas.save();
			// Stretches the movie to the view's size on each axis, e.g. a 160x25 movie in a 320x50
			// view is drawn at scale 2 by 2.
			canvas.scale((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
			movie.draw(canvas, 0, 0);
			canvas.restore();
			// Invalidating from onDraw schedules the next frame, so playback continues until movie
			// becomes null.
			invalidate();
		}

		@Override
		public final void release() {
			movie = null;
			// The bitmap is cleared as well, so the fallback super.onDraw has nothing left to
			// draw.
			setImageBitmap(null);
		}
	}
}
