/*
 * Ends the interstitial activity automatically when run, in the same steps as the manual close:
 * finish, clear the click-reported flag, notify any listener and request the next ad.
 */
package cn.obtevel.android.ad;

import cn.obtevel.android.ad.util.AdUtils;

/**
 * 插屏广告:自动Finish任务
 *
 */
final class SpotAdFinishTask implements Runnable {
 
	private UMOBSpotAdActivity activity;
	private int spotType;
	
	public SpotAdFinishTask(UMOBSpotAdActivity uspActivity, int spotType)
	{
		this.activity = uspActivity;
		this.spotType = spotType;
	}
	
	@Override
	public final void run() { 
	
		// Does nothing but log once the activity is finishing, so a manual close followed by this
		// task does not notify or request twice.
		if(activity.isFinishing()){
			
			AdUtils.logDebugText("UMOBSpotAdActivity\u5df2\u7ed3\u675f");
			
		}else{
			
			activity.finish();
			
			activity.clickReported = false;
			
			if(UMOBSpotAdActivity.adController.getListener() != null){
				UMOBSpotAdActivity.adController.getListener().onSpotAdActivityFinished();
			}
			
			// Uses the spot type given at construction.
			UMOBSpotAdActivity.adController.requestAd(spotType, true);
		
		}
		
	}
	
}
