/*
 * Click handler for a download button: it tells the host's callback to notify the ad view and
 * close the ad, then starts downloading its url through ClickActionHandler.
 */
package cn.obtevel.android.ad;

import android.view.View;

final class DownloadButtonListener implements View.OnClickListener {
    private ClickActionHandler host;
    private final String url;

    DownloadButtonListener(ClickActionHandler host, String url) {
        this.host = host;
        this.url = url;
    }

    @Override
    public final void onClick(View v) {
        ClickActionHandler.getCallback(host).notifyAdView();
        ClickActionHandler.getCallback(host).closeAd();
        ClickActionHandler.startDownload(host, url);
    }
}
