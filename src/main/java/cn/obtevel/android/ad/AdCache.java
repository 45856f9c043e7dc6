/*
 * Keeps the latest half-screen (type 0) and full-screen (type 1) ad JSON in memory, with a copy of
 * each stored as a string row in the ad database. The update methods set the in-memory object and
 * write the row together. The getters return the in-memory object if present; otherwise they
 * reload the row, parse it and check the first ad's expire time in seconds. An expired row is
 * deleted, and so is its in-memory copy. A row that fails to parse is left in place. All database
 * access goes through the static context that getInstance last received.
 */
package cn.obtevel.android.ad;

import android.content.Context;
import android.util.Log;

import cn.obtevel.android.ad.util.AdUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Singleton holding half-screen (type 0) and full-screen (type 1) ad JSON in memory, backed by database
 * rows.
 */
public final class AdCache {
  private static AdCache instance = null;
  /**
   * Static and replaced on every getInstance call, so all database access uses the most recently
   * passed context.
   */
  private static Context context = null;
  /* 下面两个缓存的是Json */
  private JSONObject halfScreenCache = null;
  private JSONObject fullScreenCache = null;

  private AdCache() {
  }

  /**
   * Uses the static context, so getInstance must have been called at least once before this; until
   * then the context is null.
   */
  public static AdResponse createAd(JSONObject packet, SpotAdRecord slotConfig) {
    // The record is marked as built from the cache before the response is built from it.
    slotConfig.markFromCache();
    return AdResponse.create(context, packet, slotConfig);
  }

  /**
   * 
   * @param adType 0: 表示半屏图片类型.
   * 1: 表示全屏图片类型.
   * @param json 广告Json
   * @param downloadFileName 随广告一起存入数据库的字符串
   * @return 总是返回true
   */
  private static boolean saveToDb(int adType, JSONObject json, String downloadFileName) {
    String jsonStr = json.toString();
    AdDatabaseHelper.getInstance(context).saveAdBuffer(adType, jsonStr, downloadFileName);
    return true;
  }

  /**
   * 根据广告类型从数据库查询
   * @param ad_type 广告类型
   * 0: 表示半屏图片类型.
   * 1: 表示全屏图片类型.
   */
  public static String getCachedFileName(int ad_type) {
    return AdDatabaseHelper.getInstance(context).getAdAppName(ad_type);
  }

  /**
   * Returns the stored JSON string for the type; the getters treat null as no stored row.
   */
  private static String readCacheRow(int ad_type) {
    return AdDatabaseHelper.getInstance(context).getAdData(ad_type);
  }

  /**
   * 根据广告类型情况缓存，type为0时，清除0类型的缓存，1时清除1类型的缓存，其他情况全部清除
   * @param type 广告类型，0或者1
   */
  private void clearCache(int type) {
    AdDatabaseHelper helper = AdDatabaseHelper.getInstance(context);

    // Each branch clears the in-memory field as well as the row, so the next getter call finds
    // nothing in either place and returns null.
    if (type == 0) {
      halfScreenCache = null;
      helper.deleteAdBuffer(type);
    } else if (type == 1) {
      fullScreenCache = null;
      helper.deleteAdBuffer(type);
    } else {
      halfScreenCache = null;
      fullScreenCache = null;
      helper.deleteAdBuffer(null);
    }
  }

  /**
   * 实例化AdCache类
   * @param c 上下文
   * @return AdCache的实例
   */
  public static AdCache getInstance(Context c) {
    // The instance is shared, but the context is overwritten on every call, even after the first.
    context = c;
    if (instance == null) {
      instance = new AdCache();
    }
    return instance;
  }

  /**
   * 更新缓存广告参数
   * @param halfScreenData  缓存参数
   * @param downloadFileName 保存在数据库中的值
   */
  public final void updateHalfScreenCache(JSONObject halfScreenData, String downloadFileName) {
    // A null argument is ignored, leaving both the in-memory object and the stored row unchanged.
    if (halfScreenData != null) {
      AdUtils.logDebugText("更新半屏广告缓存...");
      // The object set here is returned by the getter as is, with no expiry check, because that
      // check runs only when the field is null.
      halfScreenCache = halfScreenData;
      saveToDb(0, halfScreenData, downloadFileName);
    }
  }

  public final JSONObject getHalfScreenCache() {
	// 通过判断halfScreenCache的值，防止每次用同一个实例，操作耗时
    if (halfScreenCache == null) {
      String json_str = readCacheRow(0);
      if (json_str != null) {
        AdUtils.logDebugText("从数据库恢复缓存...");
        JSONObject json = null;
        JSONTokener jsonParser = new JSONTokener(json_str);
        try {
          json = new JSONObject(jsonParser);
          /* 检查是否过期 */
          JSONObject tmp_obj = json.getJSONObject("ret_data");
          JSONArray array = null;
          array = tmp_obj.getJSONArray("ad_list");
          // Only the first entry of ad_list decides expiry. An empty list, or a missing ret_data,
          // ad_list or expire, throws JSONException and ends in the catch below.
          tmp_obj = (JSONObject) array.get(0);
          Long expire = tmp_obj.getLong("expire");
          // Milliseconds are divided down to seconds before the comparison, so expire is compared
          // as seconds.
          Long cur_time = System.currentTimeMillis() / 1000;
          AdUtils.logDebugText("当前时间戳:" + cur_time + ", 广告下线时间: " + expire);
          // Example: with expire 500, a current time of 499 keeps the ad, and 500 clears it.
          if (cur_time >= expire) {
            AdUtils.logDebugText("当前时间大于广告下线时间，清除半屏广告缓存");
            // 下线后，清除缓存
            clearCache(0);
            json = null;
          }
        } catch (JSONException e) {
          Log.e("UMOBSDK", "从缓存数据构造JSON对象出错");
          e.printStackTrace();
          json = null;
        }
        // A null result keeps the field null, so the next call queries the database again.
        halfScreenCache = json;
      }
    }

    return halfScreenCache;
  }

  /**
   * Same reload-and-expire path as the half-screen getter, for row type 1.
   */
  public final JSONObject getFullScreenCache() {
    if (fullScreenCache == null) {
      String json_str = readCacheRow(1);
      if (json_str != null) {
        AdUtils.logDebugText("从数据库恢复缓存...");
        JSONObject json = null;
        JSONTokener jsonParser = new JSONTokener(json_str);
        try {
          json = new JSONObject(jsonParser);
          /* 检查是否过期 */
          JSONObject tmp_obj = json.getJSONObject("ret_data");
          JSONArray array = null;
          array = tmp_obj.getJSONArray("ad_list");
          tmp_obj = (JSONObject) array.get(0);
          Long expire = tmp_obj.getLong("expire");
          Long cur_time = System.currentTimeMillis() / 1000;
          AdUtils.logDebugText("当前时间戳:" + cur_time + ", 广告下线时间: " + expire);
          // Same rule as the half-screen cache: seconds, and equal counts as expired.
          if (cur_time >= expire) {
            AdUtils.logDebugText("当前时间大于广告下线时间，清除全屏广告缓存");
            clearCache(1);
            json = null;
          }
        } catch (JSONException e) {
          Log.e("UMOBSDK", "从缓存数据构造JSON对象出错");
          e.printStackTrace();
          json = null;
        }

        fullScreenCache = json;
      }
    }

    return fullScreenCache;
  }

  /**
   * Same as the half-screen update, for type 1: null is ignored, and the memory and the row are
   * updated together.
   */
  public final void updateFullScreenCache(JSONObject fullScreenData, String downloadFileName) {
    if (fullScreenData != null) {
      AdUtils.logDebugText("更新全屏广告缓存...");
      fullScreenCache = fullScreenData;
      saveToDb(1, fullScreenData, downloadFileName);
    }
  }

  /**
   * 根据type类型返回半屏或者全屏其中一种缓存
   * @param type 类型 0：半屏，1：全屏幕
   * @return halfScreenCache 或者 fullScreenCache
   */
  public final JSONObject getCache(int type) {
    final JSONObject result;

    // Types other than 0 and 1 return null without touching the database.
    if (type == 1) {
      result = this.getFullScreenCache();
    } else if (type == 0) {
      result = this.getHalfScreenCache();
    } else {
      result = null;
    }

    return result;
  }
}
