/*
 * Wraps an AdSession so download code can post empty messages to its handler, or report a failure:
 * log at debug level, cancel the session, then pass the error to AdSession.notifyError.
 */
package cn.obtevel.android.download;

import android.util.Log;

final class DownloadNotifier {

	private AdSession downloader;

	DownloadNotifier(AdSession downloader) {
		this.downloader = downloader;
	}

	public final void notifyHandler( int msgid ) {
		downloader.handler.sendEmptyMessage( msgid );
	}

	public final void reportError( String error ) {
		if ( Log.isLoggable( "UMOBSDK", Log.DEBUG ) )
			Log.i( "UMOBSDK", downloader.tag + "下载线程出错，错误原因：" + error );

		downloader.cancel();

		AdSession.notifyError( downloader, error );

		// the callback is looked up but not invoked
		if ( null != downloader.callback ) {
			DownloadCallback callback = downloader.callback;
		}
	}
}
