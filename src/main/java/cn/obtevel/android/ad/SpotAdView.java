/*
 * Lays out the interstitial: a transparent WebView with no scrollbars and JavaScript on fills the
 * view, and a close image picked by screen width sits top-right above it. Getters hand out both
 * children for loading content and click handling.
 */
package cn.obtevel.android.ad;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;

/**
 * 插屏广告布局
 *
 */
public final class SpotAdView extends RelativeLayout
{
	private WebView webView;
	private ImageView closeButton;
	
	private Context context;
	
	public SpotAdView(Context context) 
	 {
		super(context);
		
		this.context = context;
		/*
		 * 设置布局
		 */
		this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		/*
		 * 广告布局
		 */
		webView = new WebView(context);
		
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		// Serves cached resources when present, even if stale, and goes to the network only on a
		// cache miss.
		webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setJavaScriptEnabled(true);
		
		webView.setWebChromeClient(new WebChromeClient());
		
		LayoutParams webViewLpts = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		webView.setLayoutParams(webViewLpts);
		addView(webView, webViewLpts);
		
		/*
		 * 关闭按钮
		 */
		closeButton = new ImageView(context);
		
		/**
		 * 根据屏幕宽度选择关闭按钮图片
		 */
		int width = DeviceInfo.getInstance().getScreenWidth(this.context);
		String closeBtnAssetsName = null;
		// Widths of 720 and up get the 100 image, 480 to 719 the 75 image, and below 480 the 45
		// image; for example, a width of 600 picks spot_close_75.png.
		if(width >= 720) {
			closeBtnAssetsName = "spot_close_100.png";
		} else if(width >= 480) {
			closeBtnAssetsName = "spot_close_75.png";
		} else {
			closeBtnAssetsName = "spot_close_45.png";
		}
		
		try {
			
			InputStream in = this.context.getAssets().open(closeBtnAssetsName);
			closeButton.setImageBitmap(BitmapFactory.decodeStream(in));
			in.close();
		
		} catch (IOException e) {
					
			e.printStackTrace();
		
		}
		
		LayoutParams lpts = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpts.addRule(ALIGN_PARENT_RIGHT);
		lpts.addRule(ALIGN_PARENT_TOP);
		closeButton.setLayoutParams(lpts);
		// Added after the WebView, so the RelativeLayout draws it on top of the ad content.
		addView(closeButton, lpts);
		
	}

	public final ImageView getCloseButton()
	{
		return closeButton;
	}
	
	public final WebView getWebView() {
		return webView;
	}
	
}
