/*
 * Hosts a native game engine inside an Android activity: a full-window GL surface sits under a
 * centered video view, and key, touch, trackball and accelerometer input is forwarded to native
 * methods. Native code calls the public and static entry points (video control, exit, restart,
 * billing points, ads, toasts, dialogs); these post message codes to the static Handler, whose
 * handleMessage calls a private method on the activity taken from msg.obj or from sAppContext.
 * Lifecycle callbacks set a foreground flag that handleAllEvents reports once per frame and then
 * resets. Screen size is swapped to match the orientation implied by the GameWidth/GameHeight
 * manifest metadata, and the fullscreen choice persists in the "game_info" preferences.
 */
package cn.quarovo.ui;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.quarovo.android.AudioEngine;
import cn.quarovo.android.Broadcast;
import cn.quarovo.android.FileUtils;
import cn.quarovo.android.NumberDialog;
import cn.quarovo.android.UpdateManager;
import cn.quarovo.android.VideoEngine;
import cn.quarovo.log.AlarmReceiver;
import cn.obtevel.android.ad.UMOBAdListener;
import cn.obtevel.android.ad.UMOBAdView;
import cn.obtevel.android.ad.UMOBSpotAdListener;
import cn.obtevel.android.ad.UMOBSpotAdManager;

import com.tendcloud.tenddata.TCAgent;
import com.uc.paymentsdk.payment.PaymentInfo;
import com.uc.paymentsdk.payment.PaymentsActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class KooUiActivity extends Activity implements UMOBAdListener{

	/**
	 * Name of the largest .ttf under /system/fonts, set only by GetSysFontErrorFeedback when
	 * DroidSansFallback.ttf is missing; otherwise it stays null.
	 */
	private static String mSysFontLargest = null;
	/**
	 * Starts true and becomes false only when the fallback font file is absent.
	 */
	private static boolean mIsDroidSansFallbackTtfExist = true;
	/**
	 * Billing point id of the payment in progress; PayChid sets it and onActivityResult reports it
	 * to native code and then clears it.
	 */
	private static String mPointId = null;
	private AudioEngine mAudioEngine = null;
	private VideoEngine mVideoEngine = null;

	/**
	 * Creates the engine on first call and returns the same instance afterwards; surfaceCreated
	 * hands it to native code.
	 */
	public AudioEngine getAudioEngine() {
		if (mAudioEngine == null)
			mAudioEngine = new AudioEngine();
		return mAudioEngine;
	}

	/**
	 * Same lazy pattern as getAudioEngine, with the engine built around this activity.
	 */
	public VideoEngine getVideoEngine() {
		if (mVideoEngine == null)
			mVideoEngine = new VideoEngine(this);
		return mVideoEngine;
	}
	
	/**
	 * Assigned to this activity in onCreate; the static helpers and the Handler cast it back to
	 * KooUiActivity, so they work only after onCreate has run.
	 */
	public static Context sAppContext;
	private KooGLSurfaceView mGLView;
	private KooMediaPlayerView mMpv;
	/**
	 * Video rectangle, first sized to the orientation-adjusted screen and then read back after
	 * NativeFullScreen in refreshMediaPlayerViewWH.
	 */
	private FullScreenAttahment mFSA;
	private String mVideoPath;
	private boolean mFullScreen;
	/**
	 * Finger distance taken when a second pointer goes down; mZoom stays true until a pointer
	 * lifts.
	 */
	private float mOldDist;
	private boolean mZoom;

	/**
	 * -1 means no event of that kind has been forwarded since the last handleAllEvents, which
	 * resets both; the gates let at most one key event and one down/move touch reach native code
	 * per frame.
	 */
	private int mKeyType, mTouchType;
	/**
	 * Guards mKeyType so the check-and-set in handleKeyEvent and the reset in handleAllEvents do
	 * not interleave.
	 */
	private Object mKeyTypeLockObject = new Object();
	/**
	 * When true, onCreate installs an exit-on-uncaught-exception handler and a repeating alarm,
	 * and onDestroy cancels that alarm.
	 */
	private boolean mOpenLog = false;

	private Sensor mSensor;
	private SensorManager mSensorManager;
	public String mIMEI;
	public String mIMSI;

	/**
	 * Set by restartGame; keeps onPause from flagging the background state and onDestroy from
	 * killing the process.
	 */
	private boolean mRestartGame;

	private final int FOREGROUND_STATE_UNKNOW = 0;
	private final int FOREGROUND_STATE_TRUE = 1;
	private final int FOREGROUND_STATE_FALSE = 2;
	/**
	 * onResume sets TRUE and onPause sets FALSE; handleAllEvents reports either one to native once
	 * and returns it to UNKNOW.
	 */
	private int mForegroundState = FOREGROUND_STATE_UNKNOW;

	private final int GAME_START_UNKNOW = 0;
	private final int GAME_START_EXIT = 1;
	/**
	 * Set to GAME_START_EXIT only from onKeyDown; handleAllEvents consumes it and calls
	 * NativeExitSelf.
	 */
	private int mGameExitSelf = GAME_START_UNKNOW;

	/**
	 * Value from NativeGetAutoBackKey: 0 makes Back show the Java quit dialog, and any other value
	 * forwards Back to native code as a key-down.
	 */
	private int mManualHandleBackKey;
	
	public UpdateManager mUpdateManager = null;

	public NumberDialog mNumberDialog = null;
	private Toast mToast = null;
	
	private UMOBAdView adview = null;
	private String payName = null;
	private Map<String, String> mapData = new HashMap<String, String>();
	private BroadcastReceiver mReceiver1 = null;
	private BroadcastReceiver mReceiver2 = null;
	private Broadcast mBroadcast1 = null;
	private Broadcast mBroadcast2 = null;
	private SmsMessage[] mMessages = null;
	/**
	 * Order matters here: mFSA must exist before relayout sizes the video view from it, relayout
	 * must run before hideVideoView touches mMpv, and sAppContext must be set before
	 * addBannerlayout casts it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The rectangle starts at the origin and covers the whole screen, with width and height
		// already swapped to suit the game orientation.
		mFSA = new FullScreenAttahment(0, 0, getScreenWidth(), getScreenHeight());

		relayout();
		
		hideVideoView();
		FileUtils.init(this);

		AudioEngine.play();
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		mTouchType = -1;
		mKeyType = -1;
		// Read once here, so the Back-key policy is fixed for the life of this activity.
		mManualHandleBackKey = NativeGetAutoBackKey(); // 接管返回键
		sAppContext = this;
		mNumberDialog = new NumberDialog(this);
		mUpdateManager = new UpdateManager(this);
		mIMEI = this.getIMEI();
		mIMSI = this.getIMSI();

		mRestartGame = false;
		this.GetSysFontErrorFeedback();

        PaymentsActivity.init(this);       		
        
		// The handler runs on the thread executing onCreate; it logs, prints the trace and ends
		// the process with status 0.
		if (mOpenLog) {
			Thread.currentThread().setUncaughtExceptionHandler(
					new Thread.UncaughtExceptionHandler() {
						public void uncaughtException(Thread thread,
								Throwable ex) {
							Log.i("Tag", "java uncaught exception");
							ex.printStackTrace();
							System.exit(0);
						}
					});
			AlarmManager alarmMgr;
			PendingIntent pi;
			alarmMgr = (AlarmManager) this
					.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(this, AlarmReceiver.class);
			// The alarm receiver gets this process id, the package name and the GameName and svn
			// metadata values.
			intent.putExtra("pid", android.os.Process.myPid());
			intent.putExtra("packagename", this.getPackageName());
			intent.putExtra("gamename",
					this.getMetaDataString("GameName"));
			intent.putExtra("svn", this.getMetaDataInt("svn"));
			// Request code 0 with this target class lets onDestroy rebuild a matching
			// PendingIntent and cancel the alarm.
			pi = PendingIntent.getBroadcast(this, 0, intent,
			PendingIntent.FLAG_UPDATE_CURRENT);

			// First fires 5000 ms from now and then every 5000 ms, measured on the
			// elapsed-realtime clock and waking the device.
			long syncInterval = 5000;
			long triggerTime = SystemClock.elapsedRealtime() + syncInterval;

			// 每隔5秒设置定时器
			alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					triggerTime, syncInterval, pi);
		}

		addBannerlayout();
		
		// Spot-ad setup failures are logged and skipped so the activity still finishes creating.
		try {
			UMOBSpotAdManager.init(sAppContext, spotAdListener, -1);
		} catch (Exception e) {
			e.printStackTrace();
		}
       }
	
	/**
	 * Places the banner in a RelativeLayout pinned to the bottom edge and adds it over the
	 * existing content; it starts hidden until switchAd("OpenAd") shows it.
	 */
	private void addBannerlayout(){
		// 创建UMOBAdView，关联context
		adview = new UMOBAdView((Activity)sAppContext);
		adview.setAdListener(this);
		adview.setBackgroundColor("#ffffffff");
		adview.setTextColor("#ff000000");
        adview.setTransparent(255);
        adview.setRequestInterval(20);
        //建立控件
        RelativeLayout relative = new RelativeLayout(sAppContext);
        RelativeLayout.LayoutParams Params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        Params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        relative.addView(adview, Params);
        addContentView(relative, Params);
        adview.setVisibility(View.GONE);
	}
	
	/**
	 * Static entry for native code: the three ad ids route to MSG_SWITCH_AD and ids "1" to "4" to
	 * MSG_PAYCHID, while any other id is dropped; the id travels in the Bundle data under "id",
	 * and pointid must be non-null because equals is called on it.
	 */
	public static void BillingPointUp(String pointid){
		Log.e("TAG","pointid  = " + pointid);
		if(pointid.equals("FullAd") || pointid.equals("OpenAd") || pointid.equals("CloseAd")){
			Message msg = mHandler.obtainMessage();     		
			msg.what = MSG_SWITCH_AD;  
			Bundle bundle = new Bundle();
			bundle.putString("id", pointid);
			msg.setData(bundle);
			mHandler.sendMessage(msg); 
			 
		}else if(pointid.equals("1") || pointid.equals("2") || pointid.equals("3") || pointid.equals("4")){
			Message msg = mHandler.obtainMessage();     		
			msg.what = MSG_PAYCHID;  
			Bundle bundle = new Bundle();
			bundle.putString("id", pointid);
			msg.setData(bundle);
			mHandler.sendMessage(msg);
		}
	}
	/**
	 * These three ad view callbacks are required by UMOBAdListener and do nothing here.
	 */
	@Override
	public void onADClick(UMOBAdView adview)
	{
	}

	@Override
	public void onFailedToReceiveFreshAd(UMOBAdView adview)
	{
	}

	@Override
	public void onReceivedAd(UMOBAdView adview)
	{
	}
    
	/**
	 * Runs on the handler thread; "FullAd" shows an interstitial, "OpenAd"/"CloseAd" toggle the
	 * banner, and any other value is ignored.
	 */
	private void switchAd(String state) {
		if (state.equals("FullAd")) {
			UMOBSpotAdManager.showFullAd(sAppContext);
		}else if(state.equals("OpenAd")){
			adview.setVisibility(View.VISIBLE);
		}else if(state.equals("CloseAd")){
			adview.setVisibility(View.GONE);
		}
    }
	
	/**
	 * Each known id builds a PaymentInfo with a display name, two code strings, a description and
	 * a number that differs per item; PaymentsActivity is launched under request code 0 so
	 * onActivityResult can report the outcome for mPointId.
	 */
	private void PayChid(String paypiontid){
		mPointId = paypiontid;
		 PaymentInfo payInfo=null;		
		 if(paypiontid.equals("1")){
		        payInfo = new PaymentInfo("无限步数","05","10","使你拥有无限的步数",40);
		     }else if(paypiontid.equals("2")){
		            payInfo = new PaymentInfo("开通仓库","05","11","开通一个新的仓库",20);
		     }else if(paypiontid.equals("3")){
		        payInfo = new PaymentInfo("购买5000心币","05","12","购买5000心币。",20);  
		     }	else if(paypiontid.equals("4")){
			        payInfo = new PaymentInfo("复活","05","13","使玩家复活继续游戏",20);   
		     }						
		else{
			NativeBillingPointCB(paypiontid, 2);
		}
		
         Intent it = new Intent(sAppContext, PaymentsActivity.class);
         it.putExtra("com.mappn.sdk.paymentinfo", payInfo);
         startActivityForResult(it, 0);
	}

	/**
	 * During a restart the foreground flag is left alone, so native code is not told the game went
	 * to the background.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		TCAgent.onPause(this);
		MobclickAgent.onPause(this);
		mGLView.onPause();
		mMpv.pause();
		AudioEngine.pause();
		if (!mRestartGame) {
			this.mForegroundState = FOREGROUND_STATE_FALSE;
		}
		// Stops accelerometer events while paused; onResume registers the listener again.
		mSensorManager.unregisterListener(mListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		TCAgent.onResume(this);
		MobclickAgent.onResume(this);
		mGLView.onResume();
		mMpv.start();
		AudioEngine.play();
		// Picked up by the next handleAllEvents, which tells native code the game is in front.
		mForegroundState = FOREGROUND_STATE_TRUE;
		mSensorManager.registerListener(mListener, mSensor,
				SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	protected void onStart() {
		super.onStart();
		mSensorManager.registerListener(mListener, mSensor,
				SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		mSensorManager.registerListener(mListener, mSensor,
				SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	protected void onStop() {
		super.onStop();
		mSensorManager.unregisterListener(mListener);
	}

	/**
	 * The alarm is cancelled before super.onDestroy, using an Intent with the same target and
	 * request code as the one scheduled in onCreate.
	 */
	@Override
	protected void onDestroy() {
		
		if (mOpenLog) {
			//销毁定时器
			AlarmManager alarmMgr = null;
			alarmMgr =(AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
			Intent in = new Intent(this, AlarmReceiver.class);
			PendingIntent pendIntent = PendingIntent.getBroadcast(this, 0, in, PendingIntent.FLAG_UPDATE_CURRENT);
			alarmMgr.cancel(pendIntent);
		}
		
		super.onDestroy();
		mSensorManager.unregisterListener(mListener);
		 
		// A restart keeps the process: the new game activity runs in it.
		if (mRestartGame) {
			return;
		}
		// Waits 500 ms on the UI thread, then ends the whole process, discarding all native and
		// static state.
		try{Thread.sleep(500);}catch(InterruptedException e){}
    	android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		if (mFullScreen)
			menu.add(Menu.NONE, MENU_SELF_ADJUST, Menu.NONE, R.string.sefladjust);
		else
			menu.add(Menu.NONE, MENU_FULLSCREEN, Menu.NONE, R.string.fullscreen);
		return true;
	}

	/**
	 * Flips mFullScreen and applies it through fullScreen, which also saves the choice.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_FULLSCREEN:
			mFullScreen = true;
			fullScreen();
			break;
		case MENU_SELF_ADJUST:
			mFullScreen = false;
			fullScreen();
			break;
		}
		return false;
	}

	/**
	 * When DroidSansFallback.ttf is missing, opens a feedback page in a viewer activity, clears
	 * the fallback flag and records the largest .ttf by byte length; the strict > keeps the first
	 * of equal sizes, so for files of 3, 5 and 5 MB the first 5 MB file wins.
	 */
	public void GetSysFontErrorFeedback() {
		File sysfontfile = new File("/system/fonts/DroidSansFallback.ttf");
		if (sysfontfile.exists()) {
		} else {
			Log.v("Tag", "Ft not exist");
			Uri feedbackUri = Uri
					.parse("http://update.gamevendor.example/Update/servlet/CollectServlet");
			Intent feedbackIntent = new Intent(Intent.ACTION_VIEW, feedbackUri);
			KooUiActivity.this.startActivity(feedbackIntent);
			File SysFontPath = new File("/system/fonts");
			long LargerFileCap = 0; // file.length()返回long类型
			String[] ttfFonts = SysFontPath.list(new FilenameFilter() {
				public boolean accept(File dir, String fname) {
					return isTtf(fname);
				};

				public boolean isTtf(String file) {
					// Lower-casing first means names ending in ".TTF" are also counted.
					return file.toLowerCase().endsWith(".ttf");
				}
			});
			mIsDroidSansFallbackTtfExist = false;

			for (int i = 0; i < ttfFonts.length; i++) {
				File CurrFontFile = new File("/system/fonts/"
						+ ttfFonts[i]);
				long CurrFileLength = CurrFontFile.length();
				if (CurrFileLength > LargerFileCap) {
					LargerFileCap = CurrFontFile.length();
					mSysFontLargest = CurrFontFile.getName();
				}
			}
		}
	}

	public static String GetLargestSysFont() {
		return mSysFontLargest;
	}

	public static boolean IsSysFontDroidSansFallbackTtfExist() {
		return mIsDroidSansFallbackTtfExist;
	}

	/**
	 * Swaps the display dimensions so their orientation matches the game design; e.g. a 480x800
	 * display with GameWidth 800 and GameHeight 480 returns 800. A square design, or equal
	 * metadata values such as 0 or -1, leaves the display as it is.
	 */
	private int getScreenWidth() {
		Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();

		int screenWidth = disp.getWidth();
		int screenHeight = disp.getHeight();

		int gameWidth = getMetaDataInt("GameWidth");
		int gameHeight = getMetaDataInt("GameHeight");

		if (gameWidth > gameHeight) {
			if (screenWidth < screenHeight) {
				screenWidth = disp.getHeight();
				screenHeight = disp.getWidth();
			}
		} else if (gameWidth < gameHeight) {
			if (screenHeight < screenWidth) {
				screenHeight = disp.getWidth();
				screenWidth = disp.getHeight();
			}
		}
		return screenWidth;
	}

	/**
	 * Same swap rule as getScreenWidth but returns the height; the two must stay in step or mFSA
	 * gets a mismatched size.
	 */
	private int getScreenHeight() {
		Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();

		int screenWidth = disp.getWidth();
		int screenHeight = disp.getHeight();

		int gameWidth = getMetaDataInt("GameWidth");
		int gameHeight = getMetaDataInt("GameHeight");

		if (gameWidth > gameHeight) {
			if (screenWidth < screenHeight) {
				screenWidth = disp.getHeight();
				screenHeight = disp.getWidth();
			}
		} else if (gameWidth < gameHeight) {
			if (screenHeight < screenWidth) {
				screenHeight = disp.getWidth();
				screenWidth = disp.getHeight();
			}
		}
		return screenHeight;
	}

	/**
	 * The mFullScreen passed to native is the value held before the preference is read; the saved
	 * value, true by default, applies from refreshMediaPlayerViewWH onward.
	 */
	public void surfaceCreated() {
		NativeOnSurfaceCreated(getAudioEngine(), getVideoEngine(),
				getScreenWidth(), getScreenHeight(), getMetaDataInt("GameWidth"), getMetaDataInt("GameHeight"), mFullScreen);
		
		SharedPreferences gameinfo = getSharedPreferences("game_info",
				MODE_PRIVATE);
		this.mFullScreen = gameinfo.getBoolean("fullscreen", true);

		refreshMediaPlayerViewWH();

		if (mOpenLog) {
			Thread.currentThread().setUncaughtExceptionHandler(
					new Thread.UncaughtExceptionHandler() {
						public void uncaughtException(Thread thread,
								Throwable ex) {
							Log.i("Tag", "java uncaught exception");
							ex.printStackTrace();
							System.exit(0);
						}
					});
		}

	}

	/**
	 * Posted to the handler, so closeGame runs on the handler thread even when native code calls
	 * from another thread.
	 */
	public void exit() {
		sendMessage(MSG_CLOSE_GAME);
	}

	/**
	 * msg.obj carries this activity because the Handler is static and needs an instance to call
	 * back into.
	 */
	private void sendMessage(int msgId) {
		Message msg = mHandler.obtainMessage();
		msg.what = msgId;
		msg.obj = KooUiActivity.this;
		mHandler.sendMessage(msg);
	}

	public void surfaceChanged() {
		refreshMediaPlayerViewWH();
	}

	/**
	 * NativeFullScreen updates mFSA for the given mode; only width and height are copied to the
	 * layout params, and callers that need a redraw must call requestLayout themselves.
	 */
	private void refreshMediaPlayerViewWH() {
		NativeFullScreen(mFullScreen, mFSA);
		mMpv.getLayoutParams().width = mFSA.mWidth;
		mMpv.getLayoutParams().height = mFSA.mHeight;
	}

	private void fullScreen() {
		refreshMediaPlayerViewWH();
		mMpv.requestLayout();
		SharedPreferences gameinfo = getSharedPreferences("game_info",
				MODE_PRIVATE);
		// commit writes the preference synchronously before returning.
		gameinfo.edit().putBoolean("fullscreen", mFullScreen).commit();
	}

	/**
	 * Mutable rectangle shared with native code; NativeFullScreen receives it and
	 * refreshMediaPlayerViewWH reads its width and height back afterwards.
	 */
	public class FullScreenAttahment {
		public FullScreenAttahment(int _x, int _y, int _width, int _height) {
			mX = _x;
			mY = _y;
			mWidth = _width;
			mHeight = _height;
		}

		public int mX, mY, mWidth, mHeight;
	}

	/**
	 * The GL view is added first and fills the window; the video view is then added in its own
	 * full-size layout, centered at mFSA size, so it lies above the GL view.
	 */
	private void relayout() {
		mGLView = new KooGLSurfaceView(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		addContentView(mGLView, params);

		RelativeLayout root = new RelativeLayout(this);
		mMpv = new KooMediaPlayerView(this);
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
				mFSA.mWidth, mFSA.mHeight);
		p.addRule(RelativeLayout.CENTER_IN_PARENT);
		root.addView(mMpv, p);

		RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);

		addContentView(root, rootParams);
	}

	public String getIMEI() {
		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	/**
	 * Returns the subscriber id only when the SIM is ready; otherwise returns a fixed string of
	 * fifteen zeros.
	 */
	public String getIMSI() {
		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getSimState() == TelephonyManager.SIM_STATE_READY ? tm
				.getSubscriberId() : "000000000000000";
	}

	/**
	 * Runs once per frame: reopens the input gates, draws the number dialog, reports any
	 * foreground change and pending self-exit once, then lets native code process its events.
	 */
	public void handleAllEvents() {
		mTouchType = -1;
		synchronized (mKeyTypeLockObject) {
			mKeyType = -1;
		}

		mNumberDialog.onDrawFrame();

		if (mForegroundState == FOREGROUND_STATE_FALSE) {
			NativeHandleForeground(false);
			mForegroundState = FOREGROUND_STATE_UNKNOW;
		} else if (mForegroundState == FOREGROUND_STATE_TRUE) {
			NativeHandleForeground(true);
			mForegroundState = FOREGROUND_STATE_UNKNOW;
		}
		if (mGameExitSelf == GAME_START_EXIT) {
			mGameExitSelf = GAME_START_UNKNOW;
			NativeExitSelf();
		}
		NativeHandleAllEvents();
		
	}

	// 设置视频路径
	public void setVideoPath(String path) {
		mVideoPath = path;

		sendMessage(MSG_SET_VIDEO_PATH);
	}

	/**
	 * Shows the video view and hides the GL view before loading the path.
	 */
	private void setVPath() {
		showVideoView();
		hideGLView();

		mMpv.setVideoPath(mVideoPath);
	}

	// 播放视频
	public void playVideo() {
		Message msg = mHandler.obtainMessage();
		msg.what = MSG_VIDEO_PLAY;
		msg.obj = KooUiActivity.this;
		mHandler.sendMessage(msg);
	}

	/**
	 * The view is registered as its own completion and error listener before playback starts.
	 */
	private void playV() {
		mMpv.setOnCompletionListener(mMpv);
		mMpv.setOnErrorListener(mMpv);
		mMpv.start();
	}

	// 暂停视频
	public void pauseVideo() {
		sendMessage(MSG_VIDEO_PAUSE);
	}

	private void pauseV() {
		mMpv.pause();
	}

	/**
	 * Static so native code can call it without an instance; the handler hands both strings back
	 * to NativeMessage.
	 */
	public static void asyncMessage(String title, String message) {

		Bundle bundle = new Bundle();
		bundle.putString("str1", title);
		bundle.putString("str2", message);

		Message msg = mHandler.obtainMessage();
		msg.what = MSG_DIAGLOG;
		msg.obj = bundle;
		mHandler.sendMessage(msg);

	}

	// 回复暂停的视频
	public void resumeVideo() {
		sendMessage(MSG_VIDEO_RESUME);
	}

	private void resumeV() {
		mMpv.start();
	}

	// 停止所有视频
	public void stopVideo() {
		sendMessage(MSG_VIDEO_STOP);
	}

	/**
	 * Stops playback, tells native code playback is over, then swaps back to the GL view.
	 */
	private void stopV() {
		mMpv.stop();

		NativePlayOver();

		this.hideVideoView();
		this.showGLView();
	}

	/**
	 * Reads the view directly on the calling thread, unlike the other video calls.
	 */
	public int getDuration() {
		return mMpv.getDuration();
	}

	/**
	 * Also tells native code video is stopped; onCreate calls it so the game starts with the video
	 * view hidden.
	 */
	public void hideVideoView() {
		mMpv.setVisibility(View.GONE);
		
		NativeStopVideo();
	}

	public void showVideoView() {
		mMpv.setVisibility(View.VISIBLE);
		
		NativePlayVideo();
	}

	public void hideGLView() {
		mGLView.setVisibility(View.GONE);
	}

	public void showGLView() {
		mGLView.setVisibility(View.VISIBLE);
	}

	// 通知native层
	private void handleKeyEvent(int event, int keyCode) {
		synchronized (mKeyTypeLockObject) {
			if (mKeyType == -1) {
				mKeyType = event;
				NativeSendKeyEvent(mKeyType, keyCode);
			}
		}
	}

	// 游戏关闭处理
	public void closeGame() {
		mGLView.onPause();
		NativeGameClose();
		finish();
	}

	// 重启游戏
	public void restart() {
		sendMessage(MSG_RESTART_GAME);
		Thread.yield();
	}

	/**
	 * Returns -1 if the package lookup fails; a key absent from the metadata gives the Bundle
	 * default of 0.
	 */
	private int getMetaDataInt(String key) {
		int iValue = -1;
		try {
			// 对application进行标记，可通过getPackageManager获得
			ApplicationInfo appInfo = getPackageManager()
					.getApplicationInfo(getPackageName(),
							PackageManager.GET_META_DATA);
			iValue = appInfo.metaData.getInt(key);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return iValue;
	}

	private String getMetaDataString(String key) {
		String sValue = null;
		try {
			ApplicationInfo appInfo = getPackageManager()
					.getApplicationInfo(getPackageName(),
							PackageManager.GET_META_DATA);
			sValue = appInfo.metaData.getString(key);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return sValue;
	}

	/**
	 * finish inside closeGame only schedules destruction, so setting mRestartGame right after
	 * still takes effect in onPause and onDestroy; the new activity class is named by the
	 * GameActivity metadata and a missing class is only logged.
	 */
	public void restartGame() {
		closeGame();
		this.mRestartGame = true;

		try {
			Class<?> game = Class.forName(getMetaDataString("GameActivity"));
			Intent intent = new Intent(this, game);
			this.startActivity(intent);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean processed = true;
		// DPAD_UP through DPAD_CENTER form one contiguous range of key codes, covering the four
		// directions and the center.
		if (keyCode >= KeyEvent.KEYCODE_DPAD_UP
				&& keyCode <= KeyEvent.KEYCODE_DPAD_CENTER) { // 方向键
			handleKeyEvent(KEY_TYPE_DOWN, keyCode);
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mManualHandleBackKey == 0) {
				// eixtself is a local false, so the quit dialog is the branch taken.
				boolean eixtself = false;
				if (eixtself) {
					mGameExitSelf = GAME_START_EXIT;
				} else {
					// Quit calls closeGame, back-to-game just dismisses, and touches outside do
					// not dismiss it.
					AlertDialog dlg = new AlertDialog.Builder(this)
							.setTitle(R.string.quit_game_title)
							.setPositiveButton(
									R.string.quit_game,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											closeGame();
										}
									})
							.setNegativeButton(
									R.string.back_game,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									}).create();
					dlg.setCanceledOnTouchOutside(false);
					dlg.show();
				}
			} else {
				handleKeyEvent(KEY_TYPE_DOWN, keyCode);
			}
		} else {
			processed = super.onKeyDown(keyCode, event);
		}
		return processed;
	}

	/**
	 * Only the direction keys are forwarded on release; Back and all other keys go to the default
	 * handling.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean processed = true;
		if (keyCode >= KeyEvent.KEYCODE_DPAD_UP
				&& keyCode <= KeyEvent.KEYCODE_DPAD_CENTER) { // 方向键
			handleKeyEvent(KEY_TYPE_UP, keyCode);
		} else {
			processed = super.onKeyUp(keyCode, event);
		}
		return processed;
	}

	/**
	 * Two-finger moves send both pointers' positions; without a pinch, UP is always forwarded,
	 * while DOWN and MOVE are forwarded only if no touch was sent this frame, with MOVE sent as
	 * type 6. Returns false.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {

		case MotionEvent.ACTION_POINTER_DOWN:
			mOldDist = spacing(event);
			mZoom = true;
			break;

		case MotionEvent.ACTION_POINTER_UP:
			mZoom = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mZoom) {
				float newDist = spacing(event);
				if ((newDist + 10) > mOldDist) {
				} else if ((newDist + 10) < mOldDist) {
				}
				
				NativeSendMultiTouchEvent(event.getX(0),event.getY(0),event.getX(1),event.getY(1));
			}
		default:
			break;
		}

		// The raw action is used here, so pointer-indexed actions never match UP, DOWN or MOVE.
		if (mZoom == false) {
			int type = event.getAction();
			if (type == MotionEvent.ACTION_UP
					|| ((type == MotionEvent.ACTION_DOWN || type == MotionEvent.ACTION_MOVE) && mTouchType == -1)) {
				if (type == MotionEvent.ACTION_MOVE) {
					mTouchType = 6;
				} else {
					mTouchType = type;
				}
				NativeSendTouchEvent(mTouchType, event.getX(), event.getY());
			}
		}
		return false;
	}

	/**
	 * Forwards the trackball's relative x and y and reports the event as consumed.
	 */
	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		NativeSendTrackballEvent(event.getX(), event.getY());
		return true;
	}

	/**
	 * Native entry points implemented in the engine's library.
	 */
	public static native void NativeMessage(String title, String message);

	private native void NativeGameClose();

	private native void NativeSendTrackballEvent(float x, float y);

	private native void NativeStopVideo();

	private native void NativePlayVideo();

	private native void NativeFullScreen(boolean state,
			FullScreenAttahment FSA);

	private native void NativeSendTouchEvent(int type, float x, float y);

	private native void NativeSendKeyEvent(int type, int keyCode);

	private native void NativeSendAccelEvent(float x, float y);

	private native void NativeHandleAllEvents();

	private native void NativeHandleForeground(boolean foreground);

	public static native void NativeExitSelf();

	private final static int KEY_TYPE_DOWN = 0;
	private final static int KEY_TYPE_UP = 1;

	/**
	 * Message codes for mHandler; a code with no case in handleMessage is ignored.
	 */
	private final static int MSG_RESTART_GAME = 0;
	private final static int MSG_REQUEST_DATA = 1;
	private final static int MSG_VIDEO_PLAY = 2;
	private final static int MSG_VIDEO_PAUSE = 3;
	private final static int MSG_VIDEO_RESUME = 4;
	private final static int MSG_VIDEO_STOP = 5;
	private final static int MSG_DIAGLOG = 6;

	private final static int MSG_SURFACE_CHANGED = 7;
	private final static int MSG_CLOSE_GAME = 8;
	private final static int MSG_ALERT_MESSAGE = 14;
	private final static int MSG_UMPAY_PAY = 15;
	private final static int MSG_UMPAY_REQUEST = 16;
	private final static int MSG_SET_VIDEO_PATH = 17;
	private final static int MSG_EXIT_CONFIM = 18;
	private final static int MSG_PAYCHID = 19;
	private final static int MSG_SWITCH_AD = 20;
	private final static int MENU_FULLSCREEN = 2;
	private final static int MENU_SELF_ADJUST = 3;

	/**
	 * Built with the no-argument constructor, so messages run on the looper of the thread that
	 * initialises this class. Video, close, restart and path messages take the activity from
	 * msg.obj; alert, payment and ad messages use sAppContext.
	 */
	public static final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_RESTART_GAME: {
				KooUiActivity uiActivity = (KooUiActivity) msg.obj;
				uiActivity.restartGame();
				break;
			}
			case MSG_VIDEO_PLAY: {
				KooUiActivity uiActivity = (KooUiActivity) msg.obj;
				uiActivity.playV();
				break;
			}
			case MSG_VIDEO_PAUSE: {
				KooUiActivity uiActivity = (KooUiActivity) msg.obj;
				uiActivity.pauseV();
				break;
			}
			case MSG_VIDEO_RESUME: {
				KooUiActivity uiActivity = (KooUiActivity) msg.obj;
				uiActivity.resumeV();
				break;
			}
			case MSG_VIDEO_STOP: {
				KooUiActivity uiActivity = (KooUiActivity) msg.obj;
				uiActivity.stopV();
				break;
			}

			case MSG_SURFACE_CHANGED: {
				KooUiActivity uiActivity = (KooUiActivity) msg.obj;
				uiActivity.fullScreen();
			}
			case MSG_DIAGLOG: {
				Bundle bundle = (Bundle) msg.obj;
				String title = bundle.getString("str1");
				String message = bundle.getString("str2");
				NativeMessage(title, message);
				break;
			}
			case MSG_CLOSE_GAME: {
				KooUiActivity uiActivity = (KooUiActivity) msg.obj;
				uiActivity.closeGame();
				break;
			}
			case MSG_SET_VIDEO_PATH: {
				KooUiActivity uiActivity = (KooUiActivity) msg.obj;
				uiActivity.setVPath();
				break;
			}
			case MSG_EXIT_CONFIM: {
				KooUiActivity uiActivity = (KooUiActivity) msg.obj;
				uiActivity.closeGame();
				break;
			}
			case MSG_ALERT_MESSAGE: {
				String msgContent = (String) msg.obj;
				KooUiActivity uiActivity = (KooUiActivity) sAppContext;
				uiActivity.showToast(msgContent);
				break;
			}
			case MSG_PAYCHID: {
				String paypointid = msg.getData().getString("id");								
				KooUiActivity activity = (KooUiActivity) sAppContext;
				activity.PayChid(paypointid);					                                
				break;
			} 		
			case MSG_SWITCH_AD: {
				String paypointid = msg.getData().getString("id");							
				KooUiActivity	activity = (KooUiActivity) sAppContext; 
				activity.switchAd(paypointid);
				break;
			}
			}// end of switch
		}// end of handleMessage

	};// end of handler

	/**
	 * Sends only the x and y acceleration; the z value is not used.
	 */
	private SensorEventListener mListener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent e) {
			float fAccelX = e.values[0];
			float fAccelY = e.values[1];

			NativeSendAccelEvent(fAccelX, fAccelY);
		}

		public void onAccuracyChanged(Sensor s, int accuracy) {
		}
	};

	/**
	 * Euclidean distance between the first two pointers; e.g. points (0,0) and (3,4) give 5. The
	 * event must have at least two pointers.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/** Native */

	public native void NativeOnSurfaceCreated(Object aAudioEngine,
			Object aVideoEngine, int aScreenWidth, int aScreenHeight,
			int aDesignWidth, int aDesignHeight, boolean aFullScreen);

	public native void NativeOnSurfaceChanged(int aSurfaceWidth,
			int aSurfaceHeight);

	private native void NativeSendMultiTouchEvent(float x0, float y0, float x1, float y1);

	public native void NativeOnDrawFrame();

	private native void NativeWeiboEarnGoldCB(int praiseState);

	public static native void NativeRegisterReceiver(int aIndex);

	public static native void NativeBroadcast(String aMsg);

	public static native void NativeGetNumberCallBack(String aMsg);

	public static native void NativePayCallBack(int aPayId,int aResult);

	public static native void NativeBillingPointCB(String pointID,int result);
	
	public native int NativeGetAutoBackKey(); // 判断是否拦截返回键

	public native boolean NativeGetIsDraw();

	public native void NativeSetIsDraw(boolean isDraw);

	public native void NativePlayOver(); // 视频播放结束

	/**
	 * rgb must hold at least width*height pixels in rows of width; the bitmap is written as JPEG
	 * at quality 100 to fileName in the app's data directory, replacing any earlier content.
	 */
	public static void SaveScreenShot(int[] rgb, int width, int height,
			String fileName) {
		Bitmap mScreenShot = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		mScreenShot.setPixels(rgb, 0, width, 0, 0, width, height);

		File file = new File("/data/data/"
				+ KooUiActivity.sAppContext.getPackageName() + "/" + fileName);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(file);
			mScreenShot.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
			fOut.flush();
			fOut.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The toast is shown on the handler thread, so this may be called from any thread.
	 */
	public static void alertMessage(String message) {
		Message msg = mHandler.obtainMessage();
		msg.what = MSG_ALERT_MESSAGE;
		msg.obj = message;
		mHandler.sendMessage(msg);
		
	}

	/**
	 * Reuses one Toast, so a new message replaces the text of the one on screen instead of
	 * queueing another.
	 */
	private void showToast(String msgContent) {
		if (mToast != null) {
			mToast.setText(msgContent);
			mToast.setDuration(Toast.LENGTH_SHORT);
		} else {
			mToast = Toast.makeText(sAppContext, msgContent,
					Toast.LENGTH_SHORT);
		}
		mToast.show();
	}
 
	/**
	 * Field initializers run before onCreate, so this listener is non-null when onCreate passes it
	 * to UMOBSpotAdManager.init.
	 */
	UMOBSpotAdListener spotAdListener = new UMOBSpotAdListener() {
		@Override
		public void onSpotAdActivityFinished() 
		{
			//此处接收插屏结束的通知
		}
	};
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 0 is the one PaymentsActivity was started with in PayChid; success reports
		// result 2, any other result code reports 0.
		if(requestCode==0){
	        if (PaymentsActivity.RESULT_OK == resultCode) {
	                //支付成功
	        	NativeBillingPointCB(mPointId, 2);
	        } else {
	                //支付失败
	        	NativeBillingPointCB(mPointId, 0);
	        }	   
	        
	        mPointId = null;
		}
		
        super.onActivityResult(requestCode, resultCode, data);

	
	}
	/**
	 * 退出确认
	 */
	public static void exitConfim() {
		Message msg = mHandler.obtainMessage();
		msg.what = MSG_EXIT_CONFIM;
		msg.obj = sAppContext;
		mHandler.sendMessage(msg);
	}
	
 
	//watcher talking data log function
	public static void logTalkingData(String eventId,String prompt){	    	
    	if (prompt != null && prompt.length() > 0 ) {
    		TCAgent.onEvent(sAppContext, eventId, prompt);    		
		}else{
			TCAgent.onEvent(sAppContext, eventId);
		}
    }	
	
	//check the network is or not normal.
	public static  boolean isConnectingToInternet() {  
		   ConnectivityManager connectivity = (ConnectivityManager) sAppContext  
		     .getSystemService(Context.CONNECTIVITY_SERVICE);  
		   if (connectivity != null) {  
		    NetworkInfo[] info = connectivity.getAllNetworkInfo();  
		    if (info != null) {  
		     for (int i = 0; i < info.length; i++) {  
		      if (info[i].getState() == NetworkInfo.State.CONNECTED) {  
		       return true;  
		      }  
		     }  
		    }  
		   }  
		   return false;  
	}  
	
}
