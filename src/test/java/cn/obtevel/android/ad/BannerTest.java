/*
 * Drives the game's banner UMOBAdView against AdServerStub under native graphics mode: launch,
 * display, refresh, failure, taps, keys and sensor events. openBanner queues the first plan,
 * builds the activity and waits until the still-hidden banner shows that plan. It then attaches a
 * listener that counts callbacks in calls and opens the banner through BillingPointUp("OpenAd").
 * waitFor advances the main looper's clock by one second per step, so its step counts measure
 * refresh delays in seconds. The last two tests build AdResponse objects from hand-made JSON to
 * check the download-name lookup and how mat_type picks an element's view type.
 */
package cn.obtevel.android.ad;

import static adserver.AdTestSupport.findBanner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.quarovo.zaiyiqi_ucad.KooTogetherGL;

import adserver.AdServerStub;
import cn.quarovo.ui.KooUiActivity;
import host.GameHost;

import java.net.HttpURLConnection;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** Banner from the launcher, with the ad server's stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BannerTest {

	private AdServerStub server;
	private KooTogetherGL activity;
	private UMOBAdView banner;
	/**
	 * Filled by listen(): index 0 counts onReceivedAd, index 1 onFailedToReceiveFreshAd, index 2
	 * onADClick.
	 */
	private final int[] calls = new int[3]; // received, failed, click

	@Before
	public void setUp() throws Exception {
		server = new AdServerStub();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Launches the game with the banner's first ad = plan, fetched while the banner is hidden,
	 * then opens the banner.
	 */
	private void openBanner(int plan) throws Exception {
		// Queued before the activity is built so that the banner's own first request receives this
		// plan.
		server.serveNext("banner", plan);
		GameHost.grantInstallPermissions();
		activity = Robolectric.buildActivity(KooTogetherGL.class).setup().get();
		banner = findBanner(activity.getWindow().getDecorView());
		// The banner fetches and lays out its first ad before it is visible. Since the listener is
		// attached only afterwards, that first ad is never counted in calls[0].
		waitFor(() -> shows(plan));
		listen();
		KooUiActivity.BillingPointUp("OpenAd");
		waitFor(() -> banner.getVisibility() == View.VISIBLE);
	}

	private void listen() {
		banner.setAdListener(new UMOBAdListener() {
			public void onReceivedAd(UMOBAdView ad) { calls[0]++; }
			public void onFailedToReceiveFreshAd(UMOBAdView ad) { calls[1]++; }
			public void onADClick(UMOBAdView ad) { calls[2]++; }
		});
	}

	/**
	 * currentAdView stays null until an ad has been loaded, so this is false before the first ad
	 * arrives.
	 */
	private boolean shows(int plan) {
		return banner.currentAdView != null && banner.currentAdView.getAdData().getPlanId() == plan;
	}

	/**
	 * Runs the main looper, 1 s of its clock per step, while the background threads work, until
	 * done; returns the number of steps.
	 */
	private static int waitFor(Callable<Boolean> done) throws Exception {
		// Stops after at most 100 steps, which is 100 s of looper time. The 100 ms real sleep
		// gives the SDK's network threads time to run. assertTrue fails the test if done still
		// does not hold. The result is 0 when done holds at once.
		int steps = 0;
		for (; steps < 100 && !done.call(); steps++) {
			shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
			Thread.sleep(100);
		}
		assertTrue(done.call());
		return steps;
	}

	/** Banner requests (control_type 0) received; the spot ads' ones are left out. */
	private int slotRequests() {
		// Spot-ad requests share the SLOT endpoint, so only control_type 0 is counted. A missing
		// field defaults to -1 and is left out.
		return (int) server.requests(AdServerStub.SLOT).stream().filter(r -> r.optJSONObject("data")
				.optJSONObject("client_param").optInt("control_type", -1) == 0).count();
	}

	private void assertShownAtBottom(int plan) {
		assertEquals(plan, banner.currentAdView.getAdData().getPlanId());
		assertEquals(View.VISIBLE, banner.currentAdView.getVisibility());
		int[] at = new int[2];
		banner.getLocationInWindow(at);
		View root = activity.getWindow().getDecorView();
		// The banner must measure 320 by 50. at[1] plus its height equal to the decor view's
		// height puts its bottom edge on the window's bottom.
		assertEquals(320, banner.getWidth());
		assertEquals(50, banner.getHeight());
		assertEquals(root.getHeight(), at[1] + banner.getHeight());
	}

	@Test
	public void bannerShowsRefreshesAndReportsFailure() throws Exception {
		openBanner(101);
		assertShownAtBottom(101);

		// The next ad is queued only now, so the first automatic refresh picks up plan 102.
		server.serveNext("banner", 102);
		int steps = waitFor(() -> shows(102));
		// With a 30 s interval the refresh lands after about 30 one-second steps. The range 29 to
		// 32 allows for the steps in which the request and the image load complete.
		assertTrue("refresh after " + steps + " s", steps >= 29 && steps <= 32); // refresh_interval 30
		// Exactly one received callback: the refreshed ad, because plan 101 showed before the
		// listener was attached.
		assertEquals(1, calls[0]);
		assertShownAtBottom(102);

		// From here every SLOT request fails, so the next refresh ends in the failure callback
		// while the banner keeps plan 102 on screen.
		server.setFailing(AdServerStub.SLOT, true);
		waitFor(() -> calls[1] == 1);
		assertEquals(102, banner.currentAdView.getAdData().getPlanId());
	}

	private void tap() {
		int[] at = new int[2];
		banner.getLocationInWindow(at);
		long t = SystemClock.uptimeMillis();
		// Down and up 20 px inside the banner's top-left corner, sent through the activity so the
		// banner gets them by normal touch routing. The idle then runs any posted click handling.
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 20, at[1] + 20, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0] + 20, at[1] + 20, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void tapReportsAndOpensLinkOrOffersDownload() throws Exception {
		openBanner(101);
		// The device's browser takes http links.
		ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
		// A browser activity with an http VIEW filter gives the ad's landing link an activity to
		// resolve to.
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("http");
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);

		tap();
		assertEquals(1, calls[2]);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(server.url("/landing"), opened.getDataString());
		// The click stat (vtype 0) for plan 101 is uploaded on a background thread, hence the
		// wait.
		waitFor(() -> server.stats().stream().anyMatch(s -> s.optInt("vtype", -1) == 0 && s.optInt("plan_id") == 101));
		// Plan 101's tap opened a link, so the download button stays hidden.
		assertEquals(View.GONE, banner.getDownloadButton().getVisibility());

		server.serveNext("banner", 103);
		waitFor(() -> shows(103));
		// One more looper second lets the switch animation finish before the second tap.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS); // the switch animation ends
		tap();
		assertEquals(2, calls[2]);
		// For plan 103 the tap starts no activity; the banner's download button appears instead,
		// with its label.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(View.VISIBLE, banner.getDownloadButton().getVisibility());
		assertEquals(" 点击下载 ", banner.getDownloadButton().getText().toString());
	}

	@Test
	public void refreshWaitsForTheRestOfTheIntervalAndBacksOffAfterAFailure() throws Exception {
		openBanner(101);
		// Shown about 20 s of its 30, then hidden a while and shown again: about 10 s are left.
		shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.SECONDS);
		KooUiActivity.BillingPointUp("CloseAd");
		shadowOf(Looper.getMainLooper()).idleFor(60, TimeUnit.SECONDS);
		Thread.sleep(300);
		// Baseline, so that only requests made after reopening are counted.
		int before = slotRequests();
		KooUiActivity.BillingPointUp("OpenAd");
		int steps = waitFor(() -> slotRequests() > before);
		// About 10 s remain, so the request should come after 8 to 12 one-second steps.
		assertTrue("refresh after " + steps + " s", steps >= 8 && steps <= 12);
		waitFor(() -> calls[0] == 1);

		// A failed request moves the interval to noad_refresh_interval (60) until an ad comes again.
		server.setFailing(AdServerStub.SLOT, true);
		// The failure switches the stored interval to noad_refresh_interval, 60.
		waitFor(() -> calls[1] == 1);
		assertEquals(60, AdSettings.getInstance().getRequestInterval());
		server.setFailing(AdServerStub.SLOT, false);
		// The next request waits the full 60 s interval. Once an ad is received again, the
		// interval returns to 30.
		steps = waitFor(() -> calls[0] == 2);
		assertTrue("refresh after " + steps + " s", steps >= 59 && steps <= 63);
		assertEquals(30, AdSettings.getInstance().getRequestInterval());
	}

	@Test
	public void bannerWithoutAnAdTakesTouchAndKeysAndPassesSensorsToItsPages() throws Exception {
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer is added before launch so that the banner's pages can subscribe to it.
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// Every SLOT request fails, so the banner never gets an ad in this test.
		server.setFailing(AdServerStub.SLOT, true);
		GameHost.grantInstallPermissions();
		activity = Robolectric.buildActivity(KooTogetherGL.class).setup().get();
		banner = findBanner(activity.getWindow().getDecorView());
		listen();
		KooUiActivity.BillingPointUp("OpenAd");
		shadowOf(Looper.getMainLooper()).idle();

		long t = SystemClock.uptimeMillis();
		// Touch and Enter-key events on the ad-less banner must go through without throwing and
		// without producing a click callback.
		banner.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		banner.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, 20, 0));
		banner.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		banner.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, calls[2]);

		Sensor accelerometer = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// The accelerometer event is forwarded to the banner's primary WebView as a javascript
		// call. Its first argument, 1, is Sensor.TYPE_ACCELEROMETER.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] { 1, 2, 3 }).build(), accelerometer);
		assertTrue(shadowOf(banner.primaryBuffer).getLastLoadedUrl().startsWith("javascript:onSensorEvent(1, '{"));
	}

	@Test
	public void downloadNameLookupLeavesRedirectsOnForOtherConnections() throws Exception {
		// With ad_type 1 the click action's download file name is taken from app_name, here
		// "Demo".
		JSONObject ad = new JSONObject().put("plan_id", 1).put("mat_id", 2).put("mat_type", 1)
				.put("banner_src", server.url("/img/banner.png")).put("click_url", server.url("/landing"))
				.put("ad_type", 1).put("app_name", "Demo");
		JSONObject answer = new JSONObject().put("ret_code", 200)
				.put("ret_data", new JSONObject().put("ad_list", new JSONArray().put(ad)));
		AdResponse response = AdResponse.create(RuntimeEnvironment.getApplication(), answer, null);
		assertEquals("Demo", ((AdClickAction) response.getAdItems().get(0)).getDownloadFileName());
		// HttpURLConnection's redirect flag is process-wide; after the lookup it must still be on
		// so other connections keep following redirects.
		assertTrue(HttpURLConnection.getFollowRedirects());
	}

	@Test
	public void matTypeChoosesTheBannerBuilder() throws Exception {
		// The same JSON object is parsed three times. Each put changes mat_type in place, and the
		// next create call sees the change.
		JSONObject ad = new JSONObject().put("plan_id", 1).put("mat_id", 2).put("mat_type", 1)
				.put("banner_src", "http://localhost/b.png").put("icon_src", "http://localhost/i.png")
				.put("content", "text").put("click_url", "http://localhost/");
		JSONObject answer = new JSONObject().put("ret_code", 200)
				.put("ret_data", new JSONObject().put("ad_list", new JSONArray().put(ad)));
		Context context = RuntimeEnvironment.getApplication();

		AdElement image = (AdElement) AdResponse.create(context, answer, null).getAdDetail().getItems().get(0);
		// mat_type 1 gives view type ordinal 0, with banner_src as the element's source.
		assertEquals(0, ViewType.fromKey(image.getViewType()).ordinal()); // AdContainer: image view
		assertEquals("http://localhost/b.png", image.getSourceUrl());

		ad.put("mat_type", 0);
		AdElement iconText = (AdElement) AdResponse.create(context, answer, null).getAdDetail().getItems().get(0);
		// mat_type 0 gives ordinal 1, with icon_src as the source.
		assertEquals(1, ViewType.fromKey(iconText.getViewType()).ordinal()); // AdContainer: icon + text
		assertEquals("http://localhost/i.png", iconText.getSourceUrl());

		ad.put("mat_type", 7);
		// For the unknown mat_type 7, ViewType.fromKey returns null for the element's view type.
		assertNull(ViewType.fromKey(((AdElement) AdResponse.create(context, answer, null).getAdDetail().getItems().get(0)).getViewType()));
	}
}
