/*
 * Tests KooUiActivity through its launcher subclass KooTogetherGL. ShadowEngine replaces every
 * native engine method with one that appends a short string to the static calls list, so each test
 * checks which engine calls happened and in what order by comparing the list's string form. launch
 * grants the manifest's permissions, adds an accelerometer, clears calls and then builds the
 * activity; find searches the window's view tree for a view class, and menuItem shows which option
 * the options menu offers. The tests drive the renderer, input, the back dialog, the fullscreen
 * menu, video, payment, the ad banner and the static callbacks that the engine uses.
 */
package cn.quarovo.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.obtevel.android.ad.UMOBAdView;

import com.quarovo.zaiyiqi_ucad.KooTogetherGL;
import com.tendcloud.tenddata.TCAgent;
import com.uc.paymentsdk.payment.PaymentInfo;
import com.uc.paymentsdk.payment.PaymentsActivity;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** The game shell, run from the launcher. The engine's native calls are recorded by the shadow below. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = KooUiActivityTest.ShadowEngine.class)
public class KooUiActivityTest {

	/**
	 * Static, because the static NativeBillingPointCB has no shadow instance to hold a list;
	 * launch clears it before each build, so only the current test's calls are kept.
	 */
	static final List<String> calls = new ArrayList<String>();

	/** Records the activity's calls into the (not rebuilt) native engine. */
	@Implements(KooUiActivity.class)
	public static class ShadowEngine extends ShadowActivity {
		/**
		 * Only dw and dh are recorded, so the expected strings show the size as "created WxH".
		 */
		@Implementation protected void NativeOnSurfaceCreated(Object a, Object v, int sw, int sh, int dw, int dh, boolean fs) { calls.add("created " + dw + "x" + dh); }
		@Implementation protected void NativeOnSurfaceChanged(int w, int h) { calls.add("changed " + w + "x" + h); }
		@Implementation protected void NativeHandleAllEvents() { calls.add("events"); }
		@Implementation protected void NativeOnDrawFrame() { calls.add("draw"); }
		@Implementation protected void NativeSendTouchEvent(int t, float x, float y) { calls.add("touch " + t + " " + x + "," + y); }
		@Implementation protected void NativeSendMultiTouchEvent(float x0, float y0, float x1, float y1) { calls.add("multi " + x0 + "," + y0 + " " + x1 + "," + y1); }
		@Implementation protected void NativeSendKeyEvent(int t, int k) { calls.add("key " + t + " " + k); }
		@Implementation protected void NativeSendTrackballEvent(float x, float y) { calls.add("ball " + x + "," + y); }
		@Implementation protected void NativeSendAccelEvent(float x, float y) { calls.add("accel " + x + "," + y); }
		@Implementation protected void NativePlayOver() { calls.add("playover"); }
		/**
		 * Records what the activity hands back to the engine after a payment: the point and the
		 * result code.
		 */
		@Implementation protected static void NativeBillingPointCB(String p, int r) { calls.add("billing " + p + " " + r); }
	}

	private ActivityController<KooTogetherGL> controller;
	private KooTogetherGL act;

	@Before
	public void launch() {
		// the manifest's permissions, as granted on the device
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.INTERNET",
				"android.permission.ACCESS_NETWORK_STATE", "android.permission.ACCESS_WIFI_STATE",
				"android.permission.READ_PHONE_STATE", "android.permission.ACCESS_COARSE_LOCATION",
				"android.permission.GET_TASKS", "android.permission.WRITE_EXTERNAL_STORAGE");
		// Added before the activity is built, so the sensor already exists while the activity
		// starts; inputGoesToEngine sends an event to the listeners that are registered.
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		calls.clear();
		// setup() takes the activity through create, start, post-create, resume and making it
		// visible.
		controller = Robolectric.buildActivity(KooTogetherGL.class).setup();
		act = controller.get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private <T extends View> T find(Class<T> type) {
		return find((ViewGroup) act.getWindow().getDecorView(), type);
	}

	/**
	 * Searches depth-first in child order and returns the first view that is an instance of type,
	 * subclasses included, or null. A matching ViewGroup is returned before its children are
	 * searched, and a hit inside a group is found a second time by the repeated call.
	 */
	private static <T extends View> T find(ViewGroup g, Class<T> type) {
		for (int i = 0; i < g.getChildCount(); i++) {
			View v = g.getChildAt(i);
			if (type.isInstance(v))
				return type.cast(v);
			if (v instanceof ViewGroup && find((ViewGroup) v, type) != null)
				return find((ViewGroup) v, type);
		}
		return null;
	}

	/**
	 * onPrepareOptionsMenu fills an empty RoboMenu; the first item's id is 2 when the menu offers
	 * to go fullscreen and 3 when it offers to leave, as menuTogglesAndStoresFullscreen shows.
	 */
	private int menuItem() {
		RoboMenu menu = new RoboMenu(act);
		act.onPrepareOptionsMenu(menu);
		return menu.getItem(0).getItemId();
	}

	@Test
	public void launchShowsGlViewWithHiddenVideoAndBanner() {
		assertEquals(View.VISIBLE, find(KooGLSurfaceView.class).getVisibility());
		assertEquals(View.GONE, find(KooMediaPlayerView.class).getVisibility());
		assertEquals(View.GONE, find(UMOBAdView.class).getVisibility());
		assertSame(act, KooUiActivity.sAppContext);
		assertTrue(KooUiActivity.IsSysFontDroidSansFallbackTtfExist());
	}

	@Test
	public void rendererDrivesSurfaceAndFrames() {
		// commit() writes synchronously, so the value is stored before onSurfaceCreated reads
		// "fullscreen" from "game_info".
		act.getSharedPreferences("game_info", Context.MODE_PRIVATE).edit().putBoolean("fullscreen", false).commit();
		KooGLSurfaceView gl = find(KooGLSurfaceView.class);
		gl.onSurfaceCreated(null, null);
		assertEquals(2, menuItem()); // restored "not fullscreen": the menu offers fullscreen
		gl.onSurfaceChanged(null, 800, 480);
		gl.onDrawFrame(null);
		// One created and one changed call, then a single frame that first handles the queued
		// events and then draws.
		assertEquals("[created 800x480, changed 800x480, events, draw]", calls.toString());
	}

	@Test
	public void inputGoesToEngine() {
		KooGLSurfaceView gl = find(KooGLSurfaceView.class);
		// ACTION_DOWN is sent as touch type 0 with its x and y unchanged.
		act.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
		// KEYCODE_DPAD_LEFT is 21; key down reaches the engine as type 0 and key up as type 1.
		act.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		gl.onDrawFrame(null); // a new frame takes the next key
		act.onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
		// The trackball move is passed on as its raw x and y: "ball 1.0,-1.0".
		act.onTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, -1, 0));
		MotionEvent.PointerProperties[] pp = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		pp[1].id = 1;
		MotionEvent.PointerCoords[] pc = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		pc[0].x = 1; pc[1].x = 50;
		// The second pointer goes down with index 1 in the action bits; the expected list has no
		// entry for this event.
		act.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
		pc[1].x = 80;
		// Only this two-pointer move appears, as "multi", with pointer 0 at x 1 and pointer 1 at x
		// 80, the value set just above.
		act.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
		SensorManager sm = (SensorManager) act.getSystemService(Context.SENSOR_SERVICE);
		// Values 1, 2, 3 arrive as "accel 1.0,2.0": only the first two axes reach the engine.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { 1, 2, 3 }).build());
		assertEquals("[touch 0 10.0,20.0, key 0 21, events, draw, key 1 21, ball 1.0,-1.0, multi 1.0,0.0 80.0,0.0, accel 1.0,2.0]",
				calls.toString());
	}

	@Test
	public void backKeyAsksAndQuits() {
		act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("退出游戏？", shadowOf(dlg).getTitle().toString());
		// The buttons' handlers run on the main looper, so idle() comes before each check; the
		// negative button keeps the game and the positive one finishes it.
		dlg.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(act.isFinishing());
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(act.isFinishing());
	}

	@Test
	public void menuTogglesAndStoresFullscreen() {
		assertEquals(2, menuItem());
		// Item 2 stores fullscreen true and item 3 stores false. The getBoolean defaults are the
		// opposite of the expected value, so each check fails if the key was not written.
		shadowOf(act).clickMenuItem(2);
		assertTrue(act.getSharedPreferences("game_info", Context.MODE_PRIVATE).getBoolean("fullscreen", false));
		assertEquals(3, menuItem());
		shadowOf(act).clickMenuItem(3);
		assertFalse(act.getSharedPreferences("game_info", Context.MODE_PRIVATE).getBoolean("fullscreen", true));
	}

	@Test
	public void videoShownThenHiddenOnCompletionOrError() {
		KooGLSurfaceView gl = find(KooGLSurfaceView.class);
		KooMediaPlayerView mpv = find(KooMediaPlayerView.class);
		act.setVideoPath("/sdcard/op.mp4");
		// The views change only after idle(): the player becomes visible and the GL view is set to
		// GONE.
		act.playVideo();
		idle();
		assertEquals(View.VISIBLE, mpv.getVisibility());
		assertEquals(View.GONE, gl.getVisibility());
		// Completion hides the player, shows the GL view again and sends "playover" to the engine.
		mpv.onCompletion(null);
		idle();
		assertEquals(View.GONE, mpv.getVisibility());
		assertEquals(View.VISIBLE, gl.getVisibility());
		// The path is set again before the error; onError returns true, hides the player and sends
		// the second "playover".
		act.setVideoPath("/sdcard/op.mp4");
		idle();
		assertTrue(mpv.onError(null, 1, 0));
		idle();
		assertEquals(View.GONE, mpv.getVisibility());
		assertEquals("[playover, playover]", calls.toString());
	}

	/**
	 * BillingPointUp(point) makes the activity start PaymentsActivity for a result, with a
	 * PaymentInfo under "com.mappn.sdk.paymentinfo". The helper checks that info's name and price,
	 * creates the payment screen, which finishes with the outcome chosen by setAnswerPaid, passes
	 * its result back through receiveResult, and expects the engine's last call to equal answer.
	 */
	private void pay(String point, boolean paid, String name, int price, String answer) {
		KooUiActivity.BillingPointUp(point);
		idle();
		Intent it = shadowOf(act).getNextStartedActivityForResult().intent;
		PaymentInfo info = (PaymentInfo) it.getSerializableExtra("com.mappn.sdk.paymentinfo");
		assertEquals(name, info.name);
		assertEquals(price, info.price);
		// setAnswerPaid is static state; finally sets it back to false so that a failed check does
		// not leave payments marked paid for later tests.
		PaymentsActivity.setAnswerPaid(paid);
		try {
			Activity pa = Robolectric.buildActivity(PaymentsActivity.class, it).create().get();
			assertTrue(pa.isFinishing());
			shadowOf(act).receiveResult(it, shadowOf(pa).getResultCode(), shadowOf(pa).getResultIntent());
		} finally {
			PaymentsActivity.setAnswerPaid(false);
		}
		assertEquals(answer, calls.get(calls.size() - 1));
	}

	@Test
	public void billingOpensPaymentAndHandsBackTheAnswer() {
		// Point "1" is 无限步数 at price 40; unpaid, the engine gets result 0. Point "4" is 复活 at
		// price 20; paid, the engine gets 2.
		pay("1", false, "无限步数", 40, "billing 1 0");
		pay("4", true, "复活", 20, "billing 4 2");
	}

	@Test
	public void bannerShownAndHidden() {
		UMOBAdView ad = find(UMOBAdView.class);
		// "OpenAd" and "CloseAd" go through the same entry point as payment points; the banner's
		// visibility changes once the looper idles.
		KooUiActivity.BillingPointUp("OpenAd");
		idle();
		assertEquals(View.VISIBLE, ad.getVisibility());
		KooUiActivity.BillingPointUp("CloseAd");
		idle();
		assertEquals(View.GONE, ad.getVisibility());
	}

	@Test
	public void engineMessages() throws Exception {
		KooUiActivity.alertMessage("hello");
		idle();
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
		KooUiActivity.logTalkingData("level", "3");
		// The TalkingData class records each logged event as a string array; the last entry holds
		// the id and the label.
		String[] ev = TCAgent.EVENTS.get(TCAgent.EVENTS.size() - 1);
		assertEquals("level/3", ev[0] + "/" + ev[1]);
		// SaveScreenShot writes under the app's data folder, /data/data/<package>/<name>. Deleting
		// the file first makes the read below prove that a new file was written.
		File shot = new File("/data/data/" + act.getPackageName() + "/shot.jpg");
		shot.getParentFile().mkdirs(); // the app's data folder, as on the device
		shot.delete();
		// A 2x2 image: -1 is opaque white (0xFFFFFFFF) and 0 is transparent black.
		KooUiActivity.SaveScreenShot(new int[] { -1, 0, -1, 0 }, 2, 2, "shot.jpg");
		FileInputStream in = new FileInputStream(shot);
		assertEquals(0xFF, in.read());
		assertEquals(0xD8, in.read()); // JPEG
		in.close();
		// restart() finishes this game and starts KooTogetherGL again; the started intent is
		// checked below.
		act.restart();
		idle();
		assertTrue(act.isFinishing());
		assertEquals(KooTogetherGL.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
		controller.destroy(); // the old game goes; the process, where the new one runs, stays
		// After the old activity is destroyed, the shadow confirms that the process itself was not
		// killed.
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
	}
}
