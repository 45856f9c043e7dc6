/*
 * Wraps a WebView with JavaScript enabled and turns three ad events (a click at view coordinates,
 * a confirmed download and a canceled click) into calls on a SensorBridge bound to this view.
 */
package cn.obtevel.android.ad;

import android.content.Context;
import android.webkit.WebView;

/**
 * 展示网页广告的WebView, 广告事件经 SensorBridge 交给页面的JavaScript.
 */
public class AdWebView extends WebView {

	private final SensorBridge bridge;

	public AdWebView(Context context) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
		bridge = new SensorBridge(context, this);
	}

	/** 用户已确认下载 */
	protected final void notifyUserConfirm() {
		bridge.notifyUserConfirmed();
	}

	/** 广告被点击, x/y 为控件内坐标 */
	protected final void handleClick(int x, int y) {
		bridge.notifyBannerClicked(x, y);
	}

	/** 点击下载已取消 */
	protected final void onAdClosed() {
		bridge.notifyBannerClickCanceled();
	}
}
