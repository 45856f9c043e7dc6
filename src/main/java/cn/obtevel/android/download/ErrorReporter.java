/*
 * Reports a failure to reach the download address. It logs an error with the session's tag, then
 * calls AdSession.notifyError with a fixed message.
 */
package cn.obtevel.android.download;

import android.util.Log;

final class ErrorReporter {

    final AdSession downloader;

    ErrorReporter( AdSession downloader ) {
        this.downloader = downloader;
    }

    public final void reportConnectError( String msg ) {
        Log.e( "UMOBSDK", downloader.tag + "无法连接到下载地址" );
        // the callback is looked up but not invoked
        if( null != downloader.callback ) {
            DownloadCallback callback = downloader.callback;
            new StringBuilder().append( downloader.tag ).append( msg );
        }
        AdSession.notifyError( downloader, "无法连接到下载地址" );
    }
}
