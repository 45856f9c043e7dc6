/*
 * WebViewClient for the spot-ad page. It lets the WebView follow every link itself. Each time a
 * page finishes loading, it records one spot display and sends a batch upload once the count from
 * getTmpCount(1) reaches the spot threshold.
 */
package cn.obtevel.android.ad;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.obtevel.android.ad.util.AdUtils;

/**
 * 响应插屏广告页面加载情况.
 *
 * 计入一次展示，若达到展示上传阈值，进行上传.
 *
 */
final class SpotAdWebViewClient extends WebViewClient {
    private UMOBSpotAdActivity activity = null;

    SpotAdWebViewClient(final UMOBSpotAdActivity activity) {
        super();

        this.activity = activity;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(final WebView view, String url) {
        // Returning false keeps every navigation inside this WebView rather than handing the URL
        // to another app.
        return false;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        // Runs on each page finish, so every completed navigation records one display. The
        // threshold is spotThreshold, not showThreshold; with the default 1, each finish triggers an
        // upload.
        AdDatabaseHelper databaseHelper = AdDatabaseHelper.getInstance(this.activity);
        // The ids come from the static adResponse, so they describe whichever ad
        // UMOBSpotAdActivity currently holds.
        databaseHelper.addTmpRecord(UMOBSpotAdActivity.adResponse.getPlanId(),
                UMOBSpotAdActivity.adResponse.getMatId(),
                1,
                1,
                this.activity.spotType,
                UMOBSpotAdActivity.adController.getAdType());

        // 展示成功次数到达阈值，触发批量上传
        if (databaseHelper.getTmpCount(1) >=
                AdSettings.getInstance().getSpotThreshold()) {
            AdUtils.logDebug(this, "展示次数到达上传阈值..");
            SpotAdRecord record =
                    new SpotAdRecord(this.activity.spotType, UMOBSpotAdActivity.adController.getAdType());
            AdRequestManager reportManager = new AdRequestManager(UMOBSpotAdActivity.adController, record);
            // Uses -1 for both ids and 1 as the last argument, as the banner display upload in
            // AdShowRunnable does.
            reportManager.sendClickReport(this.activity, -1, -1, 1);
        }
    }
}
