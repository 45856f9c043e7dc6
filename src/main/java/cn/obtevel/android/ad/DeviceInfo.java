/*
 * Collects device facts for ad requests through one lazily created shared instance. These cover
 * screen size and density, a banner size derived from density, network type, telephony
 * identifiers, cell and Wi-Fi data, installed packages and a cached location. The screen getters
 * call init first, so the first call with any context reads DisplayMetrics once, and later calls
 * reuse those values until refresh runs again. Most lookups catch exceptions and return an empty
 * string, null or false instead of throwing. The location lives in a volatile field that
 * getLocation seeds from the last network fix and that setLocation replaces.
 */
package cn.obtevel.android.ad;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.DisplayMetrics;
import android.view.View;

import cn.obtevel.android.ad.util.AdUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 设备信息: 屏幕尺寸, 网络, 终端标识与位置.
 */
public final class DeviceInfo {

    /**
     * Created on the first getInstance call; the class-level lock makes concurrent first calls
     * yield a single instance.
     */
    private static DeviceInfo instance = null;

    /**
     * Pixel sizes from DisplayMetrics; they stay zero until refresh has run.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * Zero doubles as the not-yet-read marker that init checks.
     */
    private float density = 0;

    private volatile Location location = null;
    // 位置监听只注册一次, 收到第一次定位后自行注销
    private boolean locationListening = false;

    private DeviceInfo() {
    }

    public static synchronized DeviceInfo getInstance() {
        if (instance == null) {
            instance = new DeviceInfo();
        }
        return instance;
    }

    /**
     * 首次调用时读取屏幕参数
     */
    public final void init(final Context context) {
        // The check reads density without the lock, so two threads can both call refresh at first
        // use; refresh is synchronized, so their writes do not interleave.
        if (this.density == 0) {
            refresh(context);
        }
    }

    /**
     * 重新读取屏幕参数(如屏幕方向改变后)
     */
    public final synchronized void refresh(final Context context) {
        final DisplayMetrics dm = context.getResources().getDisplayMetrics();
        this.screenWidth = dm.widthPixels;
        this.screenHeight = dm.heightPixels;
        this.density = dm.density;
    }

    public final int getScreenWidth(final Context context) {
        init(context);
        return this.screenWidth;
    }

    public final int getScreenHeight(final Context context) {
        init(context);
        return this.screenHeight;
    }

    public final float getDensity(final Context context) {
        init(context);
        return this.density;
    }

    public final float getScreenScale(final Context context) {
        // Returns the density itself, e.g. 2.0 on a 2x screen.
        return getDensity(context);
    }

    /**
     * 应用内容区的宽度, 取不到时为屏幕宽度
     */
    public final int getContentWidth(final Context context) {
        final View content = getContentView(context);
        // Before the first layout the content view reports width 0, so the test falls back to the
        // full screen width; a non-Activity context has no window and also gets the screen width.
        return (content != null && content.getWidth() > 0) ? content.getWidth() : getScreenWidth(context);
    }

    public final int getContentHeight(final Context context) {
        final View content = getContentView(context);
        return (content != null && content.getHeight() > 0) ? content.getHeight() : getScreenHeight(context);
    }

    private static View getContentView(final Context context) {
        // Only an Activity that has a window has a content view to look up.
        if (context instanceof Activity && ((Activity) context).getWindow() != null) {
            return ((Activity) context).getWindow().findViewById(android.R.id.content);
        }
        return null;
    }

    /**
     * 横幅广告尺寸: 按320x50dp取240x38, 320x50, 480x75或640x100
     */
    public final int getAdWidth(final Context context) {
        // The pixel width of a 320dp banner picks the smallest listed size that fits: density 0.75
        // gives 240, 1.0 gives 320, 1.5 gives 480, and anything above 480 px, such as 960 at
        // density 3, is capped at 640.
        final float width = 320 * getDensity(context);
        if (width <= 240) {
            return 240;
        } else if (width <= 320) {
            return 320;
        } else if (width <= 480) {
            return 480;
        }
        return 640;
    }

    public final int getAdHeight(final Context context) {
        // Height follows width at the 320:50 ratio: 240 gives 38 (37.5 rounded), 480 gives 75 and
        // 640 gives 100.
        switch (getAdWidth(context)) {
        case 240:
            return 38;
        case 320:
            return 50;
        case 480:
            return 75;
        default:
            return 100;
        }
    }

    /**
     * 网络类型: wifi, 移动网络的子类型名, 无网络时为空串
     */
    public final String getNetType(final Context context) {
        try {
            final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null) {
                // Only Wi-Fi and mobile types are named; any other active type, such as Ethernet,
                // falls through to the empty string.
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    return "wifi";
                } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                    // Mobile networks report their subtype name, such as LTE, and the string GPRS
                    // is returned when that name is null.
                    return info.getSubtypeName() != null ? info.getSubtypeName() : "GPRS";
                }
            }
        } catch (final Exception e) {
            // A failure, e.g. a SecurityException without network-state permission, is logged and
            // yields the same empty string as no network.
            AdUtils.logException(e);
        }
        return "";
    }

    public final boolean isNetworkAvailable(final Context context) {
        try {
            final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo info = cm.getActiveNetworkInfo();
            // An active network that is still connecting counts as unavailable.
            return info != null && info.isConnected();
        } catch (final Exception e) {
            AdUtils.logException(e);
            return false;
        }
    }

    /**
     * 自Android 11起WRITE_EXTERNAL_STORAGE不再授予任何权限, 此时不必声明
     */
    public static boolean isStoragePermissionOptional() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    public final String getImei(final Context context) {
        try {
            // Any exception, such as a SecurityException without phone-state permission, becomes
            // an empty string, and so does a null id.
            final String imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            return imei != null ? imei : "";
        } catch (final Exception e) {
            return "";
        }
    }

    public final String getImsi(final Context context) {
        try {
            final String imsi = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
            return imsi != null ? imsi : "";
        } catch (final Exception e) {
            return "";
        }
    }

    /**
     * 基站信息, 取不到时为null
     */
    public final JSONArray getCellInfo(final Context context) {
        try {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Only a GSM cell location produces data; any other kind or a null location falls
            // through to return null.
            if (tm.getCellLocation() instanceof GsmCellLocation) {
                final GsmCellLocation cell = (GsmCellLocation) tm.getCellLocation();
                final JSONObject jo = new JSONObject();
                jo.put("cid", cell.getCid());
                jo.put("lac", cell.getLac());
                final String op = tm.getNetworkOperator();
                // The operator string is MCC followed by MNC, so "46000" splits into mcc "460" and
                // mnc "00"; a string of three or fewer characters leaves both keys out.
                if (op != null && op.length() > 3) {
                    jo.put("mcc", op.substring(0, 3));
                    jo.put("mnc", op.substring(3));
                }
                // The result is a one-element array holding this cell.
                return new JSONArray().put(jo);
            }
        } catch (final Exception e) {
            AdUtils.logException(e);
        }
        return null;
    }

    public final String getMacAddress(final Context context) {
        try {
            // Asks WifiManager through the application context; any failure gives null rather than
            // the empty string the identifier getters use.
            return ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                    .getConnectionInfo().getMacAddress();
        } catch (final Exception e) {
            return null;
        }
    }

    public final boolean isPackageInstalled(final Context context, final String packageName) {
        try {
            // Flags 0 ask for basic package data only; NameNotFoundException is the one exception
            // turned into false.
            return context.getPackageManager().getPackageInfo(packageName, 0) != null;
        } catch (final PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 返回已知的位置(可能为null). 首次调用时在主线程注册一次性的网络定位监听.
     */
    public final Location getLocation(final Context context) {
        // System calls are skipped once a location is cached and the listener is registered; if
        // either is missing, the block runs.
        if (this.location == null || !this.locationListening) {
            try {
                final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                if (this.location == null) {
                    // Seeds the cache from the network provider's last fix so a first caller can
                    // get a value before any update arrives; the result may still be null.
                    this.location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
                // The flag is rechecked under the lock so concurrent callers register at most one
                // listener.
                synchronized (this) {
                    if (!this.locationListening) {
                        // Zero minimum time and distance ask for every update; passing the main
                        // looper delivers callbacks on the main thread even when the caller's
                        // thread has no looper.
                        lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0,
                                new SingleLocationListener(this, lm), Looper.getMainLooper());
                        // Set only after requestLocationUpdates returns; if that throws, e.g.
                        // without location permission, the flag stays false and the next call
                        // tries again.
                        this.locationListening = true;
                    }
                }
            } catch (final Exception e) {
                AdUtils.logException(e);
            }
        }
        return this.location;
    }

    /**
     * The field is volatile, so a location set here on one thread is seen by getLocation callers
     * on other threads.
     */
    public final void setLocation(final Location location) {
        this.location = location;
    }
}
