/*
 * Runs on the UI thread to start one page load: it installs the callback client, starts the
 * timeout watcher, then loads the URL.
 */
package cn.obtevel.android.ad;

final class LoadPageTask implements Runnable {

    WebViewLoader owner;

    private final AdWebView webView;
    private final String url;

    LoadPageTask(WebViewLoader r,AdWebView webView,String url) {
        owner = r;
        this.webView = webView;
        this.url = url;
    }

    @Override
    public final void run()
    {
        webView.setWebViewClient(new LoadPageClient(this));

        // The watcher starts before loadUrl, so even a load that never calls back is timed.
        TimeoutWatcher timer = new TimeoutWatcher(owner);
        timer.start();
        webView.loadUrl(url);
    }
}
