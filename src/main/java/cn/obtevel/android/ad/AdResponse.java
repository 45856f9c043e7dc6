/*
 * Turns an ad server reply into one ad. create keeps the object only when parseResponse finds
 * ret_code 200 and a non-empty first object in the "ad_list" of "ret_data", and returns null
 * otherwise. From that first item it reads the plan and material ids, builds an AdClickAction and
 * an AdElementGroup that both receive this response, and hands the watermark URL to the group.
 * resolveFileName is independent of parsing: it derives a name for a downloaded file and goes to
 * the network only when the URL path gives none.
 */
package cn.obtevel.android.ad;

import android.content.Context;

import cn.obtevel.android.download.ProxyResolver;
import cn.obtevel.android.ad.util.AdUtils;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 解析并管理广告服务器响应
 */
public final class AdResponse {

    Context context = null;
    private String adKey = null;
    private int planId = -1;
    private int matId = -1;
    private String watermarkUrl = null;
    /**
     * Holds just the one AdClickAction built from the first ad item; later items in "ad_list" are
     * not read.
     */
    private ArrayList adItems = null;
    private AdElementGroup adDetail = null;
    private SpotAdRecord adSlotConfig = null;
    /**
     * Kept exactly as passed to create, whether or not parsing succeeds, and returned by
     * getResponseJson.
     */
    private JSONObject responseJson = null;

    private AdResponse(Context ctx, SpotAdRecord config) {
        this.context = ctx;
        this.adSlotConfig = config;
    }

    public static AdResponse create(Context ctx, JSONObject obj, SpotAdRecord config) {
        AdResponse adres = new AdResponse(ctx, config);
        adres.responseJson = obj;
        if (adres.parseResponse(obj)) {
            return adres;
        } else {
            return null;
        }
    }

    /**
     * Tries three sources in turn, each only when the previous one left the name empty. First is
     * the text between the URL path's last "/" and its last ".apk". Second is a HEAD request's
     * redirect or Content-Disposition header. Last is the URL-encoded adName. Any exception in the
     * first two just leaves the name empty.
     */
    final String resolveFileName(String urlString, String adName) {

        String aName = "";
        try {
            URL url = new URL(urlString);
            String path = url.getPath();
            // A path of "/d/app.apk" gives "app". A path without ".apk" makes lastIndexOf return
            // -1, so substring throws and the name stays empty.
            aName = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf(".apk"));
        } catch (Exception e) {
        }

        if (aName.length() <= 0) {

            HttpURLConnection conn = null;
            try {
                URL url = new URL(urlString);
                // The connection goes through the proxy from ProxyResolver when one is returned,
                // otherwise it connects directly.
                Proxy p = ProxyResolver.resolveProxy(context);
                if (null != p) {
                    conn = (HttpURLConnection) url.openConnection(p);
                } else {
                    conn = (HttpURLConnection) url.openConnection();
                }
                // Only this connection stops at a 3xx, so that its Location header is seen here.
                conn.setInstanceFollowRedirects(false);
                conn.setRequestMethod("HEAD");
                int status = conn.getResponseCode();
                // Statuses 301 to 399 take the name from Location in the same way as the URL path.
                // Every other status, including 300 and 200, reads Content-Disposition.
                if (status > 300 && status < 400) {
                    // 如果是重定向, 从Location中获取文件名
                    String location = conn.getHeaderField("Location");
                    URL redirectedUrl = new URL(location);
                    String path = redirectedUrl.getPath();
                    aName = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf(".apk"));
                } else {
                    // 如果不是重定向则从Content-Disposition中获取文件名
                    String disposition = conn.getHeaderField("Content-Disposition");

                    if (disposition != null) {
                        // "filename=" is 9 characters long, so "attachment; filename=app.apk"
                        // gives "app"; quotes around the name are dropped.
                        disposition = disposition.replace("\"", "");
                        aName = disposition.substring(disposition.lastIndexOf("filename=") + 9,
                                disposition.lastIndexOf(".apk"));
                    }
                }
            } catch (Exception e) {
            } finally {
                // disconnect runs whether the header lookup succeeded or threw.
                if (conn != null) conn.disconnect();
            }
        }
        // The single-argument encode uses the platform default charset, so "My App" becomes
        // "My+App".
        if (aName.length() <= 0) aName = URLEncoder.encode(adName);

        return aName;
    }

    private boolean parseResponse(JSONObject resultJson) {
        boolean bSuccess = false;
        JSONArray jaAdItems = null;
        JSONObject joItem = null;
        try {
            // optInt gives 0 for a missing or non-numeric ret_code, so such a reply counts as
            // failed.
            int retCode = resultJson.optInt("ret_code");
            if (retCode == 200) {
                // 成功获取广告回来

                JSONObject joData = resultJson.optJSONObject("ret_data");
                // A missing "ret_data" makes this line throw; the catch logs it and the method
                // returns false.
                watermarkUrl = joData.optString("watermark_url", null);
                jaAdItems = joData.optJSONArray("ad_list");

                if (jaAdItems != null && jaAdItems.length() > 0) {
                    joItem = jaAdItems.getJSONObject(0);
                    if (joItem != null && joItem.length() > 0) {
                        planId = joItem.optInt("plan_id");
                        matId = joItem.optInt("mat_id");
                        // The ids come from optInt, so a missing one becomes 0. Plan 12 and
                        // material 34 give the key "12,34".
                        adKey = new StringBuilder(String.valueOf(planId)).append(",").append(matId).toString();
                        AdUtils.logVerbose(this, "广告ID:" + adKey);
                        adItems = new ArrayList();
                        AdClickAction adItem = new AdClickAction(this, joItem);
                        adItems.add(adItem);
                        adDetail = new AdElementGroup(this, joItem);
                        adDetail.setWatermarkUrl(watermarkUrl);
                        // bSuccess turns true only after both objects are built, so an exception
                        // from either constructor yields false and create returns null.
                        bSuccess = true;
                    }
                }
            }

        } catch (Exception e) {
            AdUtils.logException(e);

        }

        return bSuccess;
    }

    static Context getContextOf(AdResponse r) {
        return r.context;
    }

    /**
     * 获取广告业务ID，planID,matID
     * 
     * @return 广告ID
     */
    protected final String getAdKey() {
        return adKey;
    }

    /**
     * 获取广告素材
     * 
     * @return 广告素材列表(暂时只有一个广告素材)
     */
    protected final ArrayList getAdItems() {
        return adItems;
    }

    /**
     * 获取广告的详细内容.
     * 
     * @return 广告详细内容描述的包装类
     */
    protected final AdElementGroup getAdDetail() {
        return adDetail;
    }

    /**
     * 获取广告的plan ID
     * 
     * @return 广告的plan ID
     */
    protected final int getPlanId() {
        return planId;
    }

    /**
     * 获取广告素材ID
     * 
     * @return 广告素材ID
     */
    protected final int getMatId() {
        return matId;
    }

    public final SpotAdRecord getSlotConfig() {
        return adSlotConfig;
    }

    public final JSONObject getResponseJson() {
        return responseJson;
    }

    public final Context getContext() {
        return context;
    }
}
