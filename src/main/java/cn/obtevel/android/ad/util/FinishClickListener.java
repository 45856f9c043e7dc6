/*
 * Dialog button handler that finishes the Activity it holds; showAlert attaches it, so confirming
 * closes that screen, and the context must be an Activity.
 */
package cn.obtevel.android.ad.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

final class FinishClickListener implements DialogInterface.OnClickListener {

    private final Context context;

    FinishClickListener(final Context context) {
        this.context = context;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        ((Activity) this.context).finish();
    }
}
