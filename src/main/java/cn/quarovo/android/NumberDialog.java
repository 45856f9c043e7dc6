package cn.quarovo.android;

import android.app.Activity;

/**
 * Number input of the game. onDrawFrame runs once a frame on the GL thread (from handleAllEvents);
 * no number is asked for in this tree, so there is nothing to hand to the engine there.
 */
public class NumberDialog {

	private Activity mActivity;

	public NumberDialog(Activity activity) {
		mActivity = activity;
	}

	public void onDrawFrame() {
	}
}
