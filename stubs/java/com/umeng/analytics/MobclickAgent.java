// Stand-in for the analytics agent com.umeng.analytics.MobclickAgent. The served jars
// (com.umeng.umsdk:analytics 8.0.0 with common 1.5.4) do not run together: MobclickAgent needs
// com.umeng.commonsdk.framework.* classes that common 1.5.4 lacks. Only the members the game
// calls; the session start/end is not sent anywhere.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
