/*
 * Turns the server's JSON config reply into an AdConfig and replaces out-of-range values with
 * defaults. It then copies each received setting into both the AdSettings singleton and one
 * ContentValues row, which AdDatabaseHelper.updateConfData writes. Fields start at markers for
 * "absent", mostly -1 or null, and a field is stored only when it has left its marker. Keys
 * missing from the reply therefore leave earlier stored settings alone. Callers in the package can
 * read only the request interval and the disabled flag.
 */
package cn.obtevel.android.ad;

import android.content.ContentValues;
import android.content.Context;

import cn.obtevel.android.ad.util.AdUtils;

import org.json.JSONObject;

public final class AdConfig {

	private Context context;

	/**
	 * Request interval: -1 when the reply lacks it, and otherwise 0 or a value from 20 to 200 once
	 * parse has run.
	 */
	private int refreshInterval;
	/**
	 * Refresh interval used when no ad is available
	 */
	private int noAdRefreshInterval;
	private int preload;
	private boolean adsDisabled;
	private int adsStatus;
	private String aid;
	private String slotHost;
	private String statHost;
	private int adCacheCount;
	private int imgMaxAge;
	private int showThreshold;
	private int spotThreshold;
	private int spotShowDuration;
	private int openWatermark;
	private String bgColor;
	private String textColor;
	private int transparent;
	private String prov;
	private String city;
	private String isp;
	private String adCode;
	private String icCode;
	private long timestamp;
	private int mode;

	/**
	 * Private, so instances come only from parse; the values set here mark fields the reply has
	 * not supplied, such as -1 for absent numbers and null for absent strings.
	 */
	private AdConfig( Context context){
		
		this.context = null;
		this.refreshInterval = 0;
		this.noAdRefreshInterval = 0;
		this.preload = -1;
		this.adsDisabled = false;
		this.adsStatus = -1;
		this.aid = null;
		this.slotHost = null;
		this.statHost = null;
		this.adCacheCount = 0;
		this.imgMaxAge = 7;
		this.showThreshold = -1;
		this.spotThreshold = 1;
		this.spotShowDuration = 5;
		this.openWatermark = -1;
		this.bgColor = null;
		this.textColor = null;
		this.transparent = 255;
		this.prov = null;
		this.city = null;
		this.isp = null;
		this.adCode = null;
		this.icCode = null;
		this.timestamp = -1L;
		this.mode = 0;

		this.context = context;
	}
	
	/**
	 * Returns null, with nothing stored, unless ret_code equals 200; a missing ret_code reads as 0
	 * and also yields null. When ret_code is 200, ret_data must be present, because its fields are
	 * read without a null check.
	 */
	public static AdConfig parse(Context context,
			JSONObject jdata) {

		AdConfig result = null;
		AdConfig recipient = new AdConfig(context);

		// The do-while(false) block lets the early break skip all parsing and storage and fall
		// through to return null.
		do {
			int retCode = jdata.optInt("ret_code");
			if (retCode != 200)
				break;
			JSONObject dataset = jdata.optJSONObject("ret_data");
			recipient.aid = dataset.optString("ai", null);
			JSONObject host = dataset.optJSONObject("host");
			if (host != null) {
				recipient.slotHost = host.optString("slot", null);
				recipient.statHost = host.optString("stat", null);
			}

			// Only 0 disables ads; any other value, including a missing key read as -1, leaves
			// them enabled, and -1 also keeps the flag out of storage below.
			recipient.adsStatus = dataset.optInt("ads_status", -1);
			if (recipient.adsStatus == 0) {
				recipient.adsDisabled = true;
			} else {
				recipient.adsDisabled = false;
			}
			AdUtils.logVerbose(recipient, "AD disabled:" + recipient.adsDisabled);

			// -1 (absent) and 0 pass through unchanged; for example 10 or 500 become 20, while 60
			// stays 60.
			recipient.refreshInterval = dataset.optInt("refresh_interval", -1);
			// Valid range 20~200
			if (recipient.refreshInterval != -1
					&& recipient.refreshInterval != 0
					&& (recipient.refreshInterval > 200 || recipient.refreshInterval < 20)) {
				// set to the default value
				recipient.refreshInterval = 20;
			}
			AdUtils.logVerbose(recipient, "Request interval:" + recipient.refreshInterval);

			// Falls back to the already normalized request interval when absent, but is not
			// range-checked here, so a value such as 5 is parsed yet skipped by the storage check
			// below.
			recipient.noAdRefreshInterval = dataset.optInt("noad_refresh_interval", recipient.refreshInterval);
			AdUtils.logVerbose(recipient, "No Ad Request interval:" + recipient.noAdRefreshInterval);

			// Missing or unknown preload values become 2, so only 0, 1 or 2 remain after this.
			recipient.preload = dataset.optInt("preload", 2);
			if( recipient.preload != 0 && recipient.preload != 1 && recipient.preload != 2 ){
				recipient.preload = 2;
			}
			AdUtils.logVerbose(recipient, "Preload:" + recipient.preload);

			recipient.mode = dataset.optInt("mode", -1);
			recipient.adCacheCount = dataset.optInt("ad_num", -1);
			// Zero, negative or missing ages become 7, so imgMaxAge is never -1 after this point.
			recipient.imgMaxAge = dataset.optInt("img_max_age", -1);
			if (recipient.imgMaxAge <= 0) {
				recipient.imgMaxAge = 7;
			}
			// Accepts 1 to 100; a missing key, 0 or 150 all become 20.
			recipient.showThreshold = dataset.optInt(
					"show_threshold", -1);
			if (recipient.showThreshold <= 0
					|| recipient.showThreshold > 100) {
				// Set to default value
				recipient.showThreshold = 20;
			}
			// Values of 1 or less or above 100 become 1, so the result lies in 1 to 100; for
			// example 0 and 150 both become 1, while 50 stays 50.
			recipient.spotThreshold = dataset.optInt(
					"spot_threshold", -1);
			if (recipient.spotThreshold <= 1
					|| recipient.spotThreshold > 100) {
				// Set to default value
				recipient.spotThreshold = 1;
			}
			recipient.spotShowDuration = dataset.optInt(
					"spot_show_duration", -1);
			// Durations outside 1 to 20, including a missing key, become 5.
			if (recipient.spotShowDuration <= 0
					|| recipient.spotShowDuration > 20) {
				recipient.spotShowDuration = 5;
			}
			
			recipient.openWatermark = dataset.optInt("open_watermark", -1);
			// Anything but 0 or 1, including a missing key, becomes 1, so the watermark flag
			// always holds 0 or 1 after parsing.
			if(( recipient.openWatermark != 1) && ( recipient.openWatermark != 0 ) ) {
				recipient.openWatermark = 1;
			}

			// Colors and transparency change only when a style object is present; otherwise the
			// colors stay null and transparent stays 255.
			JSONObject style = dataset.optJSONObject("style");
			if (style != null) {
				recipient.bgColor = style.optString("bg_color", null);
				// A color that fails AdUtils.isColorValid becomes an empty string rather than
				// null, so it is still written below and overwrites any stored color.
				if (!AdUtils.isColorValid(recipient.bgColor)) {
					recipient.bgColor = "";
				}
				recipient.textColor = style.optString("fg_color", null);
				if (!AdUtils.isColorValid(recipient.textColor)) {
					recipient.textColor = "";
				}
				// Out-of-range or missing transparency is replaced with 255, keeping the value
				// within 0 to 255.
				recipient.transparent = style.optInt("transparent", -1);
				if (recipient.transparent < 0
						|| recipient.transparent > 255) {
					recipient.transparent = 255;
				}
			}

			// Location fields are copied only when a cp object exists; each absent string stays
			// null and an absent tm stays -1, and the storage steps skip those values.
			JSONObject cityProvider = dataset.optJSONObject("cp");
			if (cityProvider != null) {
				recipient.prov = cityProvider.optString("prov", null);
				recipient.city = cityProvider.optString("city", null);
				recipient.isp = cityProvider.optString("isp", null);
				recipient.adCode = cityProvider.optString("ac", null);
				recipient.icCode = cityProvider.optString("ic", null);
				recipient.timestamp = cityProvider.optLong("tm", -1L);
			}
			AdUtils.logDebug(recipient, "Update config to DB");
			AdDatabaseHelper databaseHelper = AdDatabaseHelper
					.getInstance(recipient.context);
			// One ContentValues gathers every field to persist so the database sees a single
			// updateConfData call, while AdSettings is updated field by field in the same order.
			ContentValues cv = new ContentValues();
			// The earlier clamp replaced every other value with 20, so this condition holds for
			// any refreshInterval that reaches this point.
			if (recipient.refreshInterval == -1
					|| recipient.refreshInterval == 0
					|| (recipient.refreshInterval >= 20 && recipient.refreshInterval <= 200)) {
				cv.put("_interval",
						recipient.refreshInterval);
				AdSettings.getInstance().setRequestInterval(recipient.refreshInterval);
			}

			if (recipient.noAdRefreshInterval == -1 || recipient.noAdRefreshInterval == 0
					|| (recipient.noAdRefreshInterval >= 20 && recipient.noAdRefreshInterval <= 200)) {
				cv.put("_noad_interval",
						recipient.noAdRefreshInterval);
				AdSettings.getInstance().setNoAdRefreshInterval(recipient.noAdRefreshInterval);
			}
			// An empty aid is treated like a missing one and is not stored.
			if (recipient.aid != null && recipient.aid.length() > 0) {
				cv.put("_aid", recipient.aid);
				AdSettings.getInstance().setAid(recipient.aid);
			}
			if (recipient.mode != -1 ){
				cv.put( "_mode", Integer.valueOf(recipient.mode));
				AdSettings.getInstance().setMode(recipient.mode);
			}
			if (recipient.adsStatus != -1) {
				cv.put("_dis_flag",
						recipient.adsDisabled);
				AdSettings.getInstance().setClosed(recipient.adsDisabled);
			}
			if (recipient.slotHost != null) {
				cv.put("_slot_host", recipient.slotHost);
				AdSettings.getInstance().setSlotHost(recipient.slotHost);
			}
			if (recipient.statHost != null) {
				cv.put("_stat_host", recipient.statHost);
				AdSettings.getInstance().setStatHost(recipient.statHost);
			}
			// Always true after the earlier normalization of preload.
			if (recipient.preload == 0
					|| recipient.preload == 1
					|| recipient.preload == 2) {
				cv.put("_preload",
						Integer.valueOf(recipient.preload));
				AdSettings.getInstance().setPreloadType(recipient.preload);
			}
			if (recipient.adCacheCount != -1) {
				cv.put("_ad_cache_count",
						Integer.valueOf(recipient.adCacheCount));
				AdSettings.getInstance();
				// warmUp takes no argument, so the received count reaches only the
				// database here.
				AdSettings.warmUp();
			}
			// imgMaxAge, showThreshold, spotThreshold, spotShowDuration, openWatermark and
			// transparent were all normalized above and can no longer be -1, so these blocks
			// always store them.
			if (recipient.imgMaxAge != -1) {
				cv.put("_img_max_age",
						Integer.valueOf(recipient.imgMaxAge));
				AdSettings.getInstance().setImgMaxAge(recipient.imgMaxAge);
			}
			if (recipient.showThreshold != -1) {
				cv.put("_show_threshold",
						Integer.valueOf(recipient.showThreshold));
				AdSettings.getInstance().setShowThreshold(recipient.showThreshold);
			}
			if (recipient.spotThreshold != -1) {
				cv.put("_spot_threshold",
						Integer.valueOf(recipient.spotThreshold));
				AdSettings.getInstance().setSpotThreshold(recipient.spotThreshold);
			}
			if (recipient.spotShowDuration != -1) {
				cv.put("_spot_show_duration",
						Integer.valueOf(recipient.spotShowDuration));
				AdSettings.getInstance().setSpotShowDuration(recipient.spotShowDuration);
			}
			
			if (recipient.openWatermark != -1) {
				cv.put("_open_watermark",
						Integer.valueOf(recipient.openWatermark));
				AdSettings.getInstance().setOpenWatermark(recipient.openWatermark);
			}
			
			// Null only when no style object arrived; an invalid color arrives here as an empty
			// string.
			if (recipient.bgColor != null) {
				cv.put("_bg_color",
						recipient.bgColor);
				AdSettings.getInstance().setBackgroundColor(recipient.bgColor);
			}
			if (recipient.textColor != null) {
				cv.put("_text_color",
						recipient.textColor);
				AdSettings.getInstance().setTextColor(recipient.textColor);
			}
			if (recipient.transparent != -1) {
				cv.put("_transparent",
						Long.valueOf(recipient.transparent));
				AdSettings.getInstance().setTransparent(recipient.transparent);
			}
			if (recipient.prov != null) {
				cv.put("_prov", recipient.prov);
				AdSettings.getInstance().setProvince(recipient.prov);
			}
			if (recipient.city != null) {
				cv.put("_city", recipient.city);
				AdSettings.getInstance().setCity(recipient.city);
			}
			if (recipient.isp != null) {
				cv.put("_isp", recipient.isp);
				AdSettings.getInstance().setIsp(recipient.isp);
			}
			if (recipient.adCode != null) {
				cv.put("_ac",
						recipient.adCode);
				AdSettings.getInstance().setAdCode(recipient.adCode);
			}
			if (recipient.icCode != null) {
				cv.put("_ic",
						recipient.icCode);
				AdSettings.getInstance().setIcCode(recipient.icCode);
			}
			if (recipient.timestamp != -1L) {
				cv.put("_tm",
						Long.valueOf(recipient.timestamp));
				AdSettings.getInstance().setTimestamp(recipient.timestamp);
			}
			databaseHelper.updateConfData(cv);

			// Only a fully processed reply reaches this assignment, so a non-null return means
			// AdSettings and the database were both updated.
			result = recipient;
		} while (false);

		return result;
	}
	
	/**
	 * Returns the normalized interval: -1, 0, or a value from 20 to 200.
	 */
	protected final int getRefreshInterval(){
		return this.refreshInterval;
	}

	/**
	 * True only when the reply's ads_status was 0.
	 */
	protected final boolean isAdsDisabled(){
		return this.adsDisabled;
	}
}
