package cn.quarovo.android;

import cn.quarovo.ui.KooUiActivity;

/**
 * Video side of the game engine: handed to the engine at surface creation, it keeps the activity
 * whose video calls (setVideoPath, playVideo, ...) the engine makes.
 */
public class VideoEngine {

	private KooUiActivity mActivity;

	public VideoEngine(KooUiActivity activity) {
		mActivity = activity;
	}
}
