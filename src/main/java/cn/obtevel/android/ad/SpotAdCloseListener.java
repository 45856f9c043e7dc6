/*
 * Closes the interstitial ad on a manual tap. It then logs the close, ends the activity, notifies
 * any listener and reloads an ad of the same spot type.
 */
package cn.obtevel.android.ad;

import android.view.View;

/**
 * 插屏广告:手动关闭事件监听
 *
 */
final class SpotAdCloseListener implements View.OnClickListener {

	private UMOBSpotAdActivity activity;
	
	SpotAdCloseListener(UMOBSpotAdActivity uspActivity)
	{
		this.activity = uspActivity;
	}
	
	@Override
	public final void onClick(View v) {
		
		// Reads the plan and material ids from the static adResponse, so adResponse must be set
		// before the tap.
		AdDatabaseHelper.getInstance(UMOBSpotAdActivity.adController.getContext()).addTmpRecord(UMOBSpotAdActivity.adResponse.getPlanId(), UMOBSpotAdActivity.adResponse.getMatId(), 3, 1, activity.spotType, UMOBSpotAdActivity.adController.getAdType());
		
		activity.finish();
		
		activity.clickReported = false;
		
		if(UMOBSpotAdActivity.adController.getListener() != null){
			UMOBSpotAdActivity.adController.getListener().onSpotAdActivityFinished();
		}
		
		UMOBSpotAdActivity.adController.requestAd(activity.spotType, true);
		
	}

}
