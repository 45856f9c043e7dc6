/*
 * A background thread that checks the loader's ready flag once a second, up to ten times. On
 * timeout it marks the load failed, reports the failure, and stops the WebView on the UI thread.
 */
package cn.obtevel.android.ad;

import android.app.Activity;

final class TimeoutWatcher extends Thread {

    private static final int WEBVIEW_LOAD_TIMEOUT_SECONDS = 10;

    WebViewLoader owner;

    private int count;

    TimeoutWatcher(WebViewLoader r)
    {
        count = 0;
        owner = r;
    }

    @Override
    public final void run()
    {
        while (count < WEBVIEW_LOAD_TIMEOUT_SECONDS && !WebViewLoader.isReady(owner))
        {
            try
            {
                // An interrupt skips the increment, so the wait can run past ten seconds but never
                // ends early.
                Thread.sleep(1000L);
                count++;
            }
            catch(InterruptedException e)
            {
                e.printStackTrace();
            }
        }
        // count reaches 10 only on timeout. An earlier error has set failed, so this branch is
        // skipped.
        if(count == WEBVIEW_LOAD_TIMEOUT_SECONDS && !WebViewLoader.isReady(owner) && !WebViewLoader.isFailed(owner))
        {
            WebViewLoader.markFailed(owner);
            WebViewLoader.reportFailure(owner);

            // The context must be an Activity, or this cast throws on the watcher thread.
            Activity activity = (Activity)WebViewLoader.getContext(owner);
            activity.runOnUiThread(new StopLoadingTask(this));
        }
    }
}
