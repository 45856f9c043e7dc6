package cn.quarovo.ui;

import android.media.MediaPlayer;
import android.widget.VideoView;

/**
 * The game's video view. It is its own completion and error listener: either one stops the video
 * through the activity, which then shows the GL view again.
 */
public class KooMediaPlayerView extends VideoView implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	private KooUiActivity mActivity;

	public KooMediaPlayerView(KooUiActivity activity) {
		super(activity);
		mActivity = activity;
	}

	public void stop() {
		stopPlayback();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		mActivity.stopVideo();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		mActivity.stopVideo();
		return true;
	}
}
