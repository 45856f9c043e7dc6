/*
 * Tests crash reporting with Robolectric. fireAlarm schedules a 5 s repeating broadcast to
 * AlarmReceiver carrying a pid and the game's details, fires it at once and idles the main looper.
 * For a pid that no process has, the alarm is removed and notification 1 carries a report that
 * NotificationActivity shows; for a live pid, the alarm stays and nothing is posted. The send
 * tests click NotificationActivity's buttons, then check a LogServer on port 8888 and the latest
 * toast.
 */
package cn.quarovo.log;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import cn.quarovo.ui.R;

import java.util.List;

import logserver.LogServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The alarm's crash check, the notification and the report screen. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

	private Application app;
	private AlarmManager alarms;
	private NotificationManager notes;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		notes = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Sets the alarm as KooUiActivity does and lets the alarm host fire it. */
	private void fireAlarm(int pid) {
		Intent intent = new Intent(app, AlarmReceiver.class);
		intent.putExtra("pid", pid);
		intent.putExtra("packagename", app.getPackageName());
		intent.putExtra("gamename", "zaiyiqi");
		intent.putExtra("svn", 1);
		// FLAG_UPDATE_CURRENT puts these extras on any matching PendingIntent, so the receiver
		// gets the pid passed last.
		PendingIntent pi = PendingIntent.getBroadcast(app, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		alarms.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 5000, 5000, pi);
		// The shadow fires the alarm at once instead of after 5000 ms; idling the main looper then
		// runs the receiver.
		shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private NotificationActivity open(String body) {
		Intent it = new Intent(app, NotificationActivity.class);
		it.putExtra("mailbody", body);
		it.putExtra("gamename", "zaiyiqi");
		return Robolectric.buildActivity(NotificationActivity.class, it).setup().get();
	}

	@Test
	public void goneProcessGetsReportNotification() {
		// 99999 stands for a pid with no running process in the shadow ActivityManager.
		fireAlarm(99999);
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
		Notification n = shadowOf(notes).getNotification(1);
		assertEquals("zaiyiqi错误日志", n.tickerText.toString());
		Intent it = shadowOf(n.contentIntent).getSavedIntent();
		String body = it.getStringExtra("mailbody");
		// svn=1 comes from the "svn" extra; 35 is the SDK level that this Robolectric run reports.
		assertTrue(body, body.startsWith("name=" + app.getPackageName() + ",svn=1,sdk=35,"));
		assertTrue(body, body.contains("Phone infomation"));
		assertTrue(body, body.contains("\nsdk_int:35\n---"));
		NotificationActivity act = Robolectric.buildActivity(NotificationActivity.class, it).setup().get();
		assertEquals(body, ((TextView) act.findViewById(R.id.LogText)).getText().toString());
	}

	@Test
	public void runningProcessPostsNothing() {
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		// The first running process in the shadow is the test's own, so the receiver finds the pid
		// alive.
		fireAlarm(am.getRunningAppProcesses().get(0).pid);
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		assertTrue(shadowOf(notes).getAllNotifications().isEmpty());
	}

	/** Runs the main looper while the post's own thread works, until the toast shows or 3 s pass. */
	private static String toastAfterPost() throws InterruptedException {
		// 60 rounds of 50 ms make the 3 s limit; a null result means no toast appeared.
		for (int i = 0; i < 60 && ShadowToast.getTextOfLatestToast() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void sendPostsReportToLogServer() throws Exception {
		// The log server is out of reach: no success is shown.
		NotificationActivity act = open("lost");
		act.findViewById(R.id.SendLog).performClick();
		assertNull(toastAfterPost());
		// The server holds port 8888 until finally stops it, which leaves the port free for other
		// runs.
		LogServer server = new LogServer(8888);
		try {
			act = open("name=x\n崩溃 log line\n");
			act.findViewById(R.id.SendLog).performClick();
			assertEquals("发送成功", toastAfterPost());
			assertEquals("[name=x\n崩溃 log line\n]", server.received().toString());
			assertTrue(act.isFinishing());
			act = open("other");
			act.findViewById(R.id.NoSendingLog).performClick();
			assertTrue(act.isFinishing());
			// Still one body, so NoSendingLog closes the screen without posting.
			assertEquals(1, server.received().size());
		} finally {
			server.stop();
		}
	}
}
