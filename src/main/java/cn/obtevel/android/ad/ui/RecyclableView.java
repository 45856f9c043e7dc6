/*
 * Lets an ad view free what it holds, such as a playing animation, through one release call.
 */
package cn.obtevel.android.ad.ui;

/**
 * 持有需要释放资源的广告视图(如GIF动画).
 */
public interface RecyclableView {
	void release();
}
