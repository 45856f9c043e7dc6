package cn.obtevel.android.ad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.quarovo.zaiyiqi_ucad.KooTogetherGL;

import adserver.AdServerStub;
import cn.quarovo.ui.KooUiActivity;
import host.GameHost;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Banner (jobs 12, 13) from the launcher, with the ad server's stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BannerTest {

	private AdServerStub server;
	private KooTogetherGL activity;
	private UMOBAdView banner;
	private final int[] calls = new int[3]; // received, failed, click

	@Before
	public void setUp() throws Exception {
		server = new AdServerStub();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Launches the game with the banner's next ad = plan, opens the banner and waits for it. */
	private void openBanner(int plan) throws Exception {
		server.serveNext("banner", plan);
		GameHost.grantInstallPermissions();
		activity = Robolectric.buildActivity(KooTogetherGL.class).setup().get();
		banner = find(activity.getWindow().getDecorView());
		banner.setAdListener(new UMOBAdListener() {
			public void onReceivedAd(UMOBAdView ad) { calls[0]++; }
			public void onFailedToReceiveFreshAd(UMOBAdView ad) { calls[1]++; }
			public void onADClick(UMOBAdView ad) { calls[2]++; }
		});
		KooUiActivity.BillingPointUp("OpenAd");
		waitFor(() -> calls[0] == 1 && banner.currentAdView != null);
	}

	private static UMOBAdView find(View v) {
		if (v instanceof UMOBAdView)
			return (UMOBAdView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			UMOBAdView found = find(((ViewGroup) v).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	/** Runs the main looper (1 s of its clock per step) while the background threads work. */
	private static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 100 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
			Thread.sleep(100);
		}
		assertTrue(done.call());
	}

	private void screenshot(String file) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private void assertShownAtBottom(int plan) {
		assertEquals(plan, banner.currentAdView.getAdData().getPlanId());
		assertEquals(View.VISIBLE, banner.currentAdView.getVisibility());
		int[] at = new int[2];
		banner.getLocationInWindow(at);
		View root = activity.getWindow().getDecorView();
		assertEquals(320, banner.getWidth());
		assertEquals(50, banner.getHeight());
		assertEquals(root.getHeight(), at[1] + banner.getHeight());
	}

	@Test
	public void bannerShowsRefreshesAndReportsFailure() throws Exception {
		openBanner(101);
		assertShownAtBottom(101);
		screenshot("/tmp/banner_image.png");

		server.serveNext("banner", 102);
		waitFor(() -> calls[0] == 2);
		assertShownAtBottom(102);
		screenshot("/tmp/banner_icontext.png");

		server.setFailing(AdServerStub.SLOT, true);
		waitFor(() -> calls[1] == 1);
		assertEquals(102, banner.currentAdView.getAdData().getPlanId());
	}

	private void tap() {
		int[] at = new int[2];
		banner.getLocationInWindow(at);
		long t = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 20, at[1] + 20, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0] + 20, at[1] + 20, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void tapReportsAndOpensLinkOrOffersDownload() throws Exception {
		openBanner(101);
		// The device's browser takes http links.
		ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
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
		waitFor(() -> server.stats().stream().anyMatch(s -> s.optInt("vtype", -1) == 0 && s.optInt("plan_id") == 101));
		assertEquals(View.GONE, banner.getDownloadButton().getVisibility());

		server.serveNext("banner", 103);
		waitFor(() -> calls[0] == 2);
		tap();
		assertEquals(2, calls[2]);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(View.VISIBLE, banner.getDownloadButton().getVisibility());
		assertEquals(" 点击下载 ", banner.getDownloadButton().getText().toString());
		screenshot("/tmp/banner_download.png");
	}
}
