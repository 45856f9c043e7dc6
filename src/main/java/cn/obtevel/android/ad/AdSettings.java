/*
 * Process-wide store of ad configuration, held in a lazily created singleton. Identity values come
 * from different sources: appKey, channel and language from the app manifest's metadata, the
 * admaster URL from the asset umob_conf.ini, and the aid from the first row of the conf table.
 * Each is cached once read as non-empty; while the cache is null or empty, every call reads its
 * source again. The other fields are plain values set by setters. Refresh intervals pass through a
 * 20–200 second clamp, and the no-ad interval is kept no lower than the request interval current
 * when it is set.
 */
package cn.obtevel.android.ad;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.util.Log;

import cn.obtevel.android.ad.util.AdUtils;

import java.io.InputStream;
import java.util.Properties;

/**
 * 广告设置
 */
public final class AdSettings {

    /**
     * Created by the first getInstance call and then reused for every later call.
     */
    private static AdSettings instance = null;

    private String admasterUrl = null;  // umob_conf.ini中的ADMASTER_URL
    /**
     * Host values are stored and returned exactly as given; nothing here checks or fills them.
     */
    private String slotHost = null;
    private String statHost = null;
    private String appKey = null;       // AndroidManifest.xml中的UMOB_APPKEY
    private String aid = null;          // 配置库中的_aid
    private String channelId = null;    // AndroidManifest.xml中的UMOB_CHID
    private String language = null;     // AndroidManifest.xml中的APP_LANGUAGE

    private int imgMaxAge = 7;
    private int showThreshold = 20;       // 展示次数回传阈值
    /**
     * SpotAdWebViewClient uses this, not showThreshold, as its upload threshold. With the default 1,
     * every finished spot-ad page triggers an upload.
     */
    private int spotThreshold = 1;
    private int spotShowDuration = 5;
    private int openWatermark = 1;

    /**
     * Background color, text color and transparency each have a matching Set flag. Only that
     * value's setter turns the flag true, and no method here turns it back. Callers can therefore
     * tell a configured value from the default, even when the two are equal.
     */
    private String backgroundColor = null;
    private boolean backgroundColorSet = false;
    private String textColor = null;
    private boolean textColorSet = false;
    /**
     * This default of 100 differs from ViewStyle, whose own transparency starts at 255.
     */
    private int transparent = 100;
    private boolean transparentSet = false;

    private String province = null;
    private String city = null;
    private String isp = null;
    private String adCode = null;
    private String icCode = null;

    /**
     * -1 is the value until setTimestamp is called.
     */
    private Long timestamp = -1L;

    /**
     * Plain flag; this class only stores it through setClosed and reads it through isClosed.
     */
    private boolean closed = false;

    /**
     * setRequestInterval copies this value when given -1. setDefaultInterval keeps 0 as is and
     * passes any other value through the 20–200 clamp.
     */
    private int defaultInterval = 20; // 默认广告刷新间隔(秒)
    /**
     * Starts at 0, which is also what setRequestInterval stores for an argument of 0; it is the
     * floor that setNoAdRefreshInterval applies.
     */
    private int requestInterval = 0;  // 广告刷新间隔(秒)
    /**
     * Starts at 0. Changing requestInterval later does not touch this value; the floor is applied
     * only inside setNoAdRefreshInterval.
     */
    private int noAdRefreshInterval = requestInterval;  // 不小于requestInterval的刷新间隔
    /**
     * Stored and logged by its setter; no value check is made.
     */
    private int intervalBuffer = 0;

    /**
     * Starts true, and this class has no setter for it.
     */
    private boolean enabled = true;

    private int mode = 0;
    private int preloadType = 1;

    public static void warmUp() {
    }

    /**
     * 获取设置单例.
     */
    public static synchronized AdSettings getInstance() {
        if (instance == null) {
            instance = new AdSettings();
        }
        return instance;
    }

    /**
     * 设置广告刷新间隔，超出20到200秒范围时取20秒。
     */
    public final void setRequestInterval(int interval) {
        //-1表示使用默认刷新间隔,0表示不刷新,其余取值限定在20到200秒之间
        if (interval == -1) {
            // -1 copies defaultInterval as it is now, so a later setDefaultInterval leaves
            // requestInterval unchanged.
            requestInterval = defaultInterval;
        } else if (interval == 0) {
            // 0 skips the clamp, which would otherwise turn it into 20.
            requestInterval = 0;
        } else {
            // Any other value is clamped: 15 becomes 20, 250 becomes 20, 60 stays 60, and negative
            // values other than -1 also become 20.
            requestInterval = this.clampInterval(interval);
        }

        AdUtils.logDebug(this, "Set request interval:" + requestInterval);
    }

    /**
     * Replaces any value outside 20–200 inclusive with 20, not with the nearest bound. For
     * example, 200 stays 200 but 201 becomes 20. The request interval and the default interval
     * both go through it.
     */
    private int clampInterval(int interval) {
        AdUtils.logDebug(this, "limitedInterval: " + interval + " s");

        if (interval < 20 || interval > 200) {
            interval = 20;
        } else {
            AdUtils.logDebug(this, "Set request interval to: " + interval + " s");
        }

        return interval;
    }

    /**
     * Reads APP_LANGUAGE from the manifest's application metadata and caches it. If the package
     * manager, application info or metadata is null, nothing is read and the field is returned as
     * it was. A missing key makes Bundle.get return null, so toString throws; that is logged and
     * turns into a null result. Nothing is cached in that case, so the next call reads the
     * manifest again.
     */
    public final String getLanguage(final Context context) {
        if (this.language == null || this.language.length() <= 0) {
            try {
                final PackageManager packageManager = context.getPackageManager();
                if (packageManager != null) {
                    final ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    if (applicationInfo != null) {
                        if (applicationInfo.metaData != null) {
                            try {
                                // toString also turns a non-string metadata value, such as one the
                                // manifest stores as a number, into text.
                                final String language = applicationInfo.metaData.get("APP_LANGUAGE").toString();
                                if (language != null) {
                                    this.language = language;
                                }
                            } catch (final Exception e) {
                                Log.e("UMOBSDK", "AndroidManifest.xml中未设置APP_LANGUAGE");
                                return null;
                            }
                        }
                    }
                }
            } catch (final Exception e) {
                Log.e("UMOBSDK", "Failed to get applicationInfo.");
                AdUtils.logException(e);
                return null;
            }
        }

        return this.language;
    }

    /**
     * Same lookup and caching as getLanguage, for the UMOB_CHID key. A numeric channel value in
     * the manifest comes back as its decimal text through toString.
     */
    public final String getChannelId(final Context context) {
        if (this.channelId == null || this.channelId.length() <= 0) {
            try {
                final PackageManager packageManager = context.getPackageManager();
                if (packageManager != null) {
                    final ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    if (applicationInfo != null) {
                        if (applicationInfo.metaData != null) {
                            try {
                                final String channelId = applicationInfo.metaData.get("UMOB_CHID").toString();
                                if (channelId != null) {
                                    this.channelId = channelId;
                                }
                            } catch (final Exception e) {
                                Log.e("UMOBSDK", "AndroidManifest.xml中未设置CHID");
                                return null;
                            }
                        }
                    }
                }
            } catch (final Exception e) {
                Log.e("UMOBSDK", "Failed to get applicationInfo.");
                AdUtils.logException(e);
                return null;
            }
        }

        return this.channelId;
    }

    /**
     * Same lookup and caching as getLanguage, for the UMOB_APPKEY key. A missing key logs an error
     * and returns null, and the next call reads the manifest again.
     */
    public final String getAppKey(final Context context) {
        if (this.appKey == null || this.appKey.length() <= 0) {
            try {
                final PackageManager packageManager = context.getPackageManager();
                if (packageManager != null) {
                    final ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    if (applicationInfo != null) {
                        if (applicationInfo.metaData != null) {
                            try {
                                final String appKey = applicationInfo.metaData.get("UMOB_APPKEY").toString();
                                if (appKey != null) {
                                    this.appKey = appKey;
                                }
                            } catch (final Exception e) {
                                Log.e("UMOBSDK", "AndroidManifest.xml中未设置APPKEY");
                                return null;
                            }
                        }
                    }
                }
            } catch (final Exception e) {
                Log.e("UMOBSDK", "Failed to get applicationInfo.");
                AdUtils.logException(e);
                return null;
            }
        }

        return this.appKey;
    }

    /**
     * Reads the _aid column of the first row from the conf query and caches it. A non-empty value
     * already set through setAid skips the database entirely. With a null or empty cursor the
     * field stays as it was, so the query repeats on every call until a row exists. A missing _aid
     * column makes getColumnIndexOrThrow throw; that is logged, and the unchanged field is
     * returned.
     */
    public final String getAid(final Context context) {
        if (this.aid == null || this.aid.length() <= 0) {
            Cursor confCursor = null;

            try {
                confCursor = AdDatabaseHelper.getInstance(context).queryConf();
                if (confCursor != null && confCursor.getCount() != 0) {
                    // moveToFirst is needed before getString, because a fresh cursor sits before
                    // the first row.
                    confCursor.moveToFirst();
                    this.aid = confCursor.getString(confCursor.getColumnIndexOrThrow("_aid"));
                } else {
                    AdUtils.logDebug(this, "Conf db is empty!");
                }

                if (confCursor != null) {
                    confCursor.close();
                }
            } catch (final Exception e) {
                AdUtils.logException(e);
            } finally {
                if (confCursor != null) {
                    confCursor.close();
                }
            }
        }

        return this.aid;
    }

    /**
     * Loads the asset umob_conf.ini as a java.util.Properties file and takes ADMASTER_URL from it.
     * A missing or empty entry is logged but still stored and returned, so the asset is opened
     * again on the next call. Failure to open or parse the asset is logged and gives null.
     */
    public final String getAdmasterUrl(final Context context) {
        if (this.admasterUrl == null || this.admasterUrl.length() <= 0) {
            final AssetManager assets = context.getAssets();
            try {
                final InputStream inputStream = assets.open("umob_conf.ini");

                final Properties properties = new Properties();
                properties.load(inputStream);
                inputStream.close();

                this.admasterUrl = properties.getProperty("ADMASTER_URL");
                if (this.admasterUrl == null || this.admasterUrl.length() <= 0) {
                    Log.e("UMOBSDK", "umob_conf.ini中未设置ADMASTER_URL");
                }
            } catch (final Exception e) {
                AdUtils.logException(e);
                return null;
            }
        }

        return this.admasterUrl;
    }

    /**
     * @return the openWatermark
     */
    public final int getOpenWatermark() {
        return openWatermark;
    }

    /**
     * @param openWatermark the openWatermark to set
     */
    public final void setOpenWatermark(final int openWatermark) {
        this.openWatermark = openWatermark;
    }

    /**
     * @return the mode
     */
    public final int getMode() {
        return mode;
    }

    /**
     * @param mode the mode to set
     */
    public final void setMode(final int mode) {
        this.mode = mode;
    }

    /**
     * @return the closed
     */
    public final boolean isClosed() {
        return closed;
    }

    /**
     * @param closed the closed to set
     */
    public final void setClosed(final boolean closed) {
        this.closed = closed;
    }

    /**
     * @return the requestInterval
     */
    public final int getRequestInterval() {
        return requestInterval;
    }

    /**
     * @param defaultInterval the defaultInterval to set
     */
    public final void setDefaultInterval(final int defaultInterval) {
        // 0 is kept as is; any other value goes through clampInterval, so 10 becomes 20 and 120
        // stays 120. requestInterval does not follow this change, even if it was last set from the
        // default with -1.
        if (defaultInterval == 0) {
            this.defaultInterval = 0;
        } else {
            this.defaultInterval = this.clampInterval(defaultInterval);
        }
    }

    /**
     * @param timestamp the timestamp to set
     */
    public final void setTimestamp(final Long timestamp) {
        // Accepts null, which replaces the -1 starting value; getTimestamp then returns null.
        this.timestamp = timestamp;
    }

    /**
     * @return the defaultInterval
     */
    public final int getDefaultInterval() {
        return defaultInterval;
    }

    /**
     * @return the enabled
     */
    public final boolean isEnabled() {
        return enabled;
    }

    /**
     * @return the slotHost
     */
    public final String getSlotHost() {
        return slotHost;
    }

    /**
     * @param slotHost the slotHost to set
     */
    public final void setSlotHost(final String slotHost) {
        this.slotHost = slotHost;
    }

    /**
     * @return the statHost
     */
    public final String getStatHost() {
        return statHost;
    }

    /**
     * @param statHost the statHost to set
     */
    public final void setStatHost(final String statHost) {
        this.statHost = statHost;
    }

    /**
     * @param aid the aid to set
     */
    public final void setAid(final String aid) {
        this.aid = aid;
    }

    /**
     * @return the city
     */
    public final String getCity() {
        return city;
    }

    /**
     * @param city the city to set
     */
    public final void setCity(final String city) {
        this.city = city;
    }

    /**
     * @return the imgMaxAge
     */
    public final int getImgMaxAge() {
        return imgMaxAge;
    }

    /**
     * @param imgMaxAge the imgMaxAge to set
     */
    public final void setImgMaxAge(final int imgMaxAge) {
        this.imgMaxAge = imgMaxAge;
    }

    /**
     * @return the isp
     */
    public final String getIsp() {
        return isp;
    }

    /**
     * @param isp the isp to set
     */
    public final void setIsp(final String isp) {
        this.isp = isp;
    }

    /**
     * @return the showThreshold
     */
    public final int getShowThreshold() {
        return showThreshold;
    }

    /**
     * @param showThreshold the showThreshold to set
     */
    public final void setShowThreshold(final int showThreshold) {
        this.showThreshold = showThreshold;
    }

    /**
     * @return the adCode
     */
    public final String getAdCode() {
        return adCode;
    }

    /**
     * @param adCode the adCode to set
     */
    public final void setAdCode(final String adCode) {
        this.adCode = adCode;
    }

    /**
     * @return the spotThreshold
     */
    public final int getSpotThreshold() {
        return spotThreshold;
    }

    /**
     * @param spotThreshold the spotThreshold to set
     */
    public final void setSpotThreshold(final int spotThreshold) {
        this.spotThreshold = spotThreshold;
    }

    /**
     * @return the spotShowDuration
     */
    public final int getSpotShowDuration() {
        return spotShowDuration;
    }

    /**
     * @param spotShowDuration the spotShowDuration to set
     */
    public final void setSpotShowDuration(final int spotShowDuration) {
        this.spotShowDuration = spotShowDuration;
    }

    /**
     * @return the icCode
     */
    public final String getIcCode() {
        return icCode;
    }

    /**
     * @param icCode the icCode to set
     */
    public final void setIcCode(final String icCode) {
        this.icCode = icCode;
    }

    /**
     * @return the backgroundColor
     */
    public final String getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * @param backgroundColor the backgroundColor to set
     */
    public final void setBackgroundColor(final String backgroundColor) {
        // Marks the value as explicitly set, whatever the string is; no format check is made here.
        this.backgroundColor = backgroundColor;
        this.backgroundColorSet = true;
    }

    /**
     * @return the textColor
     */
    public final String getTextColor() {
        return textColor;
    }

    /**
     * @param textColor the textColor to set
     */
    public final void setTextColor(final String textColor) {
        this.textColor = textColor;
        this.textColorSet = true;
    }

    /**
     * @return the transparent
     */
    public final int getTransparent() {
        return transparent;
    }

    /**
     * @param transparent the transparent to set
     */
    public final void setTransparent(final int transparent) {
        // Marks the value as explicitly set; any int is accepted, with no range check.
        this.transparent = transparent;
        this.transparentSet = true;
    }

    /**
     * @return the backgroundColorSet
     */
    public final boolean isBackgroundColorSet() {
        return backgroundColorSet;
    }

    /**
     * @return the textColorSet
     */
    public final boolean isTextColorSet() {
        return textColorSet;
    }

    /**
     * @return the transparentSet
     */
    public final boolean isTransparentSet() {
        return transparentSet;
    }

    /**
     * @return the province
     */
    public final String getProvince() {
        return province;
    }

    /**
     * @param province the province to set
     */
    public final void setProvince(final String province) {
        this.province = province;
    }

    /**
     * @return the timestamp
     */
    public final Long getTimestamp() {
        return timestamp;
    }

    /**
     * @param noAdRefreshInterval the noAdRefreshInterval to set
     */
    public final void setNoAdRefreshInterval(final int noAdRefreshInterval) {
        // The floor is the request interval current at call time. With requestInterval 30, passing
        // 10 stores 30 and passing 45 stores 45. With requestInterval 0, any value is kept,
        // including negative ones.
        this.noAdRefreshInterval = (noAdRefreshInterval < this.requestInterval) ? this.requestInterval : noAdRefreshInterval;
    }

    /**
     * @return the noAdRefreshInterval
     */
    public final int getNoAdRefreshInterval() {
        return this.noAdRefreshInterval;
    }

    /**
     * @param preloadType the preloadType to set
     */
    public final void setPreloadType(final int preloadType) {
        // Stored as given; this class gives preload types no meaning.
        this.preloadType = preloadType;
    }

    /**
     * @return the preloadType
     */
    public final int getPreloadType() {
        return this.preloadType;
    }

    /**
     * @param intervalBuffer the intervalBuffer to set
     */
    public final void setIntervalBuffer(final int intervalBuffer) {
        this.intervalBuffer = intervalBuffer;
        AdUtils.logDebug(this, "set interval buffer: " + intervalBuffer);
    }

    /**
     * @return the intervalBuffer
     */
    public final int getIntervalBuffer() {
        return this.intervalBuffer;
    }
}
