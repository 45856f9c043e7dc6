/*
 * Runs the initial configuration request off the calling thread. After an optional delay it marks
 * the controller as waiting and asks AdRequestManager for an AdConfig. It then passes the result,
 * which may be null, to onInitResult.
 */
package cn.obtevel.android.ad;

import android.content.Context;
import android.util.Log;

import cn.obtevel.android.ad.util.AdUtils;

final class AdLoadThread extends Thread{
	
	private AdController controller = null;
	private int delayMillis = 0;
	
	public AdLoadThread(AdController controller, int delayMillis){
		
		this.controller = controller;
		this.delayMillis = delayMillis;
	}
	
	@Override
	public final void run() {

		if(this.controller == null){

			AdUtils.logError(this, "adcontrollor为空，请求暂停");
			return;
		}
		
		// An interrupted sleep is only logged, and the request still goes ahead.
		if(this.delayMillis > 0){
			try {  
				Thread.sleep(this.delayMillis);
			} catch (Exception e) {
				AdUtils.logVerbose(this, "延迟初始化失败....");
			}
		}
		this.controller.markInitWaiting();
		
		AdUtils.logDebug(this, "请求admaster");
		Context context = this.controller.getContext();
		// A null context is only logged, and the request goes ahead with it.
		if(context==null){
			AdUtils.logError(this, "context 为空");
		}
		

		try {
			AdRequestManager requestManager = new AdRequestManager( this.controller );
			AdConfig conf = requestManager.requestDetector(context);
			this.controller.onInitResult(conf);
		} catch (Exception e) {
			Log.e( "UMOBSDK", "发现未知错误：" + e.getMessage());
			e.printStackTrace();
		}
	}
}
