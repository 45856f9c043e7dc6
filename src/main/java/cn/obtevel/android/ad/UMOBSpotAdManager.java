/*
 * Decides whether a cached interstitial can be shown and launches it. init builds the single
 * AdController once and sets its ad type from the screen orientation. showFullAd and showHalfAd
 * only queue tasks on the TaskExecutor. showSpotAd fetches a cached response, checks that its
 * image file exists or restores it from the db cache, and opens UMOBSpotAdActivity only when the
 * calling activity is on top. When data is missing it asks for a fresh ad, unless the activity is
 * finishing. adController is used unguarded, so init must run first.
 */
package cn.obtevel.android.ad;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import cn.obtevel.android.ad.util.AdUtils;
import cn.obtevel.android.ad.util.TaskExecutor;

import java.io.File;

public class UMOBSpotAdManager {
	static AdController adController = null;
	private static TaskExecutor dispatcher = TaskExecutor.getInstance();
	
	/**
	 * context is cast to Activity, so callers must pass an Activity.
	 */
	static void showSpotAd(Context context, int spotType) {
		AdResponse response = adController.fetchSpotAd(spotType);
		boolean hasAd = response != null;
		boolean finishing;
		// For a finishing activity nothing is shown and no new request is made.
		if (((Activity) context).isFinishing()) {
			finishing = true;
			hasAd = false;
		} else {
			finishing = false;
		}
		String imageUrl;
		if (hasAd) {
			ImageCache imageCache = new ImageCache(context);
			AdElement material = (AdElement) response.getAdDetail().getItems().get(0);
			imageUrl = imageCache.getCacheFileUrl(material.getSourceUrl());
			// 去掉 "file://" 前缀后检查缓存文件是否存在
			if (!new File(imageUrl.substring(7)).exists()) {
				AdUtils.logDebugText("获取到文件缓存的图片: " + imageUrl + "无效，尝试从dbcache中恢复");
				if (!imageCache.restoreFromDbCache(material.getTagName(), material.getSourceUrl())) {
					AdUtils.logDebugText("从dbcache恢复图片缓存失败");
					hasAd = false;
				}
			} else {
				AdUtils.logDebugText("获取到缓存的图片: " + imageUrl + "有效");
			}
		} else {
			imageUrl = null;
		}
		if (hasAd) {
			// The top activity of the most recent task is compared by class name, so the ad opens
			// only over the activity that asked for it.
			ComponentName topActivity = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
					.getRunningTasks(2).get(0).topActivity;
			AdUtils.logDebugText("topActivity className: " + topActivity.getClassName());
			AdUtils.logDebugText("context className: " + context.getClass().getName());
			if (context.getClass().getName().equals(topActivity.getClassName())) {
				// The static setters must run before startActivity, because the new activity reads
				// them in onKeyDown.
				UMOBSpotAdActivity.setADController(adController);
				UMOBSpotAdActivity.setADResponse(response);
				Intent intent = new Intent(context, UMOBSpotAdActivity.class);
				intent.putExtra("spotType", spotType);
				intent.putExtra("imageUrl", imageUrl);
				context.startActivity(intent);
			} else {
				AdUtils.logDebugText("当前Activity与启动插屏广告的Activity不一致，不显示插屏广告");
			}
		} else if (!finishing) {
			AdUtils.logDebugText("缓存数据异常，重新获取广告");
			adController.requestAd(spotType, true);
		}
	}
	
	public static void init(Context context, UMOBSpotAdListener listener, int pid) throws Exception {
		// Later calls keep the first controller, listener and pid. Landscape or an undefined
		// orientation gives ad type 0, and portrait gives 1.
		if(adController == null){
			adController = new AdController(context, listener, pid);
			Configuration config = adController.getContext().getResources().getConfiguration();
			if(config.orientation == Configuration.ORIENTATION_LANDSCAPE){
				adController.setAdType(0);
			}else if(config.orientation == Configuration.ORIENTATION_PORTRAIT){
				adController.setAdType(1);
			}else{
				adController.setAdType(0);
			}
		}
		if(dispatcher == null){
			dispatcher = TaskExecutor.getInstance();
		}
	}
	
	/** 显示大屏幕广告 */
	public static void showFullAd(Context context){
		dispatcher.execute(new SpotAdEnableTask(context));
	}
	
	public static void showHalfAd(Context context){
		dispatcher.execute(new SpotAdDisableTask(context));
	}
}
