/*
 * Runnable counterpart of the disable task: it passes 1 to UMOBSpotAdManager.showSpotAd to turn
 * interstitial display on.
 */
package cn.obtevel.android.ad;

import android.content.Context;

/**
 * 插屏广告:展示开关-开启
 *
 */
final class SpotAdEnableTask implements Runnable{

	private final Context context;
	
	SpotAdEnableTask(Context context)
	{
		this.context = context;
	}
	
	@Override
	public final void run() {
		
		/**
		 * 切换插屏广告的状态
		 */
		UMOBSpotAdManager.showSpotAd(context, 1);
	}
	
}
