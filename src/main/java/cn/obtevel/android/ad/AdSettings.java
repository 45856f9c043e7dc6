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
     * Process-wide singleton created lazily by getInstance. Values read from the manifest,
     * database or assets are fetched once and then reused for the life of the process.
     */
    private static AdSettings instance = null;

    private String admasterUrl = null;  // umob_conf.ini中的ADMASTER_URL
    private String appName = null;
    private String appVersion = null;
    private String appKey = null;       // AndroidManifest.xml中的UMOB_APPKEY
    private String aid = null;          // 配置库中的_aid
    private String channelId = null;    // AndroidManifest.xml中的UMOB_CHID
    private String language = null;     // AndroidManifest.xml中的APP_LANGUAGE

    /**
     * These defaults stay in force until a setter overrides them. The setters below apply no range
     * checks to them.
     */
    private int maxCount = 7;
    /**
     * AdShowRunnable uploads once the stored display count reaches this value, so with 20 the
     * upload fires on the 20th recorded display.
     */
    private int minInterval = 20;       // 展示次数回传阈值
    /**
     * SpotAdWebViewClient uses this, not minInterval, as its upload threshold. With the default 1,
     * every finished spot-ad page triggers an upload.
     */
    private int retryTimes = 1;
    private int timeout = 5;
    private int refreshMode = 1;

    private String adTitle = null;
    /**
     * Each *Set flag turns true on the first setter call and never resets. Callers can then tell
     * an explicit value, even null, from the default.
     */
    private boolean adTitleSet = false;
    private String adDescription = null;
    private boolean adDescriptionSet = false;
    private int transparent = 100;
    private boolean transparentSet = false;

    private String linkUrl = null;
    private String adImage = null;
    private String clickUrl = null;
    private String reportUrl = null;
    private String downloadUrl = null;

    /**
     * -1 is the value until setSessionId is called.
     */
    private Long sessionId = -1L;

    private boolean closed = false;

    private int defaultInterval = 20; // 默认广告刷新间隔(秒)
    private int requestInterval = 0;  // 广告刷新间隔(秒)
    /**
     * Starts at 0. Changing requestInterval later does not touch this value; the floor is applied
     * only inside setBufferedInterval.
     */
    private int bufferedInterval = requestInterval;  // 不小于requestInterval的刷新间隔
    private int intervalBuffer = 0;

    private boolean enabled = true;

    private int mode = 0;
    private int displayMode = 1;

    public static void warmUp() {
    }

    /**
     * 获取设置单例.
     */
    public static synchronized AdSettings getInstance() {
        // The method is synchronized on the class, so two threads cannot each create an instance.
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
            // -1 copies defaultInterval as it stands now. A later setDefaultInterval does not
            // update requestInterval.
            requestInterval = defaultInterval;
        } else if (interval == 0) {
            requestInterval = 0;
        } else {
            // Every other value, including negatives other than -1, goes through clampInterval: 60
            // stays 60, while 10, 250 or -5 all become 20.
            requestInterval = this.clampInterval(interval);
        }

        AdUtils.logDebug(this, "Set request interval:" + requestInterval);
    }

    /**
     * Accepts 20 to 200 inclusive. Anything outside falls back to 20 rather than the nearer bound,
     * so 201 becomes 20, not 200.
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
     * Reads APP_LANGUAGE from the manifest meta-data and caches it. A null or empty cached value
     * triggers another lookup on the next call.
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
                                // A missing key makes get return null, so toString throws. The
                                // inner catch then logs and returns null without caching anything.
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
                // Covers a missing package or any other PackageManager failure. Nothing is cached,
                // so the next call tries again.
                Log.e("UMOBSDK", "Failed to get applicationInfo.");
                AdUtils.logException(e);
                return null;
            }
        }

        return this.language;
    }

    /**
     * Same lookup and caching as getLanguage, using the UMOB_CHID key.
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
     * Same lookup and caching as getLanguage, using the UMOB_APPKEY key.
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
     * Takes _aid from the first row of the conf table. An empty table leaves aid unchanged, and
     * the next call queries again.
     */
    public final String getAid(final Context context) {
        if (this.aid == null || this.aid.length() <= 0) {
            Cursor confCursor = null;

            try {
                confCursor = AdDatabaseHelper.getInstance(context).queryConf();
                if (confCursor != null && confCursor.getCount() != 0) {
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
     * Loads umob_conf.ini from the app assets as a Java Properties file. A missing file or a read
     * error returns null.
     */
    public final String getAdmasterUrl(final Context context) {
        if (this.admasterUrl == null || this.admasterUrl.length() <= 0) {
            final AssetManager assets = context.getAssets();
            try {
                final InputStream inputStream = assets.open("umob_conf.ini");

                final Properties properties = new Properties();
                properties.load(inputStream);
                inputStream.close();

                // A missing or empty ADMASTER_URL is stored as it is and returned, with only the
                // log showing the problem. The next call rereads the file.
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
     * @return the refreshMode
     */
    public final int getRefreshMode() {
        return refreshMode;
    }

    /**
     * @param refreshMode the refreshMode to set
     */
    public final void setRefreshMode(final int refreshMode) {
        this.refreshMode = refreshMode;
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
        // 0 is kept and means no refresh. Every other value is clamped, so -1 becomes 20 here.
        if (defaultInterval == 0) {
            this.defaultInterval = 0;
        } else {
            this.defaultInterval = this.clampInterval(defaultInterval);
        }
    }

    /**
     * @param sessionId the sessionId to set
     */
    public final void setSessionId(final Long sessionId) {
        this.sessionId = sessionId;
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
     * @return the appName
     */
    public final String getAppName() {
        return appName;
    }

    /**
     * @param appName the appName to set
     */
    public final void setAppName(final String appName) {
        this.appName = appName;
    }

    /**
     * @return the appVersion
     */
    public final String getAppVersion() {
        return appVersion;
    }

    /**
     * @param appVersion the appVersion to set
     */
    public final void setAppVersion(final String appVersion) {
        this.appVersion = appVersion;
    }

    /**
     * @param aid the aid to set
     */
    public final void setAid(final String aid) {
        this.aid = aid;
    }

    /**
     * @return the adImage
     */
    public final String getAdImage() {
        return adImage;
    }

    /**
     * @param adImage the adImage to set
     */
    public final void setAdImage(final String adImage) {
        this.adImage = adImage;
    }

    /**
     * @return the maxCount
     */
    public final int getMaxCount() {
        return maxCount;
    }

    /**
     * @param maxCount the maxCount to set
     */
    public final void setMaxCount(final int maxCount) {
        this.maxCount = maxCount;
    }

    /**
     * @return the clickUrl
     */
    public final String getClickUrl() {
        return clickUrl;
    }

    /**
     * @param clickUrl the clickUrl to set
     */
    public final void setClickUrl(final String clickUrl) {
        this.clickUrl = clickUrl;
    }

    /**
     * @return the minInterval
     */
    public final int getMinInterval() {
        return minInterval;
    }

    /**
     * @param minInterval the minInterval to set
     */
    public final void setMinInterval(final int minInterval) {
        this.minInterval = minInterval;
    }

    /**
     * @return the reportUrl
     */
    public final String getReportUrl() {
        return reportUrl;
    }

    /**
     * @param reportUrl the reportUrl to set
     */
    public final void setReportUrl(final String reportUrl) {
        this.reportUrl = reportUrl;
    }

    /**
     * @return the retryTimes
     */
    public final int getRetryTimes() {
        return retryTimes;
    }

    /**
     * @param retryTimes the retryTimes to set
     */
    public final void setRetryTimes(final int retryTimes) {
        this.retryTimes = retryTimes;
    }

    /**
     * @return the timeout
     */
    public final int getTimeout() {
        return timeout;
    }

    /**
     * @param timeout the timeout to set
     */
    public final void setTimeout(final int timeout) {
        this.timeout = timeout;
    }

    /**
     * @return the downloadUrl
     */
    public final String getDownloadUrl() {
        return downloadUrl;
    }

    /**
     * @param downloadUrl the downloadUrl to set
     */
    public final void setDownloadUrl(final String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    /**
     * @return the adTitle
     */
    public final String getAdTitle() {
        return adTitle;
    }

    /**
     * @param adTitle the adTitle to set
     */
    public final void setAdTitle(final String adTitle) {
        this.adTitle = adTitle;
        this.adTitleSet = true;
    }

    /**
     * @return the adDescription
     */
    public final String getAdDescription() {
        return adDescription;
    }

    /**
     * @param adDescription the adDescription to set
     */
    public final void setAdDescription(final String adDescription) {
        this.adDescription = adDescription;
        this.adDescriptionSet = true;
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
        this.transparent = transparent;
        this.transparentSet = true;
    }

    /**
     * @return the adTitleSet
     */
    public final boolean isAdTitleSet() {
        return adTitleSet;
    }

    /**
     * @return the adDescriptionSet
     */
    public final boolean isAdDescriptionSet() {
        return adDescriptionSet;
    }

    /**
     * @return the transparentSet
     */
    public final boolean isTransparentSet() {
        return transparentSet;
    }

    /**
     * @return the linkUrl
     */
    public final String getLinkUrl() {
        return linkUrl;
    }

    /**
     * @param linkUrl the linkUrl to set
     */
    public final void setLinkUrl(final String linkUrl) {
        this.linkUrl = linkUrl;
    }

    /**
     * @return the sessionId
     */
    public final Long getSessionId() {
        return sessionId;
    }

    /**
     * @param bufferedInterval the bufferedInterval to set
     */
    public final void setBufferedInterval(final int bufferedInterval) {
        // Example with requestInterval 30: passing 25 stores 30, and passing 45 stores 45.
        this.bufferedInterval = (bufferedInterval < this.requestInterval) ? this.requestInterval : bufferedInterval;
    }

    /**
     * @return the bufferedInterval
     */
    public final int getBufferedInterval() {
        return this.bufferedInterval;
    }

    /**
     * @param displayMode the displayMode to set
     */
    public final void setDisplayMode(final int displayMode) {
        this.displayMode = displayMode;
    }

    /**
     * @return the displayMode
     */
    public final int getDisplayMode() {
        return this.displayMode;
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
