/*
 * Gathers what an ad response needs before it is shown: image bytes from a database cache or from
 * HTTP downloads, an optional watermark, and a loaded WebView page. It then applies them to the
 * response's elements and hands the response to the controller. load starts the work and
 * downloadResources queues the requests. onResult and onWebViewReady each clear one outstanding
 * item, and whichever call finds nothing left runs applyConfig. The pending set, the
 * webViewPending flag and the byte and URI tables are shared by those callbacks, and a setup
 * failure makes the controller reload instead.
 */
package cn.obtevel.android.ad;

import android.content.Context;

import cn.obtevel.android.ad.util.AdUtils;
import cn.obtevel.android.ad.util.BaseRequest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * 资源下载与处理
 *
 */
public final class ResourceLoader implements AdCallback
{

    /**
     * Taken from the response in load, as imageCache is; both stay null until then.
     */
    private Context context;
    private ImageCache imageCache;

    /**
     * Done means this set is empty and webViewPending is false; load executes the requests and
     * onResult removes each one as it finishes.
     */
    private HashSet<BaseRequest> pendingDownloads;//正在执行的下载任务，如图片等

    /**
     * Cache hits and the watermark are filed by tag or watermark key, and downloads by the md5 of
     * the request URI.
     */
    private Hashtable<String, byte[]> imageBytes;//已经下载或缓存的图片等资源。key为返回配置中的tag值
    private Hashtable<String, String[]> imageUris;//下载图片等下载uri集合。0为imageUri，1为imageName;注意：key为返回配置中的tag值
    private AdResponse adResponse;//ad response being loaded
    private AdController adHost;//用来显示的容器
    /**
     * Set by onWebViewReady and handed to the webview element in applyConfig.
     */
    private AdWebView webView;//加载完成的WebView
    private boolean webViewPending;//标记是否仍在等待WebView加载回调

    /**
     * Only the three collections are created here; the rest is filled by load.
     */
    public ResourceLoader() {
        context = null;
        imageCache = null;
        pendingDownloads = null;
        imageBytes = null;
        imageUris = null;
        adResponse = null;
        adHost = null;
        webView = null;
        webViewPending = false;

        pendingDownloads = new HashSet<BaseRequest>();
        imageBytes = new Hashtable<String, byte[]>();
        imageUris = new Hashtable<String, String[]>();
        webView = null;
        webViewPending = false;
    }

    /**
     * 提交相关资源的下载任务
     */
    private boolean downloadResources(AdElementGroup adDetail, ArrayList<AdElement> items) {
        // Returns false when a request has no URL, when no WebView is free for a webview element,
        // or when any exception is thrown; load then asks the controller to reload. Requests are
        // only queued here, not executed.
        try {
            boolean flag = true;

            // Drops requests left from an earlier load so they are not counted as pending.
            if (!pendingDownloads.isEmpty())
                pendingDownloads.clear();

            // This is the same lock onResult takes before removing a request.
            synchronized (pendingDownloads) {

                Iterator<AdElement> ite = items.iterator();

                AdDatabaseHelper helper = AdDatabaseHelper.getInstance(context);

                while (ite.hasNext()) {

                    AdElement element = ite.next();

                    String viewType = element.getViewType();

                    String tag = element.getTagName();//background image 的tag值.

                    String imageUrl = element.getSourceUrl();
                    String bgImageName;//文件名或tag
                    String bgImageHashName;//根据uri生成的md5名稱


                    // Only the three image types and webview are handled; other view types queue
                    // nothing.
                    switch (ViewType.fromKey(viewType)) {
                        case imageviewpure:
                        case imageviewimg:
                        case imageviewlarge: {

                            // An element missing its tag or URL is skipped and gets no imageUris
                            // entry.
                            if (tag == null || imageUrl == null) {
                                break;
                            }

                            //image name(png,jpg or gif)，用于判断是否是gif
                            bgImageName = imageUrl.substring(imageUrl.lastIndexOf("/") + 1);
                            // The name is the text after the last slash, so a/b/c.gif gives c.gif,
                            // and a URL with no slash is kept whole; applyConfig checks this name
                            // for a .gif ending.
                            imageUris.put(tag, new String[]{imageUrl, bgImageName});

                            AdUtils.logDebug(this, "Image name = " + bgImageName);

                            //根据uri生成缓存key
                            bgImageHashName = AdUtils.md5(imageUrl);

                            AdUtils.logDebug(this, "dbKey(uri)" + bgImageHashName);

                            //先从数据库缓存中获取
                            boolean isReadSuccess = imageCache.loadFromDbCache(helper, tag, bgImageHashName, imageBytes);

                            // On a cache hit no request is queued for this element.
                            if (isReadSuccess) {
                                AdUtils.logDebug(this, "从缓存库读取图片 " + imageUrl);

                                SpotAdRecord theRecord = adResponse.getSlotConfig();

                                // The first ad item must be an AdClickAction, or this cast throws
                                // and the catch below returns false.
                                String downloadFileName = ((AdClickAction) adResponse.getAdItems().get(0)).getDownloadFileName();
                                //spot模式时，缓存广告响应
                                if (adHost.isSpotMode() && theRecord != null) {
                                    // Spot type 1 updates the full-screen cache and 0 the
                                    // half-screen one; any other value caches nothing.
                                    if (theRecord.getSpotType() == 1)
                                        AdCache.getInstance(context).updateFullScreenCache(
                                                adResponse.getResponseJson(), downloadFileName);
                                    else if (theRecord.getSpotType() == 0)
                                        AdCache.getInstance(context).updateHalfScreenCache(
                                                adResponse.getResponseJson(), downloadFileName);
                                }
                                break;
                            }

                            AdUtils.logDebug(this, "即将下载资源:" + imageUrl);

                            DeviceInfo.getInstance().refresh(context);
                            BaseRequest newRequest = AdUtils.newRequest(imageUrl, this);
                            // A request without a URL aborts the whole setup with false, even if
                            // earlier elements were already queued.
                            if (newRequest.getUrl() == null) {
                                return false;
                            } else {
                                // The request is prepared here but executed only by load, after
                                // every element has been examined.
                                newRequest.prepare(context);
                                pendingDownloads.add(newRequest);
                                break;
                            }
                        }
                        case webview:
                            //web view will be loaded specially
                            AdWebView availableWebView = adHost.getAvailableWebView();
                            // The page loads asynchronously through WebViewLoader, and
                            // webViewPending keeps allDownloaded false until onWebViewReady clears
                            // it.
                            if (availableWebView != null) {
                                new WebViewLoader(this, context).loadPage(availableWebView, imageUrl);
                                webViewPending = true;
                            } else {
                                AdUtils.logError(this, "There is no available webview.");
                                return false;
                            }
                            break;

                    }
                }

                // Non-spot mode also fetches the slot's watermark. A failure here is only logged,
                // and applyConfig then receives null watermark bytes.
                if (!adHost.isSpotMode()) {
                    //FULL模式时，处理水印
                    boolean isWaterMarkOK;

                    AdDatabaseHelper wmHelper = AdDatabaseHelper.getInstance(context);
                    String wmKey = adDetail.getWatermarkKey();
                    String wmUri = adDetail.getWatermarkUrl();
                    String wmName;

                    if (wmKey == null || wmUri == null) {
                        isWaterMarkOK = false;
                        AdUtils.logError(this, "slot下发的watermark_url为空");
                    } else {
                        //取最后一个"/"之后的部分作为资源名
                        wmName = wmUri.substring(wmUri.lastIndexOf("/") + 1);
                        // Keyed by the md5 of the watermark URL, the same key applyConfig uses to read the
                        // watermark bytes back.
                        imageUris.put(wmKey, new String[]{wmUri, wmName});

                        AdUtils.logDebug(this, "Image name = " + wmName);

                        //根据uri生成缓存key
                        String wmImageName = AdUtils.md5(wmUri);

                        AdUtils.logDebug(this, "dbKey(uri)" + wmImageName);

                        //先从数据库缓存中获取
                        isWaterMarkOK = imageCache.loadFromDbCache(wmHelper, wmKey, wmImageName, imageBytes);

                        if (isWaterMarkOK) {
                            AdUtils.logDebug(this, "从缓存库读取水印 " + wmUri);
                        } else {
                            AdUtils.logDebug(this, "即将下载水印:" + wmUri);
                            DeviceInfo.getInstance().refresh(context);
                            BaseRequest newRequest = AdUtils.newRequest(wmUri, this);
                            // Unlike an image request, a watermark request with no URL does not
                            // abort the load.
                            if (newRequest.getUrl() == null) {
                                isWaterMarkOK = false;
                            } else {
                                newRequest.prepare(context);
                                pendingDownloads.add(newRequest);
                                isWaterMarkOK = true;
                            }
                        }
                    }

                    if (!isWaterMarkOK) {
                        AdUtils.logError(this, "Load remote watermark failed, use default.");
                    }
                }

                // flag is never changed, so reaching this line always returns true.
                return flag;
            }
        } catch (Exception e) {
            // Any exception, such as a failed cast of the first ad item, ends as false.
            AdUtils.logException(e);
            return false;
        }
    }

    /**
     * 将下载的资源应用到广告配置
     */
    private void applyConfig() {

        // Runs only when no download or page is pending. The watermark bytes are null when neither
        // the cache nor the network supplied them, or when no watermark_url came.
        AdElementGroup adDetail = adResponse.getAdDetail();
        byte imageData[];
        // A missing watermark key gives null without a lookup, since Hashtable.get throws on a
        // null key.
        imageData = adDetail.getWatermarkKey() == null ? null : imageBytes.get(adDetail.getWatermarkKey());
        adDetail.setWatermarkBytes(imageData);
        ArrayList<AdElement> itemList = adDetail.getItems();

        Iterator<AdElement> items = itemList.iterator();
        while (items.hasNext()) {
            AdElement item = items.next();

            String key = item.getTagName();
            String viewType = item.getViewType();


            String backgroundColor = null;
            String fontColor = null;
            int alpha = -1;
            // Each element type takes a different mix of bytes, colors, alpha and renderer; types
            // not listed are left unchanged.
            switch (ViewType.fromKey(viewType)) {
                case imageviewpure:
                case imageviewlarge:
                    AdUtils.logDebug(this, "完成banner/spot广告配置:" + key);
                    // The bytes are null when nothing was filed under this tag, either by the
                    // cache or by a download.
                    imageData = imageBytes.get(key);
                    item.setImageData(imageData);
                    // imageUris has an entry for every element with both a tag and a URL. Animation type 1
                    // marks a GIF by its file name, and 0 marks anything else.
                    item.setAnimationType(imageUris.get(key)[1].endsWith(".gif") ? 1 : 0);
                    break;
                // The color is taken from the global AdSettings first, then the controller's
                // style, then the element itself. Any pick that fails isColorValid falls back to
                // the element's own color.
                case imageviewimg:
                    //背景色：先取用户自定义的；如果用户没有自定义的，就取返回配置的背景色；

                    if (AdSettings.getInstance().isBackgroundColorSet() && AdUtils.isColorValid(AdSettings.getInstance().getBackgroundColor()))
                        backgroundColor = AdSettings.getInstance().getBackgroundColor();
                    else if (!AdUtils.isColorValid(backgroundColor) && adHost.getAdStyle().isBackgroundColorSet())
                        backgroundColor = adHost.getAdStyle().getBackgroundColor();

                    if (backgroundColor == null || !AdUtils.isColorValid(backgroundColor))
                        backgroundColor = item.getBackgroundColor();

                    //字体色：先取用户自定义的；如果用户没有自定义的，就取返回配置的颜色；

                    if (AdSettings.getInstance().isTextColorSet() && AdUtils.isColorValid(AdSettings.getInstance().getTextColor()))
                        fontColor = AdSettings.getInstance().getTextColor();
                    else if (!AdUtils.isColorValid(fontColor) && adHost.getAdStyle().isTextColorSet())
                        fontColor = adHost.getAdStyle().getTextColor();

                    if (fontColor == null || !AdUtils.isColorValid(fontColor))
                        fontColor = item.getForegroundColor();

                    //透明度：采用用户自定义的
                    alpha = AdSettings.getInstance().isTransparentSet() ? AdSettings.getInstance().getTransparent() : adHost.getAdStyle().isTransparentSet() ? adHost.getAdStyle().getAlpha() : -1;

                    // alpha holds the AdSettings value if set, else the style value if set, else
                    // -1. -1 means the element's own value, so with neither set it becomes
                    // item.getTransparent().
                    if (alpha == -1)
                        alpha = item.getTransparent();

                    item.setTransparent(alpha);
                    item.setBackgroundColor(backgroundColor);
                    item.setForegroundColor(fontColor);

                    imageData = imageBytes.get(key);
                    item.setImageData(imageData);
                    // This type never animates, whatever its file name is.
                    item.setAnimationType(0);
                    break;
                case adlinks:
                    // This uses the same color precedence as imageviewimg.
                    if (AdSettings.getInstance().isBackgroundColorSet() && AdUtils.isColorValid(AdSettings.getInstance().getBackgroundColor()))
                        backgroundColor = AdSettings.getInstance().getBackgroundColor();
                    else if (!AdUtils.isColorValid(backgroundColor) && adHost.getAdStyle().isBackgroundColorSet())
                        backgroundColor = adHost.getAdStyle().getBackgroundColor();

                    if (backgroundColor == null || !AdUtils.isColorValid(backgroundColor))
                        backgroundColor = item.getBackgroundColor();

                    //字体色：先取用户自定义的；如果用户没有自定义的，就取返回配置的颜色；

                    if (AdSettings.getInstance().isTextColorSet() && AdUtils.isColorValid(AdSettings.getInstance().getTextColor()))
                        fontColor = AdSettings.getInstance().getTextColor();
                    else if (!AdUtils.isColorValid(fontColor) && adHost.getAdStyle().isTextColorSet())
                        fontColor = adHost.getAdStyle().getTextColor();

                    if (fontColor == null || !AdUtils.isColorValid(fontColor))
                        fontColor = item.getForegroundColor();

                    //透明度：采用用户自定义的
                    alpha = AdSettings.getInstance().isTransparentSet() ? AdSettings.getInstance().getTransparent() : adHost.getAdStyle().getAlpha();

                    // Here the style alpha is used without checking isTransparentSet, so only a
                    // style alpha of -1 falls back to the element's value.
                    if (alpha == -1)
                        alpha = item.getTransparent();

                    item.setTransparent(alpha);
                    item.setBackgroundColor(backgroundColor);
                    item.setForegroundColor(fontColor);
                    break;
                case webview:
                    AdUtils.logDebug(this, "完成webwiew的配置:" + key);
                    // Null means no WebView was handed over, for example on a second webview
                    // element after the first took it, and the controller then reloads.
                    if (webView != null) {
                        AdUtils.logDebug(this, "WebView[" + item.getTagName() + "]加载完成，传给viewDescription");
                        item.setRenderer(webView);
                        //WebView已应用，清除引用
                        webView = null;
                    } else {
                        adHost.reload();
                    }

                    break;
            }
        }

        //标准模式加载广告内容；spot模式设置状态
        if (!adHost.isSpotMode()) {
            adHost.displayAd(adResponse);
        } else {
            //当广告拉到本地后，设置状态
            adHost.setFetchingSpotAd(false);
            // Spot mode only marks the fetch as finished and signals readiness; it does not
            // display the ad.
            adHost.onSpotAdReady();
        }
    }

    //判断是否所有的加载和下载任务已经完成
    private synchronized boolean allDownloaded() {
        boolean result;

        // Both conditions must clear. For example, zero requests with a page still loading gives
        // false.
        if (!pendingDownloads.isEmpty() || webViewPending) {
            AdUtils.logDebug(this, "还剩" + pendingDownloads.size() + "个连接未完成 ");
            result = false;
        } else {
            AdUtils.logDebug(this, "全部资源下载完成!");
            result = true;
        }

        return result;
    }

    @Override
    public final void onResult(BaseRequest request) {
        // Called for every executed request, successful or not. Only a non-null body with a 2xx
        // code is stored, so 200 counts but 304 does not.
        String uri = request.getUri();

        byte imageData[] = request.getResponseData();
        AdDatabaseHelper helper = AdDatabaseHelper.getInstance(context);
        if (imageData != null && request.getResponseCode() >= 200 && request.getResponseCode() < 300) {
            // The bytes and the imageUris lookup both use the md5 of the request URI as their key.
            imageBytes.put(AdUtils.md5(uri), imageData);
            String url = imageUris.get(AdUtils.md5(uri))[0];

            if (url != null) {
                try {
                    //通过URL生成新名稱，用于缓存图片。
                    String theHashName = AdUtils.md5(url);
                    AdUtils.logDebug(this, "保存图片到缓存" + theHashName);
                    // The database copy is keyed by the md5 of the resource URL, the same key
                    // downloadResources checks before downloading.
                    ImageCache.saveToDbCache(helper, theHashName, imageData);
                    //如果为spot广告，那么就把图片和广告响应都缓存起来
                    SpotAdRecord record = adResponse.getSlotConfig();
                    // Only spot mode also writes a file copy and stores the response JSON.
                    if (adHost.isSpotMode() && record != null) {
                        //把通过网络获取下来的图片存入文件缓存
                        imageCache.saveToFileCache(theHashName, imageData);
                        String downloadFileName = ((AdClickAction) adResponse.getAdItems().get(0)).getDownloadFileName();
                        if (record.getSpotType() == 1)
                            AdCache.getInstance(context).updateFullScreenCache(adResponse.getResponseJson(), downloadFileName);
                        else if (record.getSpotType() == 0)
                            AdCache.getInstance(context).updateHalfScreenCache(adResponse.getResponseJson(), downloadFileName);
                    }
                } catch (Exception e) {
                    // A storage failure is only logged; the bytes are already in imageBytes and
                    // the request still counts as finished.
                    AdUtils.logError(this, "资源存储失败，缓存图片错误：" + url);
                }
            }
        }

        synchronized (pendingDownloads) {
            // The request is removed whatever the outcome, so a failed download never blocks
            // applyConfig. The lock keeps the removal from running while load is iterating the
            // set.
            pendingDownloads.remove(request);
        }

        if (allDownloaded()) {
            applyConfig();
        }
    }

    /**
     * A null response does nothing. This call must come before any callback, since it sets the
     * context, cache, response and controller they use.
     */
    public final void load(AdController controller, AdResponse response) {
        if (response != null) {
            imageCache = new ImageCache(response.getContext());
            context = response.getContext();
            adResponse = response;
            adHost = controller;

            AdElementGroup adDetail = response.getAdDetail();

            ArrayList<AdElement> itemList = adDetail.getItems();

            // An empty element list makes the controller reload, as a setup failure does. With a
            // null controller the load just stops.
            if (!itemList.isEmpty()) {

                if (downloadResources(adDetail, itemList)) {
                    // Executing under the set's lock keeps onResult from removing entries while
                    // the iterator walks the set.
                    synchronized (pendingDownloads) {
                        Iterator<BaseRequest> it = pendingDownloads.iterator();
                        while (it.hasNext()) {
                            BaseRequest newRequest = it.next();
                            newRequest.execute();
                        }
                    }
                    //判断是否所有的加载和下载任务已经完成
                    if (allDownloaded()) {
                        // This covers loads where every image came from cache and no page was
                        // started; otherwise the last callback runs applyConfig.
                        applyConfig();
                    }
                } else {
                    if (controller != null) {
                        AdUtils.logError(this, "添加资源时出现错误");
                        controller.reload();
                    }
                }
            } else {
                if (controller != null) {
                    AdUtils.logError(this, "资源描述或界面绘制描述为空");
                    controller.reload();
                }
            }
        }
    }

    /**
     * If downloads are still running, the last onResult applies the config instead, using the
     * WebView kept here.
     */
    public final void onWebViewReady(AdWebView webView) {
        webViewPending = false;
        this.webView = webView;
        if (allDownloaded()) {
            applyConfig();
        }
    }

    /**
     * webViewPending stays true, so allDownloaded keeps returning false and applyConfig never runs
     * for this load.
     */
    public final void onWebViewFailed() {
        adHost.reload();
    }
}
