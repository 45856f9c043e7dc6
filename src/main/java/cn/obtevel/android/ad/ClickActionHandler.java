/*
 * Runs the click actions of an ad response. runClickActions stores the context, controller and
 * response in fields, then sends each launchable action to executeIntent, which proceeds only if
 * the intent resolves to an activity. URL actions first record the ad key, app name and file name
 * in the AdImageBuilder cache. They then open a browser, start the intent, or go to
 * performDownload, which offers to open an installed package, install a downloaded file, or start
 * a download. The dialog listeners call back through the static accessors and downloadApp, which
 * read the same fields and cache, so runClickActions must run first.
 */
package cn.obtevel.android.ad;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import cn.obtevel.android.download.AdSession;
import cn.obtevel.android.ad.util.AdUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 点击广告处理器<br>
 *<br>
 *         运行联盟广告的intent
 */
final class ClickActionHandler {

	/* 广告展示页的上下文 */
	Context context;

	/* 广告展示处理器引用 */
	AdController callback;

	/* 从服务器获得的广告数据 */
	AdResponse adData;

	/**
	 * Its cache holds "id", "appname" and "filename", which downloadApp and the dialog messages
	 * read back later.
	 */
	private AdImageBuilder appInfo;

	/*
	 * 客户端初始化
	 */
	ClickActionHandler() {
		this.context = null;
		this.callback = null;
		this.adData = null;
		this.appInfo = new AdImageBuilder();
	}

	/**
	 * These static accessors let the listener classes reach the handler's controller, context and
	 * download method.
	 */
	static AdController getCallback(ClickActionHandler handler) {
		return handler.callback;
	}

	static void startDownload(ClickActionHandler handler, String url) {
		handler.downloadApp(url);
	}

	static Context getContext(ClickActionHandler handler) {
		return handler.context;
	}

	/*
	 * Run actions.
	 */
	protected final boolean runClickActions(Context context,
			AdController callback, AdResponse adData) {
		// An exception in any action stops the remaining actions and returns false;
		// executeIntent's own result does not affect the return value.
		try {
			this.callback = callback;
			this.adData = adData;
			this.context = context;
			for (AdClickAction action : (ArrayList<AdClickAction>) adData.getAdItems()) {
				if (action.getActionType() == null) {
					AdUtils.logError(this, "非法的动作类型");
				} else if (!action.isLaunchable()) {
					AdUtils.logError(this, "运行软件失败，原因是没有建立app的intent");
				} else {
					AdUtils.logDebug(this, "执行点击动作");
					executeIntent(action.getIntent(), action);
				}
			}
		} catch (Exception e) {
			AdUtils.logException(e);
			return false;
		}
		return true;
	}

	/*
	 * Execute click actions
	 */
	private boolean executeIntent(Intent intent, AdClickAction action) {
		boolean success = false;
		
		String targetType = action.getTargetType();
		String actionType = action.getActionType();
		boolean installConfirm = action.isInstallConfirm();
		int confirmType = action.getConfirmType();
		PackageManager pm = context.getPackageManager();
		action.isAutoRun();

		if (pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
			try {
				if (ActionType.ACTION_URL.getKey().equals(actionType)) {
					String url = intent.getDataString();
					AdUtils.logDebug(this, "打开目标URL：" + url);
					// These entries overwrite those of the previous URL action, so a later
					// download uses the values of the most recent one.
					appInfo.getCache().put("id", adData.getAdKey());
					action.getTargetType();
					action.getUrl();
					appInfo.getCache().put("appname", action.getAppName());
					appInfo.getCache().put("filename",	action.getDownloadFileName());
					action.isReportClick();
					// 按目标类型的序号分派
					switch (TargetType.fromKey(targetType).ordinal()) {
					case 3:
						performDownload(url, action, installConfirm, confirmType);
						break;
					case 4:
						// The stock browser component is tried first when its package is
						// installed.
						if (DeviceInfo.getInstance().isPackageInstalled(
										context, "com.android.browser")) {
							AdUtils.logVerbose(this, "使用Chrom浏览器打开链接");
							intent.setClassName("com.android.browser",
									"com.android.browser.BrowserActivity");
						}
						// If the explicit browser component does not resolve, clearing it lets the
						// system choose any handler for the URL.
						if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
							AdUtils.logDebugText("默认浏览器不存在...");
							intent.setComponent(null);
						}
						context.startActivity(intent);
						break;
					case 5:
						context.startActivity(intent);
						break;
					default:
						context.startActivity(intent);
						break;
					}
				} else if (ActionType.ACTION_LAUNCH_APP.getKey().equals(actionType)) {
					AdUtils.logDebug(this, "执行app:" + intent.toString());
					try {
						context.startActivity(intent);
					} catch (Exception e) {
						AdUtils.logException(e);
						return success;
					}
				} else {
					context.startActivity(intent);
				}
				success = true;
			} catch (Exception e) {
				Log.e("UMOBSDK", "Error happened in doAction!");
				AdUtils.logException(e);
			}
		} else {
			Log.e("UMOBSDK", "无法执行制定的intent:  " + intent.getAction());
		}

		return success;
	}

	/**
	 * Checks run in order: an already installed package offers to open it, a non-null install
	 * intent offers installation, and otherwise a download is started or confirmed.
	 */
	private void performDownload(String url, AdClickAction action,
			final boolean installConfirm, int confirmType) {
		AdUtils.logVerbose(this, "开始下载事件处理");
		String adPackageName = action.getAdPackageName();
		// A blank package name skips the installed-apps scan.
		if (adPackageName != null && !adPackageName.trim().equals("")) {
	        List<PackageInfo> packages = AdImageBuilder.getInstalledUserApps(context);
	        for(PackageInfo pi : packages) {
	            if (pi.packageName.equals(adPackageName)) {
					AdUtils.createDialogBuilder(context).setTitle("打开应用")
							.setMessage("该应用已安装，是否需要打开？")
							.setPositiveButton("确定",new LaunchInstalledAppListener(this, adPackageName))
							.setNegativeButton("取消", new CancelListener())
							.show();
					// Returning here stops the download flow once the app is found to be
					// installed.
					return;
	            }
			}
		}
		String fileName = action.getDownloadFileName();
		
		Intent installIntent = AdSession.buildInstallIntent(context, url, fileName);
		// A non-null install intent is treated as the file already being present, and it is logged
		// as downloaded.
		if (installIntent != null) {
			AdUtils.logVerbose(this, (String) appInfo.getCache().get("appname") + "：已下载");
			if (installConfirm) {
				AdUtils.createDialogBuilder(context).setTitle("安装")
						.setMessage((String) appInfo.getCache().get("appname") + "已经下载是否现在安装?")
						.setNegativeButton("否", new DeclineListener())
						.setPositiveButton("是", new InstallListener(this, installIntent))
						.show();
			} else {
				context.startActivity(installIntent);
			}
		} else {
			if (installConfirm) {
				// With confirmType 0, the controller's download button is rebound so the download
				// starts only when that button is pressed; any other value shows a confirmation
				// dialog instead.
				switch (confirmType) {
				case 0:
					callback.getDownloadButton()
							.setOnClickListener(new DownloadButtonListener(this, url));
					break;
				default:
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage(
							"是否下载"+(String) appInfo.getCache().get("appname") + "?")
							.setPositiveButton("确定", new DownloadConfirmListener(this, url))
							.setNegativeButton("取消", new NoOpClickListener())
							.show();
					break;
				}
			} else {
				downloadApp(url);
			}
		}
	}

	/**
	 * Reads the file name and app name from the shared cache rather than from an action, so
	 * runClickActions must have filled the cache first.
	 */
	private void downloadApp(String url) {
		AdUtils.logDebug(this, "开始下载应用！！ url:" + url);
		AdSession.download(url, (String) appInfo.getCache().get("filename"),
				(String) appInfo.getCache().get("appname"), context, new DownloadProgressCallback(this));
	}
}
