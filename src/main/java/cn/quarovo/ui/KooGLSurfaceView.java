package cn.quarovo.ui;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game's GL view. It is its own renderer, and the renderer drives the activity: surface
 * created -> surfaceCreated, surface changed -> NativeOnSurfaceChanged + surfaceChanged, and each
 * frame handleAllEvents + NativeOnDrawFrame.
 */
public class KooGLSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer {

	private KooUiActivity mActivity;

	public KooGLSurfaceView(KooUiActivity activity) {
		super(activity);
		mActivity = activity;
		setRenderer(this);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		mActivity.surfaceCreated();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		mActivity.NativeOnSurfaceChanged(width, height);
		mActivity.surfaceChanged();
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		mActivity.handleAllEvents();
		mActivity.NativeOnDrawFrame();
	}
}
