/*
 * Runnable that turns interstitial display off by passing 0 to UMOBSpotAdManager.showSpotAd with
 * the stored context.
 */
package cn.obtevel.android.ad;

import android.content.Context;

/**
 * 插屏广告:展示开关-关闭
 *
 */
final class SpotAdDisableTask implements Runnable {

	private final Context context;
	
	SpotAdDisableTask(Context context)
	{
		this.context = context;
	}
	
	@Override
	public final void run() {
		
		/**
		 * 切换插屏广告的状态
		 */
		UMOBSpotAdManager.showSpotAd(context, 0);
	}

}
