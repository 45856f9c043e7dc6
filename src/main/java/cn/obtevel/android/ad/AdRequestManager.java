/*
 * Assembles JSON request bodies, wraps them with PayloadCodec, posts them and turns the replies
 * into objects. There are three kinds of call: an init request that yields an AdConfig, an ad
 * request that yields an AdResponse, and stat reports. The static builders fill the shared
 * "sdk_param", "client_param" and "cp" sections, which each body places under "data". requestAd
 * and requestDetector send on the calling thread through sendRequest, which keeps the last
 * BaseRequest in currentRequest. sendClickReport hands off to ClickReportTask on a new thread, and
 * that task calls back into buildClickRequest. The slot config, when set, supplies the control,
 * spot and orientation types for both ad and stat bodies.
 */
package cn.obtevel.android.ad;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;

import cn.obtevel.android.ad.util.AdUtils;
import cn.obtevel.android.ad.util.PayloadCodec;
import cn.obtevel.android.ad.util.BaseRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 构建并发送广告请求、初始化请求和统计上报.
 */
public class AdRequestManager {
    /**
     * Service names passed to PayloadCodec.buildPayload. This one is for init requests and the
     * next for ad requests; the package-visible stat one is read by ClickReportTask.
     */
    private static String masterServiceName = "ucad_master_service";
    private static String slotServiceName = "ucad_slot_service";
    static String statServiceName = "ucad_stat_service";
    /**
     * Sum, in milliseconds, of the response times measured by requestAd. It is static, so every
     * instance adds to it until resetTotalResponseTime sets it back to 0.
     */
    private static long totalResponseTime = 0;
    /**
     * Replaced by each sendRequest call and returned by getCurrentRequest, so it holds the request
     * of the most recent send, or null before the first one.
     */
    private BaseRequest currentRequest = null;
    private AdController adStore = null;
    /**
     * Package-visible so ClickReportTask can read the slot's types. When it is null, the defaults
     * 0, -1 and -1 are sent.
     */
    SpotAdRecord adSlotConfig = null;

    public AdRequestManager(AdController store) {
        currentRequest = null;
        this.adStore = store;
    }

    public AdRequestManager(AdController store, SpotAdRecord slot) {
        this(store);
        this.adSlotConfig = slot;
    }

    public static void resetTotalResponseTime() {
        totalResponseTime = 0;
    }

    /**
     * -1 is the sentinel checked in buildClickRequest: a planId or matId equal to it adds no new
     * stat entry.
     */
    public static long getInvalidId() {
        return -1;
    }

    /**
     * Builds the "sdk_param" section, sending a null aid as an empty string. "mode" is added only
     * when showMode is true, which buildClickRequest always passes and buildAdRequest does not.
     * Any exception gives null, and callers then leave the section out.
     */
    private static JSONObject buildSdkParam(Context context, boolean showMode) {
        JSONObject jo = null;
        try {

            jo = new JSONObject();
            jo.put("ver", "1.1.0");
            String adID = AdSettings.getInstance().getAid(context);
            if (adID == null) {
                adID = "";
            }
            jo.put("ai", adID);

            jo.put("ch", AdSettings.getInstance().getChannelId(context));
            // 默认语言
            jo.put("la", AdSettings.getInstance().getLanguage(context));

            // 展示形态
            if (showMode) jo.put("mode", AdSettings.getInstance().getMode());
            // 渠道包名
            jo.put("pkg_name", context.getPackageName());

        } catch (Exception ex) {
            jo = null;
        }

        return jo;
    }

    /**
     * Copies location, carrier, code and timestamp values from AdSettings into the "cp" section.
     * On an exception it logs and returns null, so callers omit "cp".
     */
    private static JSONObject buildCpParams() {
        JSONObject cp = null;
        try {
            cp = new JSONObject();
            // province
            cp.put("prov", AdSettings.getInstance().getProvince());
            // city
            cp.put("city", AdSettings.getInstance().getCity());
            // isp
            cp.put("isp", AdSettings.getInstance().getIsp());

            cp.put("ac", AdSettings.getInstance().getAdCode());
            cp.put("ic", AdSettings.getInstance().getIcCode());
            cp.put("tm", AdSettings.getInstance().getTimestamp());

        } catch (Exception e) {
            AdUtils.logError(AdRequestManager.class.getSimpleName(), "组装cp信息时出现错误:" + e.getMessage());
            cp = null;
        }

        return cp;
    }

    /**
     * Returns null when no location is known, so the caller adds no "gps_info". Each coordinate is
     * multiplied by 360000 and formatted with "%f", so a latitude of 1.5 becomes "540000.000000".
     */
    private static JSONObject buildGpsParam(Context context) {
        JSONObject jo = null;
        try {
            jo = new JSONObject();
            Location loc = DeviceInfo.getInstance().getLocation(context);
            if (loc != null) {
                jo.put("lat", String.format("%f", loc.getLatitude() * 360000));
                jo.put("lon", String.format("%f", loc.getLongitude() * 360000));
            } else {
                jo = null;
            }
        } catch (Exception ex) {
            jo = null;
            AdUtils.logError(AdRequestManager.class.getSimpleName(), "组装GPS Json信息时出现异常");

        }
        return jo;
    }

    /**
     * Builds "client_param" from the Build fields and DeviceInfo. Cell and GPS data are added only
     * when location is true, which the init and ad requests pass and the stat report does not. An
     * exception anywhere drops the whole section by returning null.
     */
    private static JSONObject buildClientParam(Context context, boolean location) {
        JSONObject jo = null;

        try {
            jo = new JSONObject();
            jo.put("fr", "android");
            String mtype = android.os.Build.MODEL;
            // Commas in the model name become underscores, so "A,B" is sent as "A_B".
            if (mtype.length() > 0) mtype = mtype.replaceAll(",", "_");

            jo.put("mtype", mtype);
            jo.put("brand", android.os.Build.BRAND);
            jo.put("net_type", DeviceInfo.getInstance().getNetType(context));
            jo.put("imei", DeviceInfo.getInstance().getImei(context));
            jo.put("imsi", DeviceInfo.getInstance().getImsi(context));
            jo.put("height", DeviceInfo.getInstance().getScreenHeight(context));
            jo.put("width", DeviceInfo.getInstance().getScreenWidth(context));
            jo.put("c_height", DeviceInfo.getInstance().getContentHeight(context));
            jo.put("c_width", DeviceInfo.getInstance().getContentWidth(context));
            // 屏幕的density值.
            jo.put("screen_scale", DeviceInfo.getInstance().getScreenScale(context));
            jo.put("os_ver", android.os.Build.VERSION.RELEASE);

            if (location) {
                // CID base station ID信息
                JSONArray cell = DeviceInfo.getInstance().getCellInfo(context);
                // Each optional part is added only when non-null, so a device without cell or
                // location data still yields a client section.
                if (cell != null) jo.put("cid_info", cell);
                // 位置信息
                JSONObject gps = buildGpsParam(context);
                if (gps != null) jo.put("gps_info", gps);
            }

        } catch (Exception ex) {
            AdUtils.logException(ex);
            AdUtils.logVerbose(AdRequestManager.class, "读取手机基础信息失败....");
            jo = null;
        }

        return jo;
    }

    /**
     * Returns the response bytes only when the request reports success and has a body; every other
     * outcome, including an exception, logs and returns null. The result is read right after
     * prepare, with no callback, so the work stays on the caller's thread.
     */
    private byte[] sendRequest(Context context, String strURL, byte[] data) {
        byte[] buf = null;

        try {
            // DeviceInfo is initialised before each request; ClickReportTask does the same before
            // its own request.
            DeviceInfo.getInstance().init(context);
            currentRequest = AdUtils.newRequest(strURL, null, 30000, data);
            currentRequest.prepare(context);
            if (currentRequest.isSuccessful()) {
                buf = currentRequest.getResponseBytes();
                if (buf != null) return buf;
            }
        } catch (Exception e) {
            AdUtils.logException(e);
        }
        AdUtils.logError(this, "收到响应为空....");
        return buf;
    }

    /**
     * Wraps the app key as {"key": value} for PayloadCodec.buildPayload. The put exception is
     * ignored, so at worst an object without "key" is returned.
     */
    static String wrapKey(String strKey) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("key", strKey);
        } catch (Exception e) {

        }

        return jo.toString();
    }

    /**
     * Builds the init body. Its sdk section is filled inline rather than by buildSdkParam, so it
     * never carries "mode". Any exception makes the method return null.
     */
    private String buildInitRequest(Context context) {
        JSONObject jo = new JSONObject();
        JSONObject data = new JSONObject();
        JSONObject jsonSdk = new JSONObject();
        JSONObject jsonClient = new JSONObject();
        String strData = null;
        try {

            // 填充SDK信息
            jsonSdk.put("ver", "1.1.0");
            String adID = AdSettings.getInstance().getAid(context);
            if (adID == null) adID = "";
            jsonSdk.put("ai", adID);

            jsonSdk.put("ch", AdSettings.getInstance().getChannelId(context));
            // 默认语言
            jsonSdk.put("la", AdSettings.getInstance().getLanguage(context));

            // 渠道包名
            jsonSdk.put("pkg_name", context.getPackageName());

            // 填充data
            data.put("sdk_param", jsonSdk);

            jsonClient = buildClientParam(context, true);
            if (jsonClient != null) {
                // "has_uc" goes only into an existing client section; when buildClientParam fails,
                // both it and "client_param" are left out.
                jsonClient.put("has_uc", AdImageBuilder.getUcBrowserFlags(context));
                data.put("client_param", jsonClient);
            }

            jo.put("data", data);

            AdUtils.logDebug(this, "初始化请求内容" + jo.toString(2));
            strData = jo.toString();
        } catch (Exception e) {
            e.printStackTrace();
            strData = null;
        }

        return strData;
    }

    /**
     * Builds the ad request body from the sdk, client and cp sections plus the store's plan
     * materials under "last_ad_list". Any exception, including one from a null adStore, makes it
     * return null.
     */
    private String buildAdRequest(Context context) {
        JSONObject jo = new JSONObject();
        JSONObject data = new JSONObject();
        JSONObject jsonSdk = new JSONObject();
        JSONObject jsonClient = new JSONObject();

        // Defaults used when no slot config is set: control type 0, and spot and orientation type
        // -1. ClickReportTask uses the same defaults.
        int controlType = 0;
        int spotType = -1;
        int orientationType = -1;
        if (adSlotConfig != null) {
            controlType = adSlotConfig.getState();
            spotType = adSlotConfig.getSpotType();
            orientationType = adSlotConfig.getType();
        }

        String strData = null;
        try {

            jsonSdk = buildSdkParam(context, false);
            if (jsonSdk != null) data.put("sdk_param", jsonSdk);

            jsonClient = buildClientParam(context, true);
            if (jsonClient != null) {
                jsonClient.put("control_type", controlType);
                jsonClient.put("spot_type", spotType);
                jsonClient.put("orientation_type", orientationType);
                data.put("client_param", jsonClient);
            }

            // for stat
            JSONArray ja = new JSONArray();
            // The array created above is replaced by the store's result, and a null result leaves
            // "last_ad_list" out.
            ja = adStore.buildPlanMaterials();
            if (ja != null) data.put("last_ad_list", ja);
            // for cp params
            JSONObject cp = buildCpParams();
            if (cp != null) data.put("cp", cp);

            jo.put("data", data);

            AdUtils.logDebug(this, "AD req:" + jo.toString(2));
            strData = jo.toString();
        } catch (Exception e) {
            e.printStackTrace();
            strData = null;
        }

        return strData;
    }

    protected final AdController getAdStore() {
        return adStore;
    }

    /**
     * 构建统计上报的request
     * 
     * @param context
     * @param planId
     *            计划ID
     * @param matId
     *            广告素材ID
     * @param vType
     *            统计请求类型
     * @return 统计上报的json字符串
     */
    protected final String buildClickRequest(Context context, int planId, int matId, int vType, int controlType,
            int spotType, int orientationType, boolean showMode) {
        // The body holds the sdk section (with "mode"), the client section (with "mac" but without
        // cell or GPS data), the cp section, and "stat_data". "stat_data" holds the stored records
        // when showMode is true, then one entry for this event unless a stored record already
        // matched it. Any exception closes the cursor and makes the method return null.
        JSONObject jo = new JSONObject();
        JSONObject data = new JSONObject();
        JSONObject jsonSdk = new JSONObject();
        JSONObject jsonClient = new JSONObject();
        Cursor resultSet = null;
        String strData = null;
        try {
            jsonSdk = buildSdkParam(context, true);
            if (jsonSdk != null) data.put("sdk_param", jsonSdk);

            jsonClient = buildClientParam(context, false);
            if (jsonClient != null) {
                String mac = DeviceInfo.getInstance().getMacAddress(context);
                if (mac == null) mac = "";
                jsonClient.put("mac", mac);
                data.put("client_param", jsonClient);
            }

            // for cp params
            JSONObject cp = buildCpParams();
            if (cp != null) data.put("cp", cp);

            // 填充统计数据
            boolean bPlanAdded = false;
            JSONArray statData = new JSONArray();
            // showMode is true only when the calling task took the store's sendingStoredStats flag. Only that
            // report reads and resends the stored records.
            if (showMode) {
                AdDatabaseHelper dbh = AdDatabaseHelper.getInstance(context);
                resultSet = dbh.queryTmpRes();
                // 读取数据库中已存入的统计类型
                if (resultSet.moveToFirst()) {
                    do {
                        JSONObject jsonStat = null;
                        int pid, mid, vt, ct, st, ot, vc;
                        String strpid, strmid, strvt, strvc, strct, strst, strot;
                        // 将数据结果封装成json对象
                        jsonStat = new JSONObject();

                        // Column 5, the count, goes through decodeValue and the other six through
                        // decodeField. A null from any of them makes the row skipped.
                        strpid = PayloadCodec.decodeField(resultSet.getString(0));
                        strmid = PayloadCodec.decodeField(resultSet.getString(1));
                        strct = PayloadCodec.decodeField(resultSet.getString(2));
                        strst = PayloadCodec.decodeField(resultSet.getString(3));
                        strot = PayloadCodec.decodeField(resultSet.getString(4));
                        strvc = PayloadCodec.decodeValue(resultSet.getString(5));
                        strvt = PayloadCodec.decodeField(resultSet.getString(6));

                        if (strpid != null && strmid != null && strvc != null && strvt != null && strct != null
                                && strst != null && strot != null) {
                            // A field that decodes to a non-number throws here, and the catch
                            // below then returns null for the whole report.
                            pid = Integer.parseInt(strpid);
                            mid = Integer.parseInt(strmid);
                            vc = Integer.parseInt(strvc);
                            vt = Integer.parseInt(strvt);
                            ct = Integer.parseInt(strct);
                            st = Integer.parseInt(strst);
                            ot = Integer.parseInt(strot);
                        } else {
                            // In a do-while, continue jumps to the moveToNext test, so a row with
                            // a missing field is dropped from the report while the loop goes on.
                            continue;
                        }

                        // 如果本次发送的是同一广告的同一请求类型
                        if (planId == pid && matId == mid && vType == vt && controlType == ct && spotType == st
                                && orientationType == ot) {
                            // A stored record with the same ids, vtype and slot types as this
                            // event gets its count raised instead of a new entry being added. For
                            // example, a stored count of 3 for plan 5, material 7, vtype 2 is sent
                            // as vcount 4.
                            vc++;
                            bPlanAdded = true;
                        }

                        jsonStat.put("plan_id", pid);
                        jsonStat.put("mat_id", mid);
                        jsonStat.put("control_type", ct);
                        jsonStat.put("spot_type", st);
                        jsonStat.put("orientation_type", ot);
                        jsonStat.put("vtype", vt);
                        jsonStat.put("vcount", vc);

                        statData.put(jsonStat);

                    } while (resultSet.moveToNext());
                }
                // Closed here on the normal path; the catch closes it when an exception stops the
                // loop early.
                if (resultSet != null) resultSet.close();
            }

            // 如果本次要上传的数据不存在数据库中
            // 或原来数据库中没有保存未上传的上报信息,
            // 则再增加一条上报信息
            if (planId != getInvalidId() && matId != getInvalidId() && !bPlanAdded) {
                // 封装json对象
                JSONObject jsonStat = new JSONObject();
                // Reached when no stored record matched or none were read. Because a planId or
                // matId of -1 skips this entry, a report can carry only stored records, or nothing
                // at all.
                jsonStat.put("plan_id", planId);
                jsonStat.put("mat_id", matId);
                jsonStat.put("control_type", controlType);
                jsonStat.put("spot_type", spotType);
                jsonStat.put("orientation_type", orientationType);
                jsonStat.put("vtype", vType);
                jsonStat.put("vcount", 1);

                statData.put(jsonStat);
            }

            // "stat_data" is always put, possibly as an empty array.
            data.put("stat_data", statData);
            jo.put("data", data);
            AdUtils.logDebug(this, "click req：" + jo.toString(4));
            strData = jo.toString();
        } catch (Exception e) {
            // 若中间出现任何异常，清楚游标并返回空对象
            if (resultSet != null) resultSet.close();
            strData = null;
        }

        return strData;
    }

    /**
     * Returns the request of the last sendRequest, or null before the first send.
     */
    public final BaseRequest getCurrentRequest() {
        return currentRequest;
    }

    /**
     * 统计上报.
     * <p>
     * 在后台线程中组装统计数据并发送至服务器端。
     * 
     * @param context
     * @param planId
     *            将要上报请求对应的广告ID
     * @param matId
     *            将要上报请求对应的广告素材ID
     * @param vType
     *            将要上报的请求类型
     */
    protected final void sendClickReport(Context context, int planId, int matId, int vType) {
        AdUtils.logDebug(AdRequestManager.class.getSimpleName(), "发送点击报告...");

        // Each call starts a new thread and returns at once. The report's result is handled by
        // ClickReportCallback and never comes back here.
        new Thread(new ClickReportTask(this, context, planId, matId, vType)).start();
    }

    /**
     * Sends an ad request on the calling thread and returns the parsed AdResponse. It returns null
     * when sending, decoding or parsing fails, or when the response has no usable ad.
     */
    public final AdResponse requestAd(Context context) {
        AdResponse resp = null;
        long nTime;

        AdUtils.logDebug(this, "Start to request AD");
        AdUtils.logDebug(this, "Timestamp[Start ad request]:" + String.valueOf(System.currentTimeMillis()));

        try {

            String strPayload = buildAdRequest(context);

            byte[] payload = PayloadCodec.buildPayload(context, strPayload,
                    wrapKey(AdSettings.getInstance().getAppKey(context)), slotServiceName);

            // The timer starts after the payload is built, so only sending, decoding and parsing
            // are counted. For example, 1000 ms at the start and 1250 ms at the end adds 250 to
            // totalResponseTime. An exception thrown before the end adds nothing.
            nTime = System.currentTimeMillis();

            byte[] body = sendRequest(context, AdSettings.getInstance().getSlotHost(), payload);
            if (body != null) {
                strPayload = PayloadCodec.decodeBody(body);
                try {
                    JSONTokener jsonParser = new JSONTokener(strPayload);
                    JSONObject resultJson = new JSONObject(jsonParser);
                    // AdResponse.create, called below, returns null when ret_code is not 200 or
                    // ad_list has no usable first item, and that null is what the caller gets.
                    AdUtils.logDebug(this, "请求广告响应内容" + resultJson.toString(2));

                    // 解析json包
                    resp = AdResponse.create(context, resultJson, adSlotConfig);
                } catch (Exception e) {
                    AdUtils.logError(this, "Failed to init adResponse!");
                    AdUtils.logException(e);
                    resp = null;
                }
            }

            nTime = System.currentTimeMillis() - nTime;
            AdRequestManager.totalResponseTime = AdRequestManager.totalResponseTime + nTime;
            AdUtils.logVerbose(this, "ad response time is:" + nTime);
        } catch (Exception e) {
            AdUtils.logException(e);
            return resp;
        }
        return resp;
    }

    /**
     * Sends the init request to the admaster URL and returns the parsed AdConfig, or null when
     * there is no response body or parsing fails. Unlike requestAd, it builds the payload outside
     * any try and records no time.
     */
    public final AdConfig requestDetector(Context context) {
        AdConfig config = null;

        String strPayload = buildInitRequest(context);
        byte[] payload = PayloadCodec.buildPayload(context, strPayload,
                wrapKey(AdSettings.getInstance().getAppKey(context)), masterServiceName);

        byte[] body = sendRequest(context, AdSettings.getInstance().getAdmasterUrl(context), payload);
        if (body != null) {
            strPayload = PayloadCodec.decodeBody(body);
            try {
                JSONTokener jsonParser = new JSONTokener(strPayload);
                JSONObject resultJson = new JSONObject(jsonParser);
                AdUtils.logDebug(this, "广告初始化响应内容" + resultJson.toString(2));
                // 解析json包
                config = AdConfig.parse(context, resultJson);
            } catch (Exception e) {
                AdUtils.logException(e);
                AdUtils.logVerbose(this, "Failed to init detector!");
            }
        }

        return config;
    }

}
