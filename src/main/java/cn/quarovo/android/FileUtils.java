package cn.quarovo.android;

import android.content.Context;

/**
 * File helpers of the game; init keeps the application context whose folders the game uses.
 */
public class FileUtils {

	private static Context sContext;

	public static void init(Context context) {
		sContext = context.getApplicationContext();
	}
}
