/*
 * Shows one interstitial ad full screen. onCreate reads spotType and imageUrl from the launching
 * intent, builds an HTML page that draws the image as a centred background sized to the display,
 * and loads it into the SpotAdView's WebView. The controller and response arrive through the
 * static setters before launch, and the back key uses them. SpotAdFinishTask is posted on a shared
 * static Handler only while the window has focus, so the full countdown starts again each time
 * focus returns.
 */
package cn.obtevel.android.ad;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import cn.obtevel.android.ad.util.AdUtils;

/**
 * Full-screen screen that shows one cached spot ad image in a WebView and schedules
 * SpotAdFinishTask after the configured spot show duration.
 */
public class UMOBSpotAdActivity extends Activity{
	private SpotAdView spotAdView;
	/**
	 * Static, so one Handler is shared by every instance and exposed through getSpotAdHandler; it
	 * is created lazily in onCreate, which runs on the main thread.
	 */
	private static Handler spotAdHandler = null;
	/** 广告类型 */
	int spotType; 
	/** 广告显示时间 */
	private int duration; 
	/**
	 * Package-visible flag; the back-key path resets it to false after finishing.
	 */
	boolean clickReported = false;
	private SpotAdFinishTask finishTask;
	/**
	 * Records whether finishTask is currently posted, so focus changes neither post it twice nor
	 * try to remove it when it is absent.
	 */
	private boolean finishTaskScheduled = false;
	
	public static Handler getSpotAdHandler(){
		return spotAdHandler;
	}
	
	/**
	 * Static handoff filled by UMOBSpotAdManager before startActivity; onKeyDown dereferences
	 * both, so they must be set before back is pressed.
	 */
	static AdController adController = null;
	static AdResponse adResponse = null;
    public synchronized static void setADController(AdController adController) {
        UMOBSpotAdActivity.adController = adController;
    }
    public synchronized static void setADResponse(AdResponse adResponse) {
    	UMOBSpotAdActivity.adResponse = adResponse;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, or Android rejects the feature
		// request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,  WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		
		spotAdView = new SpotAdView(this);
		
		setContentView(spotAdView);
		
		if(spotAdHandler == null){
			spotAdHandler = new Handler();
		}
		
		// getExtras() must be non-null. A missing spotType defaults to 1, which picks "contain"
		// sizing below.
		this.spotType = this.getIntent().getExtras().getInt("spotType", 1); 
		
		// Must be present, because String.replace below throws NullPointerException on a null
		// replacement.
		String imageUrl = this.getIntent().getExtras().getString("imageUrl");
		
		// 启动展示时间控制
		finishTask = new SpotAdFinishTask(this, spotType);
		// The spot show duration is in seconds, so a value of 5 gives a 5000 ms delay.
		duration = AdSettings.getInstance().getSpotShowDuration()*1000;
		AdUtils.logDebugText("插屏广告展示时长为" + duration/1000 + "秒");
		
		WebView webView = spotAdView.getWebView();
		webView.setOnTouchListener(new SpotAdTouchListener(this));
		webView.setWebViewClient( new SpotAdWebViewClient(this) );
		
		// Full display size in pixels becomes the section's CSS size; the viewport uses
		// device-dpi, so one CSS px matches one device pixel.
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);  
		int width = windowManager.getDefaultDisplay().getWidth(); 
		int height = windowManager.getDefaultDisplay().getHeight(); 
		
		// The placeholders <<width>>, <<height>>, <<image_url>> and <<spot_type>> are filled by
		// plain text replacement after the page is built.
		StringBuilder html = new StringBuilder();
		html.append("<!DOCTYPE html>");
		html.append("<html>");
		html.append("<head>");
		html.append("<meta name=\"viewport\" content=\"target-densitydpi=device-dpi, width=device-width, user-scalable=no\">");
		html.append("<style>");
		html.append("body {");
		html.append("\tmargin:0;");
		html.append("\tpadding:0");
		html.append("}");
		html.append(".center {  display: -webkit-box; -webkit-box-orient: horizontal; -webkit-box-pack: center; ");
		html.append("-webkit-box-align: center;}");
		html.append(".center img,");
		html.append(".text {  ");
		html.append("border: 0px solid #dedede;");
		html.append("  padding: 2px;");
		html.append("}");
		html.append(".mysec{ ");
		html.append("  width: <<width>>px;");
		html.append("   height: <<height>>px;");
		html.append("   border:solid 0px #ccc;");
		html.append("   background-color:rgba(0,0,0,0.8);");
		html.append("   background-image:url(<<image_url>>);");
		html.append("   background-origin:content; ");
		html.append("   background-position:50% 50%;");
		html.append("   background-size:<<spot_type>>;");
		html.append("   background-repeat:no-repeat;");
		html.append("}");
		html.append("</style>");
		html.append("</head>");
		html.append("<body>");
		html.append("<div class=\"center\">");
		html.append("<section class=\"mysec\"></section>");
		html.append("</div>");
		html.append("</body>");
		html.append("</html>");
		String renderedContent = html.toString().replace("<<width>>", String.valueOf(width)).replace("<<height>>", String.valueOf(height)).replace("<<image_url>>", imageUrl);
		// spotType 0 gives background-size auto, the image's natural size; any other value gives
		// contain, scaled to fit with its aspect ratio kept.
		if(spotType == 0){
			renderedContent = renderedContent.replace("<<spot_type>>", "auto");
		}else{
			renderedContent = renderedContent.replace("<<spot_type>>", "contain");
		}
	
		// 图片为 file:// 缓存文件: 允许文件访问, 并以 file 为页面基址, 否则 WebView 拒绝加载本地资源
		webView.getSettings().setAllowFileAccess(true);
		webView.loadDataWithBaseURL("file:///", renderedContent, "text/html", "utf-8", null);
        // 使用软件绘制层, 关闭该 WebView 的硬件加速
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        
		spotAdView.getCloseButton().setOnClickListener(new SpotAdCloseListener(this));
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back first stores a temp record for this plan and material with spotType and the
    	// controller's ad type, then finishes, notifies the listener and requests a fresh ad of
    	// the same spotType. super.onKeyDown still runs afterwards.
    	if (keyCode == KeyEvent.KEYCODE_BACK){
    		AdUtils.logDebugText("按下了back键退出插屏广告");
    		AdDatabaseHelper.getInstance(adController.getContext()).addTmpRecord(adResponse.getPlanId(), adResponse.getMatId(), 3, 1, spotType, adController.getAdType());
			finish();
			clickReported = false;
	    	if(adController.getListener() != null){
	    		adController.getListener().onSpotAdActivityFinished();
	    	}
	    	adController.requestAd(spotType, true);
    	} 
    	return super.onKeyDown(keyCode, event);
    }

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		AdUtils.logDebugText("hasFocus: " + hasFocus);
		super.onWindowFocusChanged(hasFocus);
		// Gaining focus posts the finish task with the full duration, for example 5000 ms. Losing
		// focus cancels it, so time spent behind a dialog does not count.
		if(hasFocus){
			if(!finishTaskScheduled){
				AdUtils.logDebugText("no FinishTask, add it.");
				spotAdHandler.postDelayed(finishTask, duration);
				finishTaskScheduled = true;
			}
		}else{
			if(finishTaskScheduled){
				AdUtils.logDebugText("hasFinishTask, remove it.");
				spotAdHandler.removeCallbacks(finishTask);
				finishTaskScheduled = false;
			}
		}
	}
}
