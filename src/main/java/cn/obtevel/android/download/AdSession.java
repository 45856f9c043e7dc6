/*
 * Runs one APK download per URL. download registers the session in the static sessions table,
 * shows an ongoing progress notification and starts a DownloadThread. onFileReady, run on the
 * download thread, either resumes the .temp file over HTTP or reports completion at once. Progress
 * and completion reach the main thread as MSG_PROGRESS and MSG_COMPLETE through a main-looper
 * Handler. onMessage then refreshes the notification, or on completion removes the session, clears
 * the notification and calls the callback with savePath.
 */
package cn.obtevel.android.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import cn.obtevel.android.ad.UMOBActivity;
import cn.obtevel.android.ad.util.AdUtils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;

/**
 * 一次APK下载会话: DownloadThread 选定保存路径后, 从 ".temp" 文件的长度处续传,
 * 在通知栏显示进度, 完成后去掉 ".temp" 并回调.
 */
public final class AdSession {

	/** 正在进行的会话, key 为下载地址 (UMOBActivity.getSessionKey) */
	public static Map sessions = new Hashtable();

	/**
	 * Handler message codes; onMessage acts only on these two values.
	 */
	static final int MSG_PROGRESS = 1;
	static final int MSG_COMPLETE = 2;

	/**
	 * tag is the app name used as the notification title; savePath is what the callback receives
	 * on completion.
	 */
	String tag;
	String savePath;
	DownloadCallback callback;
	Handler handler;

	private final String url;
	private final Context context;
	/**
	 * Derived from url.hashCode(), so two URLs with equal hashes share one notification slot.
	 */
	private final int notifyId;
	/**
	 * Set by cancel on any thread and read by the transfer loop before each read.
	 */
	private final FlagHolder stopFlag = new FlagHolder();
	/**
	 * Last reported whole percent; volatile because the download thread writes it and the main
	 * thread reads it in showProgress.
	 */
	private volatile int progress = 0;
	/**
	 * Kept in a field so release can close the file from another thread.
	 */
	private volatile RandomAccessFile output;

	private AdSession(Context context, String url, String appName, DownloadCallback callback) {
		// Falls back to the given context when getApplicationContext returns null.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.url = url;
		this.tag = appName;
		this.callback = callback;
		this.notifyId = url.hashCode();
		// Bound to the main looper, so onMessage always runs on the main thread, whichever thread
		// sends the message.
		this.handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				onMessage(msg.what);
			}
		};
	}

	/**
	 * 开始下载; 同一地址已有会话时不再开始第二个.
	 */
	public static void download(String url, String fileName, String appName, Context context, DownloadCallback callback) {
		// A second call for a URL already in the table returns silently, and its callback is never
		// called.
		if (sessions.containsKey(url)) {
			return;
		}
		AdSession session = new AdSession(context, url, appName, callback);
		// Registered before the thread starts, so a repeat call that arrives during startup is
		// already refused.
		sessions.put(url, session);
		session.showProgress();
		new DownloadThread(context, fileName, url, new ErrorReporter(session)).start();
	}

	/** 已完整下载的文件路径, 没有时为 null */
	public static String findDownloadedFile(Context context, String url, String fileName) {
		// Builds a DownloadThread only to ask for its path, without starting it.
		return new DownloadThread(context, fileName, url, null).getFilePath();
	}

	/** 已下载文件的安装 intent, 未下载时为 null */
	public static Intent buildInstallIntent(Context context, String url, String fileName) {
		String path = findDownloadedFile(context, url, fileName);
		if (path == null) {
			return null;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The APK MIME type routes the file to the package installer; FLAG_ACTIVITY_NEW_TASK
		// allows launching it from a non-activity context.
		intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	/** 停止传输并清除通知 */
	public final void cancel() {
		// The flag stops transfer after the current read; cancel leaves the session in the table,
		// and release removes it.
		stopFlag.enabled = true;
		notificationManager().cancel(notifyId);
	}

	/** 移出会话表并关闭保存文件; 网络流由下载线程在读到下一块时关闭, 不在此阻塞 */
	public final void release() {
		sessions.remove(url);
		// output is null until transfer opens the file; closeQuietly ignores null.
		closeQuietly(output);
	}

	/** 显示下载失败并移除会话 (不回调 callback) */
	static void notifyError(final AdSession session, final String error) {
		// The session leaves the table at once, so the same URL can be downloaded again, and stale
		// progress messages no longer repost the notification; the notification itself is cleared
		// later on the main thread.
		sessions.remove(session.url);
		session.handler.post(new Runnable() {
			@Override
			public void run() {
				session.notificationManager().cancel(session.notifyId);
				Toast.makeText(session.context, "下载失败：" + error, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * 在下载线程中调用: 以 ".temp" 结尾的路径从 offset 处续传, 否则文件已完整.
	 */
	static void onFileReady(AdSession session, String savePath, long offset) {
		// The .temp suffix is what separates a partial file from a finished one.
		if (savePath.endsWith(".temp")) {
			session.transfer(savePath, offset);
		} else {
			session.handler.sendEmptyMessage(MSG_COMPLETE);
		}
	}

	private void transfer(String tempPath, long offset) {
		DownloadNotifier notifier = new DownloadNotifier(this);
		HttpURLConnection conn = null;
		InputStream in = null;
		RandomAccessFile out = null;
		try {
			Proxy proxy = ProxyResolver.resolveProxy(context);
			URL u = new URL(url);
			// A null proxy means a direct connection.
			conn = (HttpURLConnection) (proxy != null ? u.openConnection(proxy) : u.openConnection());
			conn.setInstanceFollowRedirects(true);
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			if (offset > 0) {
				// Asks for the rest of the file, e.g. "bytes=1000-" after 1000 saved bytes.
				conn.setRequestProperty("Range", "bytes=" + offset + "-");
			}
			int code = conn.getResponseCode();
			// 200 and 206 are the only accepted statuses; any other status is reported and the
			// temp file is left untouched.
			if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
				notifier.reportError("服务器返回" + code);
				return;
			}
			// 服务器不支持Range时从头下载
			long start = code == HttpURLConnection.HTTP_PARTIAL ? offset : 0;
			// getContentLength is -1 when unknown, which makes total -1 and keeps progress at 0;
			// with offset 1000 and a 206 carrying 4000 bytes, total is 5000.
			long length = conn.getContentLength();
			long total = length >= 0 ? start + length : -1;
			AdUtils.logVerbose(AdSession.class.getSimpleName(), tag + " 从" + start + "处下载, 共" + total);
			in = conn.getInputStream();
			// Published in output before any write so release can close it.
			output = out = new RandomAccessFile(tempPath, "rw");
			// Truncates to the resume point: on a 200 answer start is 0 and old partial data is
			// discarded, and on a 206 any bytes past offset are cut off.
			out.setLength(start);
			out.seek(start);
			byte[] buf = new byte[8192];
			long done = start;
			int n;
			// The stop flag is checked before each read, so a cancel takes effect after at most
			// one more 8 KB block.
			while (!stopFlag.enabled && (n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				done += n;
				// With total 5000 and done 2000, p is 40; the notifier is called only when the
				// whole percent changes.
				int p = total > 0 ? (int) (done * 100 / total) : 0;
				if (p != progress) {
					progress = p;
					notifier.notifyHandler(MSG_PROGRESS);
				}
			}
			// Closed before the rename so the whole file is on disk under the final name.
			out.close();
			// A canceled download keeps its .temp file and reports nothing.
			if (stopFlag.enabled) {
				return;
			}
			// Strips the suffix, e.g. "app.apk.temp" becomes "app.apk".
			String finalPath = tempPath.substring(0, tempPath.length() - ".temp".length());
			if (!new File(tempPath).renameTo(new File(finalPath))) {
				notifier.reportError("无法保存文件");
				return;
			}
			// Set before MSG_COMPLETE is sent so the main thread reads the final path.
			this.savePath = finalPath;
			notifier.notifyHandler(MSG_COMPLETE);
		} catch (IOException e) {
			AdUtils.logException(e);
			// An IOException after cancel, such as one caused by release closing the file, is not
			// reported as an error.
			if (!stopFlag.enabled) {
				notifier.reportError("下载中断");
			}
		} finally {
			// out may already be closed; closing it again here is harmless, and closeQuietly
			// swallows any IOException.
			closeQuietly(in);
			closeQuietly(out);
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static void closeQuietly(Closeable c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (IOException e) {
		}
	}

	/** 主线程: 更新进度, 完成时发下载报告并交出文件路径 */
	private void onMessage(int what) {
		if (what == MSG_PROGRESS) {
			// Only the session registered under its URL updates the notification, so a late
			// progress message after release or an error does not bring back the cleared
			// notification.
			if (sessions.get(url) == this) {
				showProgress();
			}
		} else if (what == MSG_COMPLETE) {
			sessions.remove(url);
			notificationManager().cancel(notifyId);
			if (callback != null) {
				// onFinish runs before onDownloaded receives savePath.
				callback.onFinish();
				callback.onDownloaded(savePath);
			}
		}
	}

	private NotificationManager notificationManager() {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private void showProgress() {
		NotificationManager nm = notificationManager();
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// From API 26 a channel is required; creating an existing channel again keeps it.
			nm.createNotificationChannel(new NotificationChannel("umob_download", "下载", NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(context, "umob_download");
		} else {
			builder = new Notification.Builder(context);
		}
		Intent intent = new Intent(context, UMOBActivity.class);
		intent.putExtra(UMOBActivity.EXTRA_SESSION_KEY, url);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		int icon = context.getApplicationInfo().icon;
		// Uses the app's icon, or the system download icon when the app has none; notifyId doubles
		// as the PendingIntent request code so each URL keeps its own extras, and setOngoing keeps
		// the notification from being swiped away.
		builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_sys_download)
				.setContentTitle(tag)
				.setContentText("正在下载 " + progress + "%")
				.setProgress(100, progress, false)
				.setOngoing(true)
				.setContentIntent(PendingIntent.getActivity(context, notifyId, intent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		// Posting under the same id replaces the previous progress notification instead of adding
		// another.
		nm.notify(notifyId, builder.build());
	}
}
