package cn.quarovo.android;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a text to a URL. run() does the whole request, so a caller that calls run() directly
 * has the answer read when it returns; start() does it on its own thread. isSent() tells whether
 * the server took it (a 2xx answer).
 */
public class HttpThread extends Thread {

	private Context mContext;
	private String mUrl;
	private String mPostContent = "";
	private volatile boolean mSent = false;

	public HttpThread(Context context, String url) {
		mContext = context;
		mUrl = url;
	}

	public void setPostContent(String content) {
		mPostContent = content;
	}

	public boolean isSent() {
		return mSent;
	}

	@Override
	public void run() {
		HttpURLConnection conn = null;
		try {
			byte[] body = mPostContent.getBytes("UTF-8");
			conn = (HttpURLConnection) new URL(mUrl).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			int code = conn.getResponseCode();
			mSent = code >= 200 && code < 300;
			InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			if (in != null) {
				byte[] buf = new byte[1024];
				while (in.read(buf) != -1) {
				}
				in.close();
			}
			Log.i("HttpThread", "post " + mUrl + " -> " + code);
		} catch (IOException e) {
			Log.i("HttpThread", "post " + mUrl + " failed: " + e);
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
