/*
 * Dialog click handler that finishes the given UMOBActivity whichever button was pressed; it does
 * not touch any ad session.
 */
package cn.obtevel.android.ad;

import android.content.DialogInterface;

/**
 * 关闭当前activity的dialog回调.
 */
final class DismissFinishListener implements DialogInterface.OnClickListener {

    private UMOBActivity activity = null;

    DismissFinishListener(final UMOBActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        activity.finish();
    }
}
