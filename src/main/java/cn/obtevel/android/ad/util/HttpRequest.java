/*
 * Runs one HTTP exchange and stores the outcome in the inherited fields. The constructor parses
 * the address. doRequest, called directly or through run on a worker thread, opens a connection
 * and sends postData as a POST body, or does a plain GET when postData is null. It then reads the
 * status and, for 2xx answers, collects the body into responseData. If a callback is set, it is
 * notified on success, on failure and when the URL could not be parsed. The connection field is
 * replaced on each call and released afterwards.
 */
package cn.obtevel.android.ad.util;

import android.util.Log;

import cn.obtevel.android.ad.AdCallback;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class HttpRequest extends BaseRequest {

    private HttpURLConnection connection = null;

    public HttpRequest(final String url, final AdCallback callback,
            final int timeout, final byte[] postData) {
        // The timeout is later applied as both the connect and the read limit in milliseconds; the
        // default of 20000 from AdUtils means 20 seconds each.
        super(callback, timeout, postData);
        AdUtils.logDebug(this, "新建网络请求,url:" + url);
        // 解析请求地址
        try {
            // If the url is malformed, url stays null, and doRequest then returns false after
            // handing the failed request to the callback.
            this.url = new URL(url);
            // urlString keeps the text as given, while url may later be replaced by the address
            // actually reached.
            this.urlString = url;
        } catch (final Exception e) {
            this.url = null;
            e.printStackTrace();
        }
        this.connection = null;
    }

    /**
     * 关闭URL联接器
     */
    private void closeConnection() {
        AdUtils.logDebug(this, "Close URL Connector");
        // The null check lets this run before any connection exists, or again after one was
        // already closed.
        if (this.connection != null) {
            this.connection.disconnect();
            this.connection = null;
        }
    }

    @Override
    public final boolean doRequest() {
        AdUtils.logDebug(this, "Initialize URL Connector");
        boolean ret = false;
        if (this.url != null) {
            try {
                // setFollowRedirects is a static switch, so it affects every HttpURLConnection
                // opened afterwards in the process, not only this one.
                HttpURLConnection.setFollowRedirects(true);
                // Drops a connection left over from an earlier call on this instance before a new
                // one is opened.
                closeConnection();
                if (this.proxy != null) {
                    this.connection = (HttpURLConnection) this.url
                            .openConnection(this.proxy);
                } else {
                    this.connection = (HttpURLConnection) this.url
                            .openConnection();
                }

                if (this.connection != null) {
                    this.connection.setConnectTimeout(this.timeout);
                    this.connection.setReadTimeout(this.timeout);
                    // Any non-null body, even an empty array, switches to POST; a 12-byte body
                    // sends Content-Length 12.
                    if (this.postData != null) {
                        this.connection.setRequestMethod("POST");
                        this.connection.setDoOutput(true);
                        this.connection.setRequestProperty("Content-Type",
                                this.contentType);
                        this.connection.setRequestProperty("Content-Length",
                                Integer.toString(this.postData.length));
                        final OutputStream output = this.connection
                                .getOutputStream();
                        if (output != null) {
                            output.write(this.postData);
                            output.close();
                        }
                    } else {
                        // connect to the server
                        this.connection.connect();
                    }
                }
                // 读取服务器状态
                this.responseCode = this.connection.getResponseCode();
                AdUtils.logVerbose(this, "resp code=" + this.responseCode);

                // Only 2xx counts as success; 204 succeeds with an empty body, while 404 leaves
                // ret false.
                if (this.responseCode >= 200 && this.responseCode < 300) {
                    this.connection.getContentType();
                    this.connection.getContentEncoding();

                    // Records the final address, which differs from the requested one when a
                    // redirect was followed.
                    this.url = this.connection.getURL();

                    // 读取响应内容
                    if (this.readResponse) {
                        final BufferedInputStream in = new BufferedInputStream(
                                this.connection.getInputStream(), 4096);

                        final byte[] buffer = new byte[4096];
                        final ByteArrayOutputStream webContent = new ByteArrayOutputStream(
                                4096);
                        int l;
                        // Copies the stream in chunks of at most 4096 bytes until read returns -1;
                        // a 10000-byte body could arrive as 4096, 4096 and 1808.
                        while (true) {
                            l = in.read(buffer);
                            if (l == -1) {
                                break;
                            }
                            webContent.write(buffer, 0, l);
                        } // end while(true)
                        this.responseData = webContent.toByteArray();
                    }
                    ret = true;
                }
            } catch (final Exception e) {
                // Timeouts and I/O errors are logged and reported as a failed request rather than
                // thrown.
                Log.e("UMOBSDK", "Error happened in connection.");
                e.printStackTrace();
                ret = false;
            }
            // Clearing the field keeps a body from an earlier call from reaching the callback on
            // failure.
            if (!ret) {
                this.responseData = null;
            }
            // The callback runs on the thread that called doRequest, before the connection is
            // closed.
            if (this.callback != null) {
                this.callback.onResult(this);
            }
            closeConnection();
        } else if (this.callback != null) {
            this.callback.onResult(this);
        }
        return ret;
    }

    @Override
    public final void run() {
        // run lets the request be handed to an executor such as TaskExecutor; the boolean result
        // is dropped there, so the outcome is seen only through the callback.
        try {
            doRequest();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }
}
