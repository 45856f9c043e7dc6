/*
 * Holds one network request's settings and results and offers three ways to send it. isSuccessful
 * calls doRequest on the calling thread, start runs this Runnable on a new thread, and execute
 * hands it to TaskExecutor's shared pool. Subclasses supply doRequest and run. responseCode stays
 * -1 and responseData null until a response is read.
 */
package cn.obtevel.android.ad.util;

import android.content.Context;

import cn.obtevel.android.ad.AdCallback;
import cn.obtevel.android.download.ProxyResolver;

import java.net.Proxy;
import java.net.URL;

/**
 * 网络请求基类: 保存请求参数与响应, 子类在doRequest中完成实际的发送.
 */
public abstract class BaseRequest implements Runnable {

    protected URL url = null;
    protected String urlString = null;
    protected Proxy proxy = null;
    protected int timeout;
    protected byte[] postData;
    protected String contentType = "application/json; charset=UTF-8";
    /**
     * -1 marks that no HTTP status has been received yet.
     */
    protected int responseCode = -1;
    protected boolean readResponse = true;
    protected byte[] responseData = null;
    protected AdCallback callback;

    protected BaseRequest(final AdCallback callback, final int timeout,
            final byte[] postData) {
        this.callback = callback;
        this.timeout = timeout;
        this.postData = postData;
    }

    /**
     * 发送请求并读取响应, 成功(2xx)时返回true
     */
    public abstract boolean doRequest();

    /**
     * 按当前接入点设置代理, 不发送请求
     */
    public final void prepare(final Context context) {
        // Must be called before sending for the resolved proxy to be in the field when doRequest
        // runs.
        this.proxy = ProxyResolver.resolveProxy(context);
    }

    /**
     * 在当前线程同步发送请求
     */
    public final boolean isSuccessful() {
        return doRequest();
    }

    /**
     * 在新线程中发送请求, 结果通过callback返回
     */
    public final void start() {
        // Each call creates a new thread, so calling start twice sends the request twice.
        new Thread(this).start();
    }

    /**
     * 交给共用线程池发送请求, 结果通过callback返回
     */
    public final void execute() {
        // The pool is shared, so this request may wait behind others before it runs.
        TaskExecutor.getInstance().execute(this);
    }

    public final byte[] getResponseBytes() {
        return this.responseData;
    }

    public final byte[] getResponseData() {
        return this.responseData;
    }

    public final int getResponseCode() {
        return this.responseCode;
    }

    public final URL getUrl() {
        return this.url;
    }

    public final String getUri() {
        return this.urlString;
    }
}
