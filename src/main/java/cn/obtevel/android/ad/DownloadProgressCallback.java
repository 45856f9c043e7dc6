/*
 * Download events for a ClickActionHandler host: when the download finishes, a click report with
 * type 2 is sent for the ad's plan and material ids, and a downloaded file is opened through a
 * VIEW intent with the package-archive MIME type.
 */
package cn.obtevel.android.ad;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import cn.obtevel.android.download.DownloadCallback;

import java.io.File;

final class DownloadProgressCallback implements DownloadCallback {
    private ClickActionHandler host;

    DownloadProgressCallback(ClickActionHandler host) {
        this.host = host;
    }

    @Override
    public final void onFinish() {
        // A new AdRequestManager is built for each report from the host's callback and slot
        // config.
        new AdRequestManager(host.callback, host.adData.getSlotConfig()).sendClickReport(host.context, host.adData.getPlanId(), host.adData.getMatId(), 2);
    }

    @Override
    public final void onDownloaded(String filePath) {
        Log.d("UMOBSDK", "下载已完成" + filePath);
        Uri uri = Uri.fromFile(new File(filePath));
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        host.context.startActivity(intent);
    }
}
