/*
 * Turns the WebView page callbacks for one LoadPageTask into flag changes and one reported result
 * on its WebViewLoader. A page error marks failure and reports it. A finished page reports failure
 * if an error or timeout already marked one, and otherwise marks ready and reports success.
 */
package cn.obtevel.android.ad;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.obtevel.android.ad.util.AdUtils;

final class LoadPageClient extends WebViewClient {

    private LoadPageTask task;

    LoadPageClient(LoadPageTask runner) {
        task = runner;
    }

    //页面加载完成时回调
    @Override
    public final void onPageFinished(WebView view, String url)
    {
        super.onPageFinished(view, url);
        // WebView can still call this after an error, but reportFailure then does nothing because
        // the result has already been sent.
        if (WebViewLoader.isFailed(task.owner))
        {
            WebViewLoader.reportFailure(task.owner);
        } else {
            WebViewLoader.markReady(task.owner);
            WebViewLoader.reportSuccess(task.owner);
        }
    }

    //页面开始加载时回调
    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        AdUtils.logDebug(task.owner, "onPageStarted");
    }

    @Override
    public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        super.onReceivedError(webView, errorCode, description, failingUrl);
        WebViewLoader.markFailed(task.owner);

        WebViewLoader.reportFailure(task.owner);
    }
}
