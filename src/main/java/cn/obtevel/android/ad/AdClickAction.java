/*
 * Builds, from one JSON ad item, the intent to run when the ad is clicked, together with the
 * download and install settings read alongside it. The constructor sets the action type to the URL
 * key and picks a target type from ad_type. For ad_type 1 it resolves a download file name from
 * AdCache or through the owning AdResponse. It then switches on the action type's ordinal to turn
 * the click URL into a data URI and an Intent. For the launch-app case, buildLaunchAppIntent
 * builds the intent and can clear launchable when no exported activity resolves it, and callers
 * read every result through the getters.
 */
package cn.obtevel.android.ad;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import cn.obtevel.android.ad.util.AdUtils;

import org.json.JSONObject;

/**
 * 点击后要执行的动作
 */
final class AdClickAction {

	private String actionType;
	
	private String url;
	
	private String targetType;
	
	private String emailBody;
	
	private String emailSubject;
	
	private String appName;
	
	private String downloadFileName;
	
	private String adPackageName;
	
	/**
	 * Defaults to true when install_confirm is absent, so installs ask the user unless the item
	 * opts out.
	 */
	private boolean installConfirm;
	
	/**
	 * When the slot config state is 1 this defaults to 1, otherwise to 0; ClickActionHandler
	 * treats 0 as rebinding the download button and any other value as showing a confirmation
	 * dialog.
	 */
	private int confirmType;
	
	private boolean autoRun;

	/**
	 * 根据提供的txt构造IntentAction
	 */
	private Intent intent;

	/**
	 * Starts true and can only be cleared by buildLaunchAppIntent; ClickActionHandler skips
	 * actions where it is false.
	 */
	private boolean launchable;
	
	private boolean reportClick;

	/**
	 * Supplies the slot config, the context and file name resolution; it must be non-null because
	 * the constructor dereferences it.
	 */
	private AdResponse owner;

	protected AdClickAction(AdResponse owner, JSONObject txt) {
		// The intent is built in this local and copied into the field only at the end, so the
		// field stays null on every path that builds none.
		Intent intent = null;
		this.actionType = null;
		this.url = null;
		this.targetType = null;
		this.emailBody = null;
		this.emailSubject = null;
		this.appName = null;
		this.downloadFileName = null;
		this.adPackageName = null;
		this.installConfirm = false;
		this.confirmType = 0;
		this.autoRun = false;
		this.intent = null;
		this.launchable = false;
		this.reportClick = false;
		this.owner = owner;
		this.launchable = true;
		this.actionType = ActionType.ACTION_URL.getKey();
		this.url = txt.optString("click_url", null);
		// A missing or 0 ad_type gives the OUTAPP_UDB target and any other value gives DOWNLOAD. A
		// file name is resolved only for exactly 1, so ad_type 2 gets a DOWNLOAD target with a
		// null file name.
		int adType = txt.optInt("ad_type", 0);
		if (adType == 0) {
			this.targetType = TargetType.OUTAPP_UDB.getKey();
		} else {
			this.targetType = TargetType.DOWNLOAD.getKey();
		}
		txt.optString("loadingtype", "0");
		this.emailBody = txt.optString("email_body", null);
		this.emailSubject = txt.optString("email_subject", null);
		this.appName = txt.optString("app_name", "");
		if (adType == 1) {
			if (this.owner.getSlotConfig() != null&&
					this.owner.getSlotConfig().getState() == 1) {
				// The slot's spot type is used as the cache id for the cached file name.
				int cacheId = this.owner.getSlotConfig().getSpotType();
				if (this.owner.getSlotConfig().isFromCache()) {
					String fileNameCached = AdCache.getInstance(this.owner.context).getCachedFileName(cacheId);
					this.downloadFileName = fileNameCached;
					AdUtils.logDebugText("正在从缓存获取downloadapp_filename...");
					// If the cache has no name for this spot, the name is resolved from the URL
					// and app name instead.
					if (null == fileNameCached) {
						AdUtils.logDebugText("从缓存获取downloadapp_filename为空，联网获取...");
						this.downloadFileName = owner.resolveFileName(url, appName);
					}
				} else {
					this.downloadFileName = owner.resolveFileName(url, appName);
				}
			} else {
				this.downloadFileName = owner.resolveFileName(url, appName);
			}			
		}
		this.adPackageName = txt.optString("ad_pkg_name", "");
		AdUtils.logDebug(this,"获取到下载文件名:" + this.downloadFileName);
		this.installConfirm = txt.optBoolean("install_confirm",true);
		// The confirm_type default depends on the slot state, but an explicit confirm_type in the
		// JSON always wins.
		if (this.owner.getSlotConfig() != null&&
				this.owner.getSlotConfig().getState() == 1) {
			this.confirmType = txt.optInt("confirm_type", 1);
		} else {
			this.confirmType = txt.optInt("confirm_type", 0);
		}
		this.autoRun = txt.optBoolean("auto_run", false);
		this.reportClick = txt.optBoolean("report_click", false);
		if (this.actionType == null) {
			AdUtils.logError(this.owner, "Invalid action type!");
		} else {
			String action = null;
			String data = null;
			String extraTextKey = null;

			// 按动作类型的序号分派
			switch (ActionType.fromKey(this.actionType).ordinal()) {
			case 0:
			case 5:
				if (this.url == null) {
					AdUtils.logError(this.owner, "URL is null!");
					break;
				}
				action = Intent.ACTION_VIEW;
				data = this.url;
				break;
			case 2:
				if (this.url == null) {
					AdUtils.logError(this.owner, "Map data is null!");
					break;
				}
				action = Intent.ACTION_VIEW;
				// A map URL such as "39.9,116.4" becomes the URI "geo:39.9,116.4".
				data = "geo:" + this.url;
				break;
			case 3:
				if (this.url == null) {
					AdUtils.logError(this.owner, "SMS destination is null!");
					break;
				}
				action = Intent.ACTION_SENDTO;
				data = "smsto:" + this.url;
				// SMS actions carry the body under the "sms_body" extra, while mail actions use
				// EXTRA_TEXT below.
				extraTextKey = "sms_body";
				break;
			case 4:
				if (this.url == null) {
					AdUtils.logError(this.owner, "Mail destination is null!");
					break;
				}
				action = Intent.ACTION_SENDTO;
				data = "mailto:" + this.url;
				extraTextKey = Intent.EXTRA_TEXT;
				break;
			case 6:
				if (this.url == null) {
					AdUtils.logError(this.owner, "TEL number is null!");
					break;
				}
				action = Intent.ACTION_DIAL;
				data = "tel:" + this.url;
				break;
			case 7:
			case 8:
				if (this.url == null) {
					AdUtils.logError(this.owner, "URL is null!");
					break;
				}
				action = Intent.ACTION_VIEW;
				data = this.url;
				break;
			case 9:
				if (this.url == null) {
					AdUtils.logError(this.owner, "URL is null!");
					break;
				}
				// The launch-app case builds its own intent and breaks before data is set, so the
				// generic URI step below is skipped for it.
				Uri appUri = Uri.parse(this.url);
				if (appUri != null) {
					intent = buildLaunchAppIntent(appUri);
					break;
				}
				data = this.url;
				break;
			default:
				AdUtils.logError(this.owner, "非法的点击动作类型");
				break;
			}

			if (data != null) {
				Uri dataUri = Uri.parse(data);
				if (dataUri != null) {
					AdUtils.logDebug(this.owner, "Intent uri:" + dataUri.toString());
					intent = new Intent(action, dataUri);
					// NEW_TASK lets the intent be started from a non-Activity context.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// The body is attached only for the cases that chose an extra key, which are
					// SMS and mail.
					if (this.emailBody != null && extraTextKey != null) {
						intent.putExtra(extraTextKey, this.emailBody);
					}
					if (this.emailSubject != null && this.actionType.equals(ActionType.ACTION_MAIL.getKey())) {
						intent.putExtra(Intent.EXTRA_SUBJECT, this.emailSubject);
					}
				} else {
					AdUtils.logError(this.owner, "创建操作url失败...");
				}
			}
		}
		
		this.intent = intent;
	}
	
	private Intent buildLaunchAppIntent(Uri appUri) {
		AdUtils.logDebug(owner, "Launch App Uri = " + appUri);
		String scheme = appUri.getScheme();
		Intent appIntent;
		if ("umoblaunchapp".equalsIgnoreCase(scheme)) {
			String pkgName = appUri.getHost();
			String activity = appUri.getPath();
			String queryParamsStr = appUri.getQuery();
			AdUtils.logVerbose(this, "pkgName: " + pkgName + "activityName: " + activity + "queryParams: "
                    + queryParamsStr);

			if(pkgName == null || pkgName.equals(""))
			{
				AdUtils.logError(owner, "Package name is null or empty.");
				// Returning null leaves the constructor with no intent for this action.
				return null;
			}

			if(activity == null || activity.equals(""))
			{
				AdUtils.logVerbose(owner, "Activity is null");
				PackageManager pm = AdResponse.getContextOf(owner).getPackageManager();
				// With no activity named, the package's own launch intent is used; it is null when
				// the package is not installed or has no launcher activity.
				appIntent = pm.getLaunchIntentForPackage(pkgName);
				if (appIntent != null) {
					appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
			}
			else{
				AdUtils.logVerbose(owner, "Activity is not null");
				activity = activity.substring(1);
				appIntent = new Intent();

				ComponentName className = new ComponentName(pkgName, activity);
				appIntent.setComponent(className);
			}
			
			// 未安装的应用没有启动intent，此时不再附加参数
			if (appIntent != null && queryParamsStr != null && !queryParamsStr.equals("")) {
				AdUtils.logDebug(owner,
	                    "QueryParams : " + queryParamsStr);
				// "a=1&b=2" is split into pairs, and each pair is added as a string extra, such as
				// a→"1" and b→"2".
				String[] queryParams = queryParamsStr.split("&");
				for (String param : queryParams) {
					String[] keyAndValue = param.split("=");
					appIntent.putExtra(keyAndValue[0], keyAndValue[1]);
				}
			}
		} else {
			appIntent = new Intent(Intent.ACTION_VIEW, appUri);
		}
		
		ResolveInfo resolve = (appIntent != null)?
                AdResponse.getContextOf(owner).getPackageManager()
                        .resolveActivity(appIntent, PackageManager.MATCH_DEFAULT_ONLY) : null;
		// A null intent, an intent that resolves to nothing, or one that resolves to an activity
		// not exported to other apps marks the action as not launchable.
		if (resolve == null || (resolve.activityInfo != null && !resolve.activityInfo.exported)) {
			launchable = false;
		}
		
		return appIntent;
	}

	protected final String getActionType() {
		return actionType;
	}

	protected final String getUrl() {
		return url;
	}

	protected final String getTargetType() {
		return targetType;
	}

	protected final String getAppName() {
		return appName;
	}

	protected final boolean isInstallConfirm() {
		return installConfirm;
	}

	protected final int getConfirmType() {
		return confirmType;
	}

	protected final boolean isAutoRun() {
		return autoRun;
	}

	/**
	 * This is null when the URL was missing or no intent could be built.
	 */
	protected final Intent getIntent() {
		return intent;
	}

	protected final boolean isLaunchable() {
		return launchable;
	}

	protected final boolean isReportClick() {
		return reportClick;
	}

	protected final String getDownloadFileName() {
		return downloadFileName;
	}

	protected final String getAdPackageName() {
		return adPackageName;
	}
}
