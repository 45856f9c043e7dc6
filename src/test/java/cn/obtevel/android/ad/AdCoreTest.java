/*
 * Checks the ad SDK's core flow against AdServerStub inside a Robolectric sandbox. Before each
 * test, launch() resets the SDK's static singletons and grants install permissions. It then starts
 * the game activity and waits until the init handshake has stored a stat host; stop() shuts the
 * server down afterwards. The first test follows the stored handshake config, the spot-ad prefetch
 * and a banner request that carries a location fix. It ends with a restart that reads config back
 * while the master endpoint fails. The second test keeps stat records through a failed upload and
 * checks that the next upload sends their counts and empties the table.
 */
package cn.obtevel.android.ad;

import static adserver.AdTestSupport.await;
import static adserver.AdTestSupport.findBanner;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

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
		// resetSdk must come before the activity is built; otherwise getInstance would hand back
		// singletons built for an earlier test's application in the same sandbox.
		AdTestSupport.resetSdk();
		GameHost.grantInstallPermissions();
		activity = Robolectric.buildActivity(KooTogetherGL.class).setup().get();
		// The handshake runs on background threads. await idles the main looper in 100 ms steps
		// until getStatHost is non-null or 10 s pass, so the assertions after it see the stored
		// hosts.
		assertTrue("init handshake", await(() -> AdSettings.getInstance().getStatHost() != null, 10000));
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Reads a column by name from the cursor's current row. getColumnIndexOrThrow fails the test
	 * on a missing column instead of yielding -1.
	 */
	private static String conf(Cursor c, String column) {
		return c.getString(c.getColumnIndexOrThrow(column));
	}

	@Test
	public void handshakeStoresHostsAndAdsComeFromTheServer() throws Exception {
		// moveToFirst must succeed before any column of the stored config row can be read.
		Cursor c = AdDatabaseHelper.getInstance(activity).queryConf();
		assertTrue(c.moveToFirst());
		assertEquals("a0001", conf(c, "_aid"));
		assertEquals(server.url("/slot"), conf(c, "_slot_host"));
		assertEquals(server.url("/stat"), conf(c, "_stat_host"));
		c.close();
		assertEquals(server.url("/slot"), AdSettings.getInstance().getSlotHost());
		assertEquals("a0001", AdSettings.getInstance().getAid(activity));
		// The first request recorded on the MASTER endpoint must carry the game's key.
		assertEquals("quarovo-zaiyiqi-demo", server.requests(AdServerStub.MASTER).get(0).getString("key"));

		// The spot controller prefetches a full and a half ad; both end up cached.
		assertTrue("spot ads cached", await(() -> AdCache.getInstance(activity).getFullScreenCache() != null
				&& AdCache.getInstance(activity).getHalfScreenCache() != null, 10000));
		// fetchSpotAd(1) returns the full-screen ad (plan 201) and fetchSpotAd(0) the half-screen
		// one (plan 301), the two the cache was just seen to hold.
		AdResponse full = UMOBSpotAdManager.adController.fetchSpotAd(1);
		assertEquals(201, full.getPlanId());
		assertEquals(server.url("/img/full.png"), ((AdElement) full.getAdDetail().getItems().get(0)).getSourceUrl());
		assertEquals(301, UMOBSpotAdManager.adController.fetchSpotAd(0).getPlanId());

		// The banner asks for the banner slot (control_type 0, spot_type -1) and gets the ad the
		// server picks.
		assertTrue("banner request", await(() -> {
			// Scans every SLOT request body. The optInt default of -9 keeps a request without
			// control_type from matching 0.
			for (JSONObject r : server.requests(AdServerStub.SLOT))
				if (r.optJSONObject("data").optJSONObject("client_param").optInt("control_type", -9) == 0)
					return true;
			return false;
		}, 10000));
		// The location lookup has registered a one-fix listener; its fix goes with the requests.
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// The one-fix listener has to be registered already, or the simulated fix below would
		// reach nothing.
		assertTrue(shadowOf(lm).getLocationUpdateListeners().stream().anyMatch(l -> l instanceof SingleLocationListener));
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(31.5);
		fix.setLongitude(121.0);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(lm).simulateLocation(fix);
		// Idling runs the main looper so the listener has handled the fix before the banner
		// request is made.
		shadowOf(Looper.getMainLooper()).idle();
		// Queues plan 102 for the next banner slot request, which is the direct requestAd call
		// below.
		server.serveNext("banner", 102);
		AdController banner = UMOBAdView.getAdLoader(findBanner(activity.getWindow().getDecorView()));
		// requestAd runs on the test thread and returns the parsed answer, so the newest SLOT
		// request is the one it made.
		AdResponse ad = new AdRequestManager(banner).requestAd(activity);
		assertEquals(102, ad.getPlanId());
		assertEquals(12, ad.getMatId());
		List<JSONObject> slot = server.requests(AdServerStub.SLOT);
		JSONObject client = slot.get(slot.size() - 1).getJSONObject("data").getJSONObject("client_param");
		assertEquals(0, client.getInt("control_type"));
		assertEquals(-1, client.getInt("spot_type"));
		assertEquals("11340000.000000", client.getJSONObject("gps_info").getString("lat"));

		// A later start reads the stored hosts and values back while the server is unreachable.
		server.setFailing(AdServerStub.MASTER, true);
		// Clearing the singletons makes the new AdController rebuild AdSettings from storage
		// rather than reuse the in-memory one.
		AdTestSupport.resetSdk();
		new AdController(activity, null, 0);
		assertEquals(server.url("/slot"), AdSettings.getInstance().getSlotHost());
		assertEquals(server.url("/stat"), AdSettings.getInstance().getStatHost());
		assertEquals("gd", AdSettings.getInstance().getProvince());
		assertEquals(30, AdSettings.getInstance().getRequestInterval());
	}

	/**
	 * Counts rows of the temporary stats table whose first column equals the plan id, compared as
	 * strings.
	 */
	private static int storedRows(AdDatabaseHelper db, int planId) {
		Cursor c = db.queryTmpRes();
		int n = 0;
		while (c.moveToNext())
			if (Integer.toString(planId).equals(c.getString(0)))
				n++;
		c.close();
		return n;
	}

	/**
	 * Collects uploaded stats for one plan and vtype; optInt gives 0 for a missing field, so
	 * records without these fields only match 0.
	 */
	private List<JSONObject> received(int planId, int vtype) {
		List<JSONObject> found = new java.util.ArrayList<JSONObject>();
		for (JSONObject stat : server.stats())
			if (stat.optInt("plan_id") == planId && stat.optInt("vtype") == vtype)
				found.add(stat);
		return found;
	}

	@Test
	public void statsReachTheServerAndAFailedUploadKeepsThem() throws Exception {
		AdDatabaseHelper db = AdDatabaseHelper.getInstance(activity);
		AdController banner = UMOBAdView.getAdLoader(findBanner(activity.getWindow().getDecorView()));
		// Two displays stored as AdShowRunnable stores them, then a click whose upload fails.
		server.setFailing(AdServerStub.STAT, true);
		// The two identical display records are uploaded later as one stat with vcount 2. Together
		// with the kept click, the table then holds two rows for plan 999.
		db.addTmpRecord(999, 99, 1, 0, -1, -1);
		db.addTmpRecord(999, 99, 1, 0, -1, -1);
		// Reports a click (vtype 0) for plan 999. Because STAT is failing, the upload fails and
		// the click is stored beside the displays.
		new AdRequestManager(banner).sendClickReport(activity, 999, 99, 0);
		assertTrue("click kept", await(() -> storedRows(db, 999) == 2, 10000));
		assertTrue(received(999, 0).isEmpty());

		// The next upload carries the kept ones with their counts and clears them.
		server.setFailing(AdServerStub.STAT, false);
		// Plan -1 and mat -1 with vtype 1: this report goes out together with the stored records,
		// as the checks below require.
		new AdRequestManager(banner).sendClickReport(activity, -1, -1, 1);
		// The rows disappear only after a successful upload, which is what the await waits for.
		assertTrue("stats cleared", await(() -> storedRows(db, 999) == 0, 10000));
		// vtype 1 carries the two merged display records (vcount 2); vtype 0 carries the single
		// kept click.
		assertEquals(2, received(999, 1).get(0).getInt("vcount"));
		assertEquals(1, received(999, 0).get(0).getInt("vcount"));
	}
}
