/*
 * Shows a non-cancelable dialog for the download named by the launching intent's session key. When
 * AdSession.sessions still holds that download, it offers Yes and No buttons whose listeners get
 * this activity; otherwise it says the download is over.
 */
package cn.obtevel.android.ad;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import cn.obtevel.android.download.AdSession;

/**
 * 下载通知打开的页面: 询问是否取消正在进行的下载.
 */
public class UMOBActivity extends Activity {

	public static final String EXTRA_SESSION_KEY = "sessionKey";

	private String sessionKey;

	/**
	 * Static accessor through which the dialog listeners can read the key of the download this
	 * page was opened for.
	 */
	static String getSessionKey(UMOBActivity activity) {
		return activity.sessionKey;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sessionKey = getIntent().getStringExtra(EXTRA_SESSION_KEY);
		// Hashtable.get(null) throws NullPointerException, so a missing extra skips the lookup and
		// leads to the finished message.
		AdSession session = sessionKey != null ? (AdSession) AdSession.sessions.get(sessionKey) : null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
		if (session != null) {
			builder.setTitle("取消下载").setMessage("是否取消当前下载?")
					.setPositiveButton("是", new ActivityClosePromptListener(this))
					.setNegativeButton("否", new DismissFinishListener(this));
		} else {
			builder.setTitle("提示").setMessage("下载已结束")
					.setPositiveButton("确定", new FinishActivityListener(this));
		}
		builder.show();
	}
}
