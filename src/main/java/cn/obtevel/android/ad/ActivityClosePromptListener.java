/*
 * Dialog click handler that closes the ad activity. It looks up the activity's AdSession in the
 * shared AdSession.sessions map, using the activity's session key. If a session is found, it
 * cancels and releases it, then finishes the activity.
 */
package cn.obtevel.android.ad;

import android.content.DialogInterface;

import cn.obtevel.android.download.AdSession;

/**
 * 取消当前会话并关闭activity.
 */
final class ActivityClosePromptListener implements DialogInterface.OnClickListener {

    private UMOBActivity activity = null;

    ActivityClosePromptListener(final UMOBActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        final AdSession session = (AdSession) AdSession.sessions.get(UMOBActivity.getSessionKey(activity));
        // If no session is stored under that key, the activity still finishes.
        if (session != null) {
            session.cancel();
            session.release();
        }

        activity.finish();
    }
}
