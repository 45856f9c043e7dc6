package cn.obtevel.android.ad;

import static adserver.AdTestSupport.await;
import static org.junit.Assert.*;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import adserver.AdServerStub;
import adserver.AdTestSupport;
import com.quarovo.zaiyiqi_ucad.KooTogetherGL;
import host.GameHost;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The ad SDK's core against the ad server's stand-in: handshake, ad requests, stat upload. */
@RunWith(RobolectricTestRunner.class)
public class AdCoreTest {

	private AdServerStub server;
	private KooTogetherGL activity;

	@Before
	public void launch() throws Exception {
		server = new AdServerStub();
		AdTestSupport.resetSdk();
		GameHost.grantInstallPermissions();
		activity = Robolectric.buildActivity(KooTogetherGL.class).setup().get();
		assertTrue("init handshake", await(() -> AdSettings.getInstance().getAppVersion() != null, 10000));
	}

	@After
	public void stop() {
		server.stop();
	}

	private static String conf(Cursor c, String column) {
		return c.getString(c.getColumnIndexOrThrow(column));
	}

	private static UMOBAdView findBanner(View v) {
		if (v instanceof UMOBAdView)
			return (UMOBAdView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			UMOBAdView found = findBanner(((ViewGroup) v).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void handshakeStoresHostsAndAdsComeFromTheServer() throws Exception {
		Cursor c = AdDatabaseHelper.getInstance(activity).queryConf();
		assertTrue(c.moveToFirst());
		assertEquals("a0001", conf(c, "_aid"));
		assertEquals(server.url("/slot"), conf(c, "_slot_host"));
		assertEquals(server.url("/stat"), conf(c, "_stat_host"));
		c.close();
		assertEquals(server.url("/slot"), AdSettings.getInstance().getAppName());
		assertEquals("a0001", AdSettings.getInstance().getAid(activity));
		assertEquals("quarovo-zaiyiqi-demo", server.requests(AdServerStub.MASTER).get(0).getString("key"));

		// The spot controller prefetches a full and a half ad; both end up cached.
		assertTrue("spot ads cached", await(() -> AdCache.getInstance(activity).getFullScreenCache() != null
				&& AdCache.getInstance(activity).getBannerCache() != null, 10000));
		AdResponse full = UMOBSpotAdManager.adController.fetchSpotAd(1);
		assertEquals(201, full.getPlanId());
		assertEquals(server.url("/img/full.png"), ((AdElement) full.getAdDetail().getItems().get(0)).getSourceUrl());
		assertEquals(301, UMOBSpotAdManager.adController.fetchSpotAd(0).getPlanId());

		// A banner request names the banner slot and gets the ad the server picks.
		server.serveNext("banner", 102);
		AdController banner = UMOBAdView.getAdLoader(findBanner(activity.getWindow().getDecorView()));
		AdResponse ad = new AdRequestManager(banner).requestAd(activity);
		assertEquals(102, ad.getPlanId());
		assertEquals(12, ad.getMatId());
		List<JSONObject> slot = server.requests(AdServerStub.SLOT);
		JSONObject client = slot.get(slot.size() - 1).getJSONObject("data").getJSONObject("client_param");
		assertEquals(0, client.getInt("control_type"));
		assertEquals(-1, client.getInt("spot_type"));
	}
}
