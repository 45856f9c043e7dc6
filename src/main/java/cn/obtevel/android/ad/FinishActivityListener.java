/*
 * Dialog click handler that finishes the given UMOBActivity for any button, with none of the
 * session cleanup done by ActivityClosePromptListener.
 */
package cn.obtevel.android.ad;

import android.content.DialogInterface;

/**
 * 广告activity关闭监听类.
 */
final class FinishActivityListener implements DialogInterface.OnClickListener {

    private UMOBActivity activity = null;

    FinishActivityListener(final UMOBActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        activity.finish();
    }
}
