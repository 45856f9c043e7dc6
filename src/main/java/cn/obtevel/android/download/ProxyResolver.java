/*
 * Chooses the HTTP proxy for downloads from the active network and the preferred APN row of the
 * telephony provider. Wi-Fi skips the APN lookup. Otherwise the first row is read, and a proxy is
 * built only when the row has a non-empty host, a non-zero port and an APN name other than ctwap
 * or cmwap. Null means connect directly. Any exception is logged and leaves the proxy as it was,
 * null unless it was already built.
 */
package cn.obtevel.android.download;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import cn.obtevel.android.ad.util.AdUtils;

import java.net.InetSocketAddress;
import java.net.Proxy;

public class ProxyResolver {

    /**
     * 获得当前 APN 配置的 HTTP 代理, wifi 或 wap 接入点时返回 null
     */
    public static Proxy resolveProxy(Context context) {

        String netType = null;
        Cursor cursor = null;
        Proxy proxy = null;

        try {


            // Check that we have the ACCESS_NETWORK_STATE permission before
            // trying to load the request depending on connectivity.
            if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_DENIED) {
                Log.e("UMOBSDK", "Cannot access user's network type.  Permissions are not set.");
                netType = "";   //返回空串
            } else {

                ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if(networkInfo!=null){

                    int networkType = networkInfo.getType();
                    // For mobile networks the subtype name is only compared with "wifi" later; a
                    // null name is replaced by "GPRS".
                    if(networkType == ConnectivityManager.TYPE_MOBILE){
                        netType = networkInfo.getSubtypeName();
                        if(netType == null){
                            netType = "GPRS";  //设定一个默认流量上网类型
                        }
                    }else if(networkType == ConnectivityManager.TYPE_WIFI){
                        netType = "wifi";
                    }else{
                        netType = "";
                    }
                }else{  //没有找到任何上网方式
                    netType = "";
                }
            }

            // wifi 网络, 直接不找代理了
            if(netType!=null && netType.equals("wifi")){
                cursor = null;
                if (Log.isLoggable("UMOBSDK", Log.DEBUG)) {
                    Log.d("UMOBSDK", "发现WIFI连接....");
                }
            }else{
                // Every non-Wi-Fi case queries the preferred APN. An exception from the query
                // lands in the catch below and leaves proxy null.
                cursor = context.getContentResolver().query(
                    Uri.parse("content://telephony/carriers/preferapn"), null, null, null, null);
            }

            // A null or empty result returns null at once, closing the cursor first.
            if (cursor != null && cursor.getCount() > 0) {
                // 有 APN 记录时读取其代理设置
                cursor.moveToFirst();
                String proxyStr = cursor.getString(cursor.getColumnIndexOrThrow("proxy"));
                int port = cursor.getInt(cursor.getColumnIndexOrThrow("port"));
                final String apnType = cursor.getString(cursor.getColumnIndexOrThrow("apn"));
                AdUtils.logVerbose(ProxyResolver.class.getSimpleName(), "Proxy: " + proxyStr + " port: "
                    + port + " apnType: " + apnType);
                // Example: host set, port 80, apn "cmnet" builds a proxy; the same row with apn
                // "cmwap" yields null. A null apn with a host and port set throws here and is
                // handled by the catch.
                if (proxyStr != null && !proxyStr.equals("") && port != 0 && !apnType.equalsIgnoreCase("ctwap")
                        && !apnType.equalsIgnoreCase("cmwap")) {
                    if (Log.isLoggable("UMOBSDK", Log.DEBUG)) {
                        Log.d("UMOBSDK", "download use proxy " + proxyStr + " port:"
                                + port);
                    }
                    proxy = new Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(proxyStr,
                            port));
                }
            } else {
                if (cursor != null) {
                    cursor.close();
                }
                return null;
            }
        } catch (Exception e) {
        	AdUtils.logException(e);
        }
        // Reached after both a normal pass and a caught exception, so the cursor is closed on both
        // paths.
        if (cursor != null) {
            cursor.close();
        }

        if (Log.isLoggable("UMOBSDK", Log.DEBUG)) {
            Log.d("UMOBSDK", "download use proxy " + (proxy != null));
        }
        return proxy;
    }

}
