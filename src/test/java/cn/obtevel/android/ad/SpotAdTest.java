/*
 * Tests full- and half-screen spot ads and download ads against AdServerStub. Before each test,
 * up() resets the SDK singletons and grants install permissions. It also mounts external storage
 * with registered StatFs figures and registers a browser for http links. Spot screens are reached
 * either through the game's "FullAd" billing point (fullAd) or by setting the static controller
 * and response on UMOBSpotAdActivity directly (openSpot). Results are checked through SLOT request
 * counts per spot_type, summed vcounts per vtype, started intents and dialogs. Fetches, image
 * caching, downloads and uploads run on background threads, so await is used throughout.
 */
package cn.obtevel.android.ad;

import static adserver.AdTestSupport.await;
import static adserver.AdTestSupport.findBanner;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import adserver.AdServerStub;
import adserver.AdTestSupport;
import cn.quarovo.ui.KooUiActivity;
import com.quarovo.zaiyiqi_ucad.KooTogetherGL;
import host.GameHost;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** Spot ads (prefetch, show, close, tap) and the download ad's click action. */
@RunWith(RobolectricTestRunner.class)
public class SpotAdTest {

	private AdServerStub server;
	/**
	 * Incremented by the finish callback passed to UMOBSpotAdManager.init, once per closed spot
	 * screen.
	 */
	private int finished;

	@Before
	public void up() throws Exception {
		server = new AdServerStub();
		AdTestSupport.resetSdk();
		GameHost.grantInstallPermissions();
		// Downloads are written under external storage. It is marked mounted, and the StatFs
		// figures give its directory a block count and free space to report.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10000, 10000, 10000);
		// a browser for the ads' links
		ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, filter("http"));
	}

	@After
	public void down() {
		server.stop();
	}

	private static IntentFilter filter(String scheme) {
		IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		f.addDataScheme(scheme);
		return f;
	}

	/**
	 * Counts SLOT requests by client_param spot_type. getInt throws when a field is missing; the
	 * lambdas below catch that and treat it as false.
	 */
	private int slotRequests(int spotType) throws Exception {
		int n = 0;
		for (JSONObject r : server.requests(AdServerStub.SLOT))
			if (r.getJSONObject("data").getJSONObject("client_param").getInt("spot_type") == spotType)
				n++;
		return n;
	}

	/**
	 * Sums vcount over uploaded stats of one vtype, so one stat carrying vcount 2 adds 2.
	 */
	private int stats(int vtype) throws Exception {
		int n = 0;
		for (JSONObject s : server.stats())
			if (s.getInt("vtype") == vtype)
				n += s.getInt("vcount");
		return n;
	}

	/**
	 * Down at (100,100) and up at (105,110) with the same timestamp: a short press that moves only
	 * a few pixels.
	 */
	private static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 105, 110, 0));
	}

	@Test
	@Config(qualifiers = "land") // the game runs in landscape
	public void launcherPrefetchesAndFullAdShowsClosesAndTaps() throws Exception {
		KooTogetherGL game = Robolectric.buildActivity(KooTogetherGL.class).setup().get();
		AdCache cache = AdCache.getInstance(game);
		// Both the full (1) and half (0) ads must be cached; getAdData below uses the same two
		// numbers.
		assertTrue("prefetched", await(() -> cache.getFullScreenCache() != null && cache.getHalfScreenCache() != null, 15000));
		AdDatabaseHelper db = AdDatabaseHelper.getInstance(game);
		assertTrue(db.getAdData(1).contains("full.png") && db.getAdData(0).contains("half.png"));
		ImageCache images = new ImageCache(game);
		assertTrue(await(() -> new File(images.getCacheFileUrl(server.url("/img/full.png")).substring(7)).exists()
				&& new File(images.getCacheFileUrl(server.url("/img/half.png")).substring(7)).exists(), 5000));

		UMOBSpotAdActivity spot = fullAd(game);
		String imageUrl = spot.getIntent().getStringExtra("imageUrl");
		assertEquals(images.getCacheFileUrl(server.url("/img/full.png")), imageUrl);
		WebView web = web(spot);
		// The spot WebView shows the cached file as a CSS url() in its loaded HTML, and file
		// access is enabled so it can read it.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("url(" + imageUrl + ")"));
		assertTrue(web.getSettings().getAllowFileAccess());

		// Tapping the WebView opens the landing page and uploads one click stat (vtype 0).
		tap(web);
		Intent link = shadowOf(spot).getNextStartedActivity();
		assertEquals(server.url("/landing"), link.getDataString());
		assertTrue("click report", await(() -> { try { return stats(0) == 1; } catch (Exception e) { return false; } }, 5000));

		int before = slotRequests(1);
		((ViewGroup) web.getParent()).getChildAt(1).performClick();
		assertTrue(spot.isFinishing());
		assertTrue("next ad requested", await(() -> { try { return slotRequests(1) > before; } catch (Exception e) { return false; } }, 5000));
	}

	/** "FullAd" with the game on top of its task: the spot screen that it starts. */
	private static UMOBSpotAdActivity fullAd(KooTogetherGL game) throws Exception {
		// The game is reported as top of the running task before "FullAd" is billed. The next
		// started intent must target UMOBSpotAdActivity, and the activity is built from it.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(game, KooTogetherGL.class);
		shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		KooUiActivity.BillingPointUp("FullAd");
		Intent[] started = new Intent[1];
		assertTrue(await(() -> (started[0] = shadowOf(game).getNextStartedActivity()) != null, 5000));
		assertEquals(UMOBSpotAdActivity.class.getName(), started[0].getComponent().getClassName());
		return Robolectric.buildActivity(UMOBSpotAdActivity.class, started[0]).setup().get();
	}

	private static WebView web(UMOBSpotAdActivity spot) {
		// The WebView is child 0 of the container under the content view; the close button is
		// child 1 of the same container.
		return (WebView) ((ViewGroup) ((ViewGroup) spot.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeDownloadSpotAdOffersTheDownloadOnTap() throws Exception {
		// Plan 202 is queued for the full slot before launch, so the prefetched full ad is the
		// download ad.
		server.serveNext("full", 202);
		KooTogetherGL game = Robolectric.buildActivity(KooTogetherGL.class).setup().get();
		assertTrue(await(() -> AdCache.getInstance(game).getFullScreenCache() != null, 15000));
		tap(web(fullAd(game)));
		// Tapping a download ad first asks in a dialog. Its positive button downloads to
		// UMOBAppDownloads/demo.apk and then starts an activity with the file's URI.
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否下载Demo?", shadowOf(offer).getMessage());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		File apk = new File(Environment.getExternalStorageDirectory(), "UMOBAppDownloads/demo.apk");
		Intent[] started = new Intent[1];
		assertTrue(await(() -> (started[0] = shadowOf(game).getNextStartedActivity()) != null, 10000));
		assertEquals(200000, apk.length());
		assertEquals(Uri.fromFile(apk), started[0].getData());
	}

	private UMOBSpotAdActivity openSpot(Context context) {
		// UMOBSpotAdActivity reads the static controller and ad response, so they must be set
		// before the activity is built.
		UMOBSpotAdActivity.setADController(UMOBSpotAdManager.adController);
		UMOBSpotAdActivity.setADResponse(UMOBSpotAdManager.adController.fetchSpotAd(1));
		Intent intent = new Intent(context, UMOBSpotAdActivity.class).putExtra("spotType", 1).putExtra("imageUrl", "file:///x.png");
		return Robolectric.buildActivity(UMOBSpotAdActivity.class, intent).setup().get();
	}

	@Test
	public void closeButtonBackKeyAndTimeoutEachCloseAndRefetch() throws Exception {
		Activity host = Robolectric.setupActivity(Activity.class);
		// A plain Activity hosts the spot manager alone; the callback counts each close in
		// finished.
		UMOBSpotAdManager.init(host, () -> finished++, -1);
		assertTrue(await(() -> AdCache.getInstance(host).getFullScreenCache() != null, 15000));
		// await with a condition that never holds just runs the looper for the full second,
		// letting the half ad's SLOT request finish before counting.
		await(() -> false, 1000); // the half ad's fetch ends too

		// way 0 closes with the close button, 1 with the back key, 2 with the show timeout after
		// window focus. Each must finish the screen, add one to finished and request a new full
		// ad.
		for (int way = 0; way < 3; way++) {
			int before = slotRequests(1);
			UMOBSpotAdActivity spot = openSpot(host);
			if (way == 0) {
				((ViewGroup) ((ViewGroup) spot.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
			} else if (way == 1) {
				spot.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			} else {
				spot.onWindowFocusChanged(true);
				// The configured spot show duration, in seconds of looper time, runs out and
				// closes the screen.
				shadowOf(Looper.getMainLooper()).idleFor(AdSettings.getInstance().getSpotShowDuration(), TimeUnit.SECONDS);
			}
			assertTrue(spot.isFinishing());
			assertEquals(way + 1, finished);
			assertTrue(await(() -> { try { return slotRequests(1) > before; } catch (Exception e) { return false; } }, 5000));
			await(() -> false, 1000);
		}

		// the close stat is kept for button and back, not for the timeout, and goes with the next report
		new AdRequestManager(UMOBSpotAdManager.adController, new SpotAdRecord(1, 0)).sendClickReport(host, -1, -1, 1);
		assertTrue(await(() -> { try { return stats(3) == 2; } catch (Exception e) { return false; } }, 5000));
	}

	@Test
	public void spotInitNeedsOnlyTheSpotActivityAndAnOtherForcedTypeBlocksNoFetch() throws Exception {
		Activity host = Robolectric.setupActivity(Activity.class);
		// With UMOBActivity removed from the package manager, init must still fetch ads, since
		// only the spot activity is needed.
		shadowOf(host.getPackageManager()).removeActivity(new ComponentName(host, UMOBActivity.class));
		UMOBSpotAdManager.init(host, null, -1);
		assertTrue(await(() -> AdCache.getInstance(host).getFullScreenCache() != null, 15000));
		await(() -> false, 1000); // the half ad's fetch ends too

		int before = slotRequests(1);
		// A forced request of type 2 comes first; the forced type-1 request after it must still
		// reach the server.
		UMOBSpotAdManager.adController.requestAd(2, true);
		UMOBSpotAdManager.adController.requestAd(1, true);
		assertTrue(await(() -> { try { return slotRequests(1) > before; } catch (Exception e) { return false; } }, 5000));
	}

	@Test
	public void cachedAdExpiresAtItsExpireTime() throws Exception {
		Context ctx = Robolectric.setupActivity(Activity.class);
		// Offset -1 puts expire one second in the past, 3600 one hour ahead. After the singletons
		// are reset, the cache reloads from the database. The expired ad gives null and is gone
		// from the database; the valid one is read back as plan 201.
		for (long offset : new long[] { -1, 3600 }) {
			// expire is in seconds since the epoch, hence the division by 1000.
			JSONObject ad = new JSONObject().put("plan_id", 201).put("expire", System.currentTimeMillis() / 1000 + offset);
			JSONObject json = new JSONObject().put("ret_code", 200).put("ret_data", new JSONObject().put("ad_list", new org.json.JSONArray().put(ad)));
			AdCache.getInstance(ctx).updateFullScreenCache(json, "");
			AdTestSupport.resetSdk();
			JSONObject cached = AdCache.getInstance(ctx).getFullScreenCache();
			if (offset < 0) {
				assertNull(cached);
				assertNull(AdDatabaseHelper.getInstance(ctx).getAdData(1));
			} else {
				assertEquals(201, cached.getJSONObject("ret_data").getJSONArray("ad_list").getJSONObject(0).getInt("plan_id"));
			}
		}
	}

	@Test
	public void downloadAdDownloadsInstallsAndOffersToOpenWhenInstalled() throws Exception {
		KooTogetherGL game = Robolectric.buildActivity(KooTogetherGL.class).setup().get();
		// after the banner's own first request, so that it does not take the queued ad
		UMOBAdView view = findBanner(game.getWindow().getDecorView());
		// Waiting for the banner's first ad means its own request has already been answered, so
		// queued plan 103 goes to the direct request below.
		assertTrue(await(() -> view.currentAdView != null, 10000)); // the banner shows its first ad
		AdController banner = UMOBAdView.getAdLoader(view);
		server.serveNext("banner", 103);
		AdResponse ad = new AdRequestManager(banner).requestAd(game);
		assertEquals(103, ad.getPlanId());

		// confirm_type 0: the banner's "点击下载" button starts the download
		banner.loadAdContent(ad);
		// When the download finishes, the started intent is the install intent: the APK's file URI
		// with the package-archive MIME type. A download stat (vtype 2) is also uploaded.
		banner.getDownloadButton().performClick();
		File apk = new File(Environment.getExternalStorageDirectory(), "UMOBAppDownloads/demo.apk");
		Intent[] started = new Intent[1];
		assertTrue(await(() -> (started[0] = shadowOf(game).getNextStartedActivity()) != null, 10000));
		assertEquals(200000, apk.length());
		assertEquals(Uri.fromFile(apk), started[0].getData());
		assertEquals("application/vnd.android.package-archive", started[0].getType());
		assertTrue("download report", await(() -> { try { return stats(2) == 1; } catch (Exception e) { return false; } }, 5000));

		// downloaded: install_confirm asks first
		banner.loadAdContent(ad);
		AlertDialog install = (AlertDialog) ShadowDialog.getLatestDialog();
		install.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Uri.fromFile(apk), shadowOf(game).getNextStartedActivity().getData());

		// installed: offers to open it
		PackageInfo demo = new PackageInfo();
		demo.packageName = "com.example.demo";
		// Once the ad's package shows as installed, loading the ad offers to open the app instead.
		shadowOf(game.getPackageManager()).installPackage(demo);
		banner.loadAdContent(ad);
		assertEquals("该应用已安装，是否需要打开？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

}
