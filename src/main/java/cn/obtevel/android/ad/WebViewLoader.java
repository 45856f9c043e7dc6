/*
 * Holds the per-load state shared by the UI-thread client, the timeout thread and the
 * ResourceLoader, reached through static accessors that take the loader instance. loadPage needs
 * an Activity context, because it posts the LoadPageTask through runOnUiThread.
 */
package cn.obtevel.android.ad;

import android.app.Activity;
import android.content.Context;

import cn.obtevel.android.ad.util.AdUtils;

/**
 * Loads one URL into a WebView and reports a single result to the ResourceLoader. failed marks an
 * error or timeout, ready a finished page, and callbackDone that a result was already reported.
 */
final class WebViewLoader {

    private AdWebView webView = null;
    private Context context = null;
    private String url = null;
    private ResourceLoader loader = null;
    private boolean failed = false;
    private boolean ready = false;
    private boolean callbackDone = false;

    WebViewLoader(ResourceLoader loader, Context context) {
        failed = false;
        ready = false;
        callbackDone = false;

        this.loader = loader;
        this.context = context;
    }

    static boolean isFailed(WebViewLoader r) {
        return r.failed;
    }

    static void reportFailure(WebViewLoader r) {
        // callbackDone lets only the first report reach the ResourceLoader. For example, a timeout
        // reports failure, and a later onPageFinished then finds failed set, so its reportFailure
        // does nothing.
        if (!r.callbackDone) {
            r.callbackDone = true;
            AdUtils.logDebug(r, "callback error");
            r.loader.onWebViewFailed();
        }
    }

    static void reportSuccess(WebViewLoader r) {
        if (!r.callbackDone) {
            r.callbackDone = true;
            AdUtils.logDebug(r, "callback success");
            r.loader.onWebViewReady(r.webView);
        }
    }

    static boolean markFailed(WebViewLoader r) {
        // Always returns true, the value just assigned.
        return r.failed = true;
    }

    static boolean isReady(WebViewLoader r) {
        return r.ready;
    }

    static boolean markReady(WebViewLoader r) {
        return r.ready = true;
    }

    static AdWebView getWebView(WebViewLoader r) {
        return r.webView;
    }

    static Context getContext(WebViewLoader r) {
        return r.context;
    }

    protected final void loadPage(AdWebView webView,String url) {
        this.webView = webView;
        this.url = url;

        Activity activity = (Activity) context;
        activity.runOnUiThread(new LoadPageTask(this,webView,url));
    }
}
