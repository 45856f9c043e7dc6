package cn.obtevel.android.ad;

/**
 * 插屏广告监听器
 */
public interface UMOBSpotAdListener {
	
	/**
	 * 当插屏广告关闭时调用. 
	 */
	public void onSpotAdActivityFinished();
	
}
