/*
 * Tests AdSession's APK downloads against a local JDK HttpServer serving a 300 KiB byte pattern.
 * The handler answers an open-ended Range header with 206 and the bytes from that offset, and
 * records the header. It writes the body in two parts, optionally stalling between them until
 * release is counted down. The tests cover resuming from a .temp file, cancelling through the
 * notification's UMOBActivity prompt during a stall, and a refused connection. tearDown releases
 * any stalled handler, stops the server and clears AdSession's static sessions map so one test's
 * session does not reach the next.
 */
package cn.obtevel.android.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import cn.obtevel.android.ad.UMOBActivity;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** APK download sessions: resume from a .temp file, cancel from UMOBActivity, unreachable URL. */
@RunWith(RobolectricTestRunner.class)
public class AdSessionTest {
	/**
	 * 300 * 1024 = 307200 bytes. setUp fills them with (byte)(i * 31), so a resumed file joined at
	 * the wrong offset fails the byte comparison.
	 */
	private static final byte[] APK = new byte[300 * 1024];
	private HttpServer server;
	private final AtomicReference<String> range = new AtomicReference<>();
	private final CountDownLatch release = new CountDownLatch(1);
	private volatile boolean stall;
	private Activity activity;
	private File dir;

	@Before
	public void setUp() throws Exception {
		for (int i = 0; i < APK.length; i++) APK[i] = (byte) (i * 31);
		// Port 0 binds any free port; url() reads the chosen port back.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/game.apk", ex -> {
			String r = ex.getRequestHeaders().getFirst("Range");
			int from = 0;
			if (r != null) {
				range.set(r);
				// Parses N from "bytes=N-": substring(6) skips "bytes=" and the trailing '-' is
				// dropped, so "bytes=1000-" gives 1000.
				from = Integer.parseInt(r.substring(6, r.length() - 1));
				ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (APK.length - 1) + "/" + APK.length);
			}
			// Remaining length, e.g. 307200 - 1000 = 306200 when resuming at 1000.
			ex.getResponseHeaders().add("Content-Length", String.valueOf(APK.length - from));
			if (ex.getRequestMethod().equals("HEAD")) {
				// A length of -1 tells HttpServer there is no body, which HEAD needs.
				ex.sendResponseHeaders(200, -1);
				return;
			}
			ex.sendResponseHeaders(r != null ? 206 : 200, APK.length - from);
			try (OutputStream out = ex.getResponseBody()) {
				// The first 100 KiB are written and flushed, so the client's temp file can reach
				// 100 * 1024 bytes while the handler stalls.
				out.write(APK, from, 100 * 1024);
				out.flush();
				// While stall is set, the handler waits up to 10 s for release before writing the
				// rest.
				if (stall) release.await(10, TimeUnit.SECONDS);
				out.write(APK, from + 100 * 1024, APK.length - from - 100 * 1024);
			} catch (Exception e) {
				// the client went away
			}
		});
		server.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10000, 10000, 10000);
		dir = new File(Environment.getExternalStorageDirectory(), "UMOBAppDownloads");
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		// Counting down first unblocks a stalled handler, so server.stop(0) is not left behind a
		// waiting exchange.
		release.countDown();
		server.stop(0);
		AdSession.sessions.clear();
	}

	private String url() {
		return "http://localhost:" + server.getAddress().getPort() + "/game.apk";
	}

	/**
	 * Up to 100 rounds of idling the main looper and sleeping 100 ms, about 10 s in all. The test
	 * fails if done still does not hold.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Captures the DownloadCallback results. The fields are volatile so the test thread's polling
	 * sees values written on the callback's thread.
	 */
	private static class Result implements DownloadCallback {
		volatile boolean finished;
		volatile String path;
		public void onDownloaded(String filePath) { path = filePath; }
		public void onFinish() { finished = true; }
	}

	@Test
	public void resumesFromTempFileLength() throws Exception {
		dir.mkdirs();
		// A 1000-byte .temp file holding the first bytes. The download must ask for "bytes=1000-",
		// append the rest and end as game.apk.
		try (FileOutputStream out = new FileOutputStream(new File(dir, "game.apk.temp"))) {
			out.write(APK, 0, 1000);
		}
		Result result = new Result();
		AdSession.download(url(), "game", "Game", activity, result);
		waitFor(() -> result.path != null);

		assertEquals("bytes=1000-", range.get());
		assertTrue(result.finished);
		File apk = new File(dir, "game.apk");
		assertEquals(apk.getPath(), result.path);
		assertTrue(Arrays.equals(APK, Files.readAllBytes(apk.toPath())));
		// The finished game.apk must be found again by URL and name, and must get an install
		// intent with the package-archive type.
		assertEquals(apk.getPath(), AdSession.findDownloadedFile(activity, url(), "game"));
		Intent install = AdSession.buildInstallIntent(activity, url(), "game");
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void notificationOpensUmobActivityWhoseYesCancels() throws Exception {
		// The handler stops after 100 KiB, so the session is still running when its notification
		// is opened.
		stall = true;
		Result result = new Result();
		AdSession.download(url(), "game", "Game", activity, result);
		File temp = new File(dir, "game.apk.temp");
		waitFor(() -> temp.length() >= 100 * 1024);
		shadowOf(Looper.getMainLooper()).idle();

		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).size());
		// The notification's content intent opens UMOBActivity, and the positive button of its
		// dialog cancels the session.
		Intent open = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
		UMOBActivity prompt = Robolectric.buildActivity(UMOBActivity.class, open).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Releasing the handler and waiting lets the transfer and the cancellation finish before
		// the checks.
		release.countDown();
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();

		// Cancelling removes the session and its notification and never calls onDownloaded. It
		// keeps the .temp file and leaves no finished file to find.
		assertTrue(prompt.isFinishing());
		assertNull(AdSession.sessions.get(url()));
		assertEquals(0, shadowOf(nm).size());
		assertNull(result.path);
		assertTrue(temp.exists());
		assertNull(AdSession.findDownloadedFile(activity, url(), "game"));
	}

	@Test
	public void unreachableUrlShowsError() throws Exception {
		Result result = new Result();
		// Nothing is expected to listen on localhost port 1. The failed connection must show the
		// error toast and leave no entry in sessions.
		AdSession.download("http://localhost:1/game.apk", "game", "Game", activity, result);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("下载失败：无法连接到下载地址", ShadowToast.getTextOfLatestToast());
		assertNull(AdSession.sessions.get("http://localhost:1/game.apk"));
		assertNull(result.path);
	}
}
