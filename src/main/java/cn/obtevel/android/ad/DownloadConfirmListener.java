/*
 * Dialog click handler that shows a short toast saying the download has started, using the host's
 * context, then starts downloading its url; which button was pressed is ignored.
 */
package cn.obtevel.android.ad;

import android.content.DialogInterface;
import android.widget.Toast;

final class DownloadConfirmListener implements DialogInterface.OnClickListener {
    private ClickActionHandler host;
    private final String url;

    DownloadConfirmListener(ClickActionHandler host, String url) {
        this.host = host;
        this.url = url;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Toast.makeText(ClickActionHandler.getContext(host), "开始下载", Toast.LENGTH_SHORT).show();
        ClickActionHandler.startDownload(host, url);
    }
}
