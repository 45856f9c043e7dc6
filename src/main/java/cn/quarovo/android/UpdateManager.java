package cn.quarovo.android;

import android.app.Activity;

/**
 * Update check of the game, created with the activity at launch.
 */
public class UpdateManager {

	private Activity mActivity;

	public UpdateManager(Activity activity) {
		mActivity = activity;
	}
}
