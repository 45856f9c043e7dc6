/*
 * Runs one ad request on a background thread and reports the result to an AdController. run builds
 * an AdRequestManager, with the given SpotAdRecord when one was passed. It calls requestAd
 * synchronously, then passes the response and the response code to onAdResult.
 */
package cn.obtevel.android.ad;

import android.content.Context;
import android.util.Log;

import cn.obtevel.android.ad.util.AdUtils;

final class AdFetchThread extends Thread {
	private AdController controller = null;
	private SpotAdRecord request = null;

	public AdFetchThread(AdController controller) {
		this.controller = controller;
	}

	public AdFetchThread(AdController controller, SpotAdRecord request) {
		this.controller = controller;
		this.request = request;
	}

	public final void run() {
		// Without a controller the thread ends at once, with no request and no callback.
		if (controller == null) {
			AdUtils.logError(this, "获取广告进程停止....controllor为null");
			return;
		}
		AdRequestManager requestManager;
		Context ctx = controller.getContext();
		try {
			if (request == null) {
				// 创建广告请求管理器
				requestManager = new AdRequestManager(controller);
			} else {
				requestManager = new AdRequestManager(controller, request);
			}
			// 同步发送广告请求
			AdResponse response = requestManager.requestAd(ctx);
			// If the manager has no current request, -1 is reported as the response code.
			if (requestManager.getCurrentRequest() != null) {
				// 通知请求结果
				this.controller.onAdResult(response, requestManager.getCurrentRequest().getResponseCode());
			} else {
				this.controller.onAdResult(response, -1);
			}

		} catch (Exception except) {
			Log.e("UMOBSDK", "发生未知错误!" + except.getMessage());
			except.printStackTrace();
		}
	}
}
