package adserver;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import cn.obtevel.android.ad.UMOBAdView;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Test helpers for the ad SDK: forgets the SDK's process-wide singletons (they survive between
 * tests in one sandbox) and waits for its background threads while running the main looper.
 */
public final class AdTestSupport {

	private AdTestSupport() {
	}

	/** Call before launching: the next getInstance/init builds them anew for this test's app. */
	public static void resetSdk() throws Exception {
		String p = "cn.obtevel.android.ad.";
		clear(p + "AdSettings", "instance");
		clear(p + "AdDatabaseHelper", "instance");
		clear(p + "AdCache", "instance");
		clear(p + "DeviceInfo", "instance");
		clear(p + "UMOBSpotAdManager", "adController");
		clear(p + "UMOBSpotAdActivity", "adController");
		clear(p + "UMOBSpotAdActivity", "adResponse");
	}

	private static void clear(String cls, String field) throws Exception {
		Field f = Class.forName(cls).getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}

	/** The game's banner view in the given view tree, or null. */
	public static UMOBAdView findBanner(View v) {
		if (v instanceof UMOBAdView)
			return (UMOBAdView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			UMOBAdView found = findBanner(((ViewGroup) v).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	/** Runs the main looper until the condition holds; false after the timeout. */
	public static boolean await(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
			if (condition.getAsBoolean())
				return true;
			Thread.sleep(50);
		}
		return condition.getAsBoolean();
	}
}
