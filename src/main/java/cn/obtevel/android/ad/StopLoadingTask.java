/*
 * Stops the loader's WebView on the UI thread after the timeout watcher has marked the load
 * failed.
 */
package cn.obtevel.android.ad;

final class StopLoadingTask implements Runnable {

    private TimeoutWatcher watcher;

    StopLoadingTask(TimeoutWatcher timeouter)
    {
        watcher = timeouter;
    }

    @Override
    public final void run()
    {
        WebViewLoader.getWebView(watcher.owner).stopLoading();
    }
}
