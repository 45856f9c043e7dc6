/*
 * Runs the ad flow for either a banner view (the protected constructor, given a UMOBAdView) or
 * spot ads (the public constructor, given a listener and spot type). Both constructors check the
 * setup, copy the stored config row into the AdSettings singleton, then start an AdLoadThread
 * through connectMaster; onInitResult takes the initialization result and moves on to refresh
 * (banner) or requestAd (spot). refresh and requestAd start AdFetchThread workers, and onAdResult
 * either handles a failed response or hands a good one to a LoadTask thread. The flags requesting,
 * initCheckNeeded, initWaiting and initFailed, with their retry counters, are shared across these
 * calls and decide whether each new request may start.
 */
package cn.obtevel.android.ad;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.widget.Button;

import cn.obtevel.android.ad.util.AdUtils;

import java.net.HttpURLConnection;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 广告流程控制类
 */
public final class AdController {
	// 广告View
	private UMOBAdView adView;

	/**
	 * Set only by the banner constructor, so it stays null on a spot-mode controller.
	 */
	private ViewStyle adStyle = null;

	// 是否正在上报已存的统计
	private boolean sendingStoredStats = false;

	// 是否正在请求
	private boolean requesting = false;

	// 是否需要检查初始化状态
	private boolean initCheckNeeded = false;

	// 初始化是否在等待的状态
	private boolean initWaiting = false;

	// 构造函数是否已经执行过
	private boolean constructed = false;

	// 上下文实例
	private Context context;

	// 初始化尝试的次数
	private int initRetryCount = 0;

	// 初始化等待的次数
	private int initWaitCount = 0;

	// 预读次数
	private int preloadCount = 0;

	// 预读类型
	private int preloadType = 1;

	// 是否初始化失败
	private boolean initFailed = false;

	// 主线程的handler
	private static Handler handler = new Handler();

	// 插屏广告模式
	private boolean spotMode = false;

	// 是否处于预读状态
	private boolean preloadingFlag = false;

	// 监听
	private UMOBSpotAdListener listener;

	// 广告类型
	private int adType;

	// 请求的插屏类型
	private int spotType;

	/**
	 * Each entry is read by buildPlanMaterials as a string of the form "planId,matId".
	 */
	private Vector planMaterials = new Vector();

	// 是否正在获取插屏广告
	private boolean fetchingSpotAd = false;

    /**
     * AdController构造器
     */
    public AdController(Context ctx, UMOBSpotAdListener listener, int spotType) throws Exception {
		// Set before anything else, so refreshIfReady treats every instance that reached this
		// point as constructed.
		constructed = true;
		AdUtils.logDebug(this, "AdController初始化...");

		context = ctx;

		// Kept for onInitResult, which passes it to requestAd once initialization has answered.
		this.spotType = spotType;
		Log.i("UMOBSDK", String.format("UMOBSDK版本  %s", "1.1.0"));

		// The appkey check is made only in this spot constructor: a null or zero-length appkey
		// stops construction.
		boolean hasAppKey = true;
		// 0.appkey检查
		if (AdSettings.getInstance().getAppKey(ctx) == null || AdSettings.getInstance().getAppKey(ctx).length() <= 0) {
			AdUtils.logError(UMOBAdView.class.getSimpleName(), "缺少必要参数：appkey");
			hasAppKey = false;
		}

		if (!hasAppKey) {
			// Throwing here, before connectMaster, means a failed check never starts a background
			// thread.
			throw new Exception("缺少appkey，不进行广告请求和展现");
		}

		// 1.权限检查
		if (!checkPermissions(ctx)) {
			throw new Exception("未通过权限检查，不进行广告请求和展现");
		}

		// 2.Activity检查 (spot mode asks for the spot activity)
		spotMode = true;
		// spotMode was set just above, so this looks for UMOBSpotAdActivity in the manifest, not
		// UMOBActivity.
		if (!checkActivity(ctx)) {
			throw new Exception("未设置activity，不进行广告请求和展现！");
		}

		// 3.配置文件的检查和更新
		if (!loadConfig(ctx)) {
			AdUtils.logVerbose(this, "配置数据库初始化失败, 设置刷新时间为默认时间");
			// An empty table (seeded by loadConfig) or a read error leaves ads open. Unlike the
			// banner constructor, the request interval is not reset here.
			AdSettings.getInstance().setClosed(false);
		}
		requesting = false;
		// With initCheckNeeded set, requestAd waits or retries until onInitResult clears the flag.
		initCheckNeeded = true;
		this.listener = listener;

		// 发送异步请求
		// 这里是第一次启动进行配置文件更新
		connectMaster(0);
		AdUtils.logDebug(this, "ADControllor 初始化完成！！！" + System.currentTimeMillis());
	}

    /**
     * AdController构造器
     */
    protected AdController(Context ctx, ViewStyle adStyle, UMOBAdView adView) throws Exception {
		constructed = true;
		// The banner-mode entry point; adView is kept here, and a spot-mode instance has a null
		// adView.
		planMaterials.clear();
		AdUtils.logDebug(this, "AdController初始化...");
		// hideAd and refreshIfReady check adView for null, but getAvailableWebView, closeAd,
		// notifyAdView and the other view helpers do not. They need an instance built by this
		// constructor.
		this.adView = adView;
		context = ctx;
		this.adStyle = adStyle;

		Log.i("UMOBSDK", String.format("UMOBSDK版本  %s", UMOBAdView.getVersion()));

		// 1.权限检查
		if (!checkPermissions(ctx)) {
			throw new Exception("未通过权限检查，不进行广告请求和展现！");
		}

		// 2.activity检查
		if (!checkActivity(ctx)) {
			throw new Exception("未设置activity，不进行广告请求和展现！");
		}

		// 3.配置文件的检查和更新
		if (!loadConfig(ctx)) {
			AdUtils.logVerbose(this, "配置数据库初始化失败, 设置刷新时间为默认时间");
			AdSettings.getInstance().setClosed(false);
			// Besides reopening ads, the banner path also falls back to the default refresh
			// interval.
			AdSettings.getInstance().setRequestInterval(AdSettings.getInstance().getDefaultInterval());
		}

		requesting = false;
		initCheckNeeded = true;

		// 发送异步请求
        // 这里是第一次启动进行配置文件更新
		connectMaster(0);
		AdUtils.logDebug(this, "ADControllor 初始化完成！！！" + System.currentTimeMillis());
	}

    /**
     * Synchronized like setFetchingSpotAd, so reads and writes of the flag from different threads
     * go through the same lock.
     */
    private synchronized boolean isFetchingSpotAd() {
		return fetchingSpotAd;
	}

    /**
     * Copies the first row of the config table into AdSettings. It returns false when the table is
     * empty (after seeding it with initConf) or when any read throws. Settings copied before a
     * missing column (getColumnIndexOrThrow) stay applied.
     */
    private boolean loadConfig(Context ctx) {
		Cursor cur = null;
		boolean result = true;

		try {
			AdDatabaseHelper helper = AdDatabaseHelper.getInstance(ctx);
			cur = helper.queryConf();
			if (cur == null || cur.getCount() == 0) {
                AdUtils.logDebug(this, "初始化ConfigDB....");
				// 数据表为空，初始化数据记录
				helper.initConf();
				result = false;
			} else {
				// Only the first row is used, even if the table holds more.
				cur.moveToFirst();

				String aid = cur.getString(cur.getColumnIndexOrThrow("_aid"));
				AdSettings.getInstance().setAid(aid);

                int disFlag = cur.getInt(cur.getColumnIndexOrThrow("_dis_flag"));
                // Any nonzero _dis_flag pauses ads, not just 1.
                if (disFlag == 0) {
                    AdSettings.getInstance().setClosed(false);
                } else {
                    AdSettings.getInstance().setClosed(true);
                }

				// 更新刷新时间设置
				int _interval = cur.getInt(cur.getColumnIndexOrThrow("_interval"));
				AdSettings.getInstance().setRequestInterval(_interval);

				String slotHost = cur.getString(cur.getColumnIndexOrThrow("_slot_host"));
				AdSettings.getInstance().setSlotHost(slotHost);

				String statHost = cur.getString(cur.getColumnIndexOrThrow("_stat_host"));
				AdSettings.getInstance().setStatHost(statHost);

				String prov = cur.getString(cur.getColumnIndexOrThrow("_prov"));
				AdSettings.getInstance().setProvince(prov);

				String city = cur.getString(cur.getColumnIndexOrThrow("_city"));
				AdSettings.getInstance().setCity(city);

				String isp = cur.getString(cur.getColumnIndexOrThrow("_isp"));
				AdSettings.getInstance().setIsp(isp);

				String ac = cur.getString(cur.getColumnIndexOrThrow("_ac"));
				AdSettings.getInstance().setAdCode(ac);

				String ic = cur.getString(cur.getColumnIndexOrThrow("_ic"));
				AdSettings.getInstance().setIcCode(ic);

				int mode = cur.getInt(cur.getColumnIndexOrThrow("_mode"));
				AdSettings.getInstance().setMode(mode);

				String bg_color = cur.getString(cur.getColumnIndexOrThrow("_bg_color"));
				// A null colour keeps whatever colour AdSettings already holds.
				if (bg_color != null) {
					AdSettings.getInstance().setBackgroundColor(bg_color);
				}

				String text_color = cur.getString(cur.getColumnIndexOrThrow("_text_color"));
				if (text_color != null) {
					AdSettings.getInstance().setTextColor(text_color);
				}

				int transparent = cur.getInt(cur.getColumnIndexOrThrow("_transparent"));
				// -1 marks an unset transparency, so the current setting is kept.
				if (transparent != -1) {
					AdSettings.getInstance().setTransparent(transparent);
				}

				int image_max_age = cur.getInt(cur.getColumnIndexOrThrow("_img_max_age"));
				// A positive age purges expired cached resources, old ad cache and image files. A
				// zero or negative age skips the purge but is still stored below.
				if (image_max_age > 0) {
					helper.deleteExpiredRows(AdDatabaseHelper.cacheResUri, image_max_age);
					helper.clearOldAdCache(image_max_age);

					new ImageCache(context).clearExpiredCache();
				}

                // 图片缓存时间
                AdSettings.getInstance().setImgMaxAge(image_max_age);

				// 更新显示界面参数
				int showThreshold = cur.getInt(cur.getColumnIndexOrThrow("_show_threshold"));
				AdSettings.getInstance().setShowThreshold(showThreshold);

				int spotThreshold = cur.getInt(cur.getColumnIndexOrThrow("_spot_threshold"));
				AdSettings.getInstance().setSpotThreshold(spotThreshold);

				int spotShowDuration = cur.getInt(cur.getColumnIndexOrThrow("_spot_show_duration"));
				AdSettings.getInstance().setSpotShowDuration(spotShowDuration);

				int watermark = cur.getInt(cur.getColumnIndexOrThrow("_open_watermark"));
				AdSettings.getInstance().setOpenWatermark(watermark);

				int preload = cur.getInt(cur.getColumnIndexOrThrow("_preload"));
				AdSettings.getInstance().setPreloadType(preload);

				int noadInterval = cur.getInt(cur.getColumnIndexOrThrow("_noad_interval"));
				AdSettings.getInstance().setNoAdRefreshInterval(noadInterval);
			}
		} catch (Exception e) {
			result = false;
			e.printStackTrace();
		} finally {
			// Closed in finally, so the cursor is released on the empty, exception and normal
			// paths alike.
			if (cur != null) {
				cur.close();
			}
		}
		return result;
	}

	// 与ADMaster连接进行广告配置更新
	private void connectMaster(int aDelay) {
        AdUtils.logDebug(this, "连接ADMaster");

		// Each call starts a new thread, so retries from requestAd and refresh can run next to an
		// earlier attempt. The retry paths pass a 1000 delay, the constructors pass 0.
		AdLoadThread adLoadThread = new AdLoadThread(this, aDelay);
		adLoadThread.start();
	}

	// Activity预定检查
	private boolean checkActivity(Context context) {
		// Resolves an explicit intent for the SDK activity that matches the mode. If the manifest
		// lacks it, this shows an alert and returns false.
		boolean result = false;
		PackageManager pManager = context.getPackageManager();
		Intent intent = new Intent();
		if (spotMode) {
			intent.setClass(context, UMOBSpotAdActivity.class);
			ResolveInfo resolveInfo = pManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
			if (resolveInfo == null) {
				AdUtils.showAlert(context, "UMOBSDK缺少必要Activity", "请在manifest文件中配置UMobSpotAdActivity !");
				return result;
			}
		} else {
			intent.setClass(context, UMOBActivity.class);
			ResolveInfo resolveInfo = pManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
			if (resolveInfo == null) {
				AdUtils.showAlert(context, "UMOBSDK缺少必要Activity", "请在manifest文件中配置UMOBActivity !");
				return result;
			}
		}
		result = true;
		return result;
	}

	// 权限检查
	private boolean checkPermissions(Context ctx) {
		// Checks all seven permissions before deciding, so a single alert lists every missing one.
		// The alert uses the context field, which both constructors assign before calling this.
		boolean result = true;
		AdUtils.logVerbose(this, "Start check permission.");

		StringBuilder msg = new StringBuilder("UMOBSDK 缺少权限：\n");
		if (PackageManager.PERMISSION_DENIED == ctx.checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
			DeviceInfo.getInstance();
			// A denied storage permission counts only when DeviceInfo reports storage as not
			// optional.
			if (!DeviceInfo.isStoragePermissionOptional()) {
	            Log.e("UMOBSDK", "必须配置android.permission.WRITE_EXTERNAL_STORAGE权限，否则广告无法正常获取!");
	            msg.append("android.permission.WRITE_EXTERNAL_STORAGE \n");
	            result = false;
			}
		}
        if (PackageManager.PERMISSION_DENIED == ctx
                .checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION")) {
            Log.e("UMOBSDK", "必须配置android.permission.ACCESS_COARSE_LOCATION权限，否则广告无法正常获取!");
            msg.append("android.permission.ACCESS_COARSE_LOCATION \n");
            result = false;
        }

        if (PackageManager.PERMISSION_DENIED == ctx.checkCallingOrSelfPermission("android.permission.INTERNET")) {
            Log.e("UMOBSDK", "必须配置android.permission.INTERNET权限，否则广告无法正常获取!");
            msg.append("android.permission.INTERNET \n");
            result = false;
        }

        if (PackageManager.PERMISSION_DENIED == ctx.checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE)) {
            Log.e("UMOBSDK", "必须配置android.permission.READ_PHONE_STATE权限，否则广告无法正常获取!");
            msg.append("android.permission.READ_PHONE_STATE \n");
            result = false;
        }

        if (PackageManager.PERMISSION_DENIED == ctx.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE")) {
            Log.e("UMOBSDK", "必须配置android.permission.ACCESS_NETWORK_STATE权限，否则广告无法正常获取!");
            msg.append("android.permission.ACCESS_NETWORK_STATE \n");
            result = false;
        }

        if (PackageManager.PERMISSION_DENIED == ctx.checkCallingOrSelfPermission("android.permission.ACCESS_WIFI_STATE")) {
            Log.e("UMOBSDK", "必须配置android.permission.ACCESS_WIFI_STATE权限，否则广告无法正常获取!");
            msg.append("android.permission.ACCESS_WIFI_STATE \n");
            result = false;
        }

        if (PackageManager.PERMISSION_DENIED == ctx.checkCallingOrSelfPermission("android.permission.GET_TASKS")) {
            Log.e("UMOBSDK", "必须配置android.permission.GET_TASKS权限，否则广告无法正常获取!");
            msg.append("android.permission.GET_TASKS \n");
            result = false;
        }

        if (!result) {
            AdUtils.showAlert(context, "UMOBSDK 缺少必要权限", msg.toString());
            result = false;
        } else {
            result = true;
        }

		return result;
	}

	// 是否暂停
	protected static boolean isPaused() {
		// Paused and closed are the same AdSettings flag, set from _dis_flag or by the
		// constructors.
		return AdSettings.getInstance().isClosed();
	}

	protected final void notifyAdView(){
		adView.notifyUserConfirm();

	}

	// 获取可用的web控件
	protected final AdWebView getAvailableWebView() {
		// A WebView with no parent is not attached, so it is free to take new content.
		// primaryBuffer is preferred, and null comes back when both are attached.
		AdWebView availableWebView = null;
        // BufferA和BufferB轮转显示广告内容
		ViewParent curAWebParent = adView.primaryBuffer.getParent();
		if (curAWebParent == null) {
			availableWebView = adView.primaryBuffer;
		} else {
			ViewParent curBWebParent = adView.secondaryBuffer.getParent();
			if (curBWebParent == null) {
				availableWebView = adView.secondaryBuffer;
			} else {
				AdUtils.logError(this, "没有可用的webview!");
			}
		}
		return availableWebView;

	}

	// 处理加载失败并隐藏广告View
	public final void reload() {
		// Only banner mode reports the load error to the view. Both modes clear requesting so the
		// next refresh is allowed.
		if (!spotMode) {
			UMOBAdView.handleLoadError(adView);
		}
		requesting = false;
        hideAd();
	}

	// 标记为等待初始化状态
	protected final void markInitWaiting() {
		initWaiting = true;
	}

	// 是否正在上报已存的统计
	protected final boolean isSendingStoredStats() {
		return sendingStoredStats;
	}

	// 是否为插屏广告
	public final boolean isSpotMode() {
		return spotMode;
	}

	// 获取广告类型
	public final int getAdType() {
		return adType;
	}

	public final UMOBSpotAdListener getListener() {
		return listener;
	}

	public final Context getContext() {
		return context;
	}

    public final synchronized void onSpotAdReady() {
		Log.d("UMOBSDK", "插屏广告准备完成...");
	}

	/**
	 * 向服务器请求广告
	 *
     * @param type 全屏/半屏
     * @param mustRequest 是否必须请求一次新的广告(默认为不必须，依据缓存标志)
	 */
	public final void requestAd(int type, boolean mustRequest) {
		// Silent early returns: no network or ads paused. Neither changes any flag.
		if (!DeviceInfo.getInstance().isNetworkAvailable(context)) {
			Log.w("UMOBSDK", "没有有效的网络连接，获取广告暂停");
			return;
		}

		if (AdSettings.getInstance().isClosed()) {
			Log.w("UMOBSDK", "广告被暂停...");
			return;
		}

		// 需要检查初始化状态
		if (initCheckNeeded) {
			// While init is pending, up to 10 calls each just count and return. After a failed
			// init, up to 3 calls each start a new connectMaster with a 1000 delay.
			if (initWaiting && initWaitCount < 10) {
				AdUtils.logDebugText("正在连接ADMaster进行初始化，请稍候, 已等待" + initWaitCount + "次...");
				initWaitCount++;
				return;
			} else if (initFailed && initRetryCount < 3) {
				AdUtils.logDebugText("初始化失败，等待1秒后重试...");
				connectMaster(1000);
				initRetryCount++;
				return;
			}
		}

		// Reached once a counter is used up. Example: initWaiting stays true, so calls 1 to 10
		// raise initWaitCount from 0 to 10, call 11 lands here and resets it to 0, and call 12
		// starts waiting again.
		if (initCheckNeeded && (initWaiting || initFailed)) {
			AdUtils.logDebugText("ADMaster尝试次数到达最大限制...");
			initWaitCount = 0;
			initRetryCount = 0;
			return;
		}

		// Only one spot fetch runs at a time; the flag is set below and cleared again on a failed
		// response in onAdResult.
		if (isFetchingSpotAd()) {
			AdUtils.logDebugText("正在获取插屏广告，请稍后...");
			return;
		}

		JSONObject fullScreenAd = AdCache.getInstance(context).getFullScreenCache();
		JSONObject halfScreenAd = AdCache.getInstance(context).getHalfScreenCache();
		// Type 1 is full screen, 0 is half screen, and any other value means both. A cached ad
		// ends the call unless mustRequest is set.
		if (!mustRequest) {
			if (type == 1) {
				if (fullScreenAd != null) {
					// 全屏广告已存在缓存，不再重复获取
					AdUtils.logDebugText("全屏广告已准备完成...");
					return;
				}
			} else if (type == 0) {
				if (halfScreenAd != null) {
					// 半屏广告已存在缓存，不再重复获取
					AdUtils.logDebugText("半屏广告已准备完成...");
					return;
				}
			} else {
				if (fullScreenAd != null && halfScreenAd != null) {
					// 全屏和半屏广告已存在缓存，不再重复获取
					AdUtils.logDebugText("全屏/半屏广告已准备完成...");
					return;
				}
			}
		}

		// Set before any thread starts, so a second call arriving now is turned away at
		// isFetchingSpotAd.
		setFetchingSpotAd(true);

		// With mustRequest, only types 0 and 1 start a fetch; any other type clears the flag again.
		if (mustRequest) {
			if (type == 1) {
				SpotAdRecord fullAdRecord = new SpotAdRecord(1, adType);
				new AdFetchThread(this, fullAdRecord).start();
			} else if (type == 0) {
				SpotAdRecord halfAdRecord = new SpotAdRecord(0, adType);
				new AdFetchThread(this, halfAdRecord).start();
			} else {
				setFetchingSpotAd(false);
			}
		} else {
			if (type == 1) {
				if (fullScreenAd == null) {
					SpotAdRecord fullAdRecord = new SpotAdRecord(1, adType);
					new AdFetchThread(this, fullAdRecord).start();
				} else {
					onSpotAdReady();
				}
			} else if (type == 0) {
				if (halfScreenAd == null) {
					SpotAdRecord halfAdRecord = new SpotAdRecord(0, adType);
					new AdFetchThread(this, halfAdRecord).start();
				} else {
					onSpotAdReady();
				}
			} else {
				// For a combined type, a worker starts for each missing size, so up to two
				// AdFetchThreads can run together.
				if (fullScreenAd == null) {
					SpotAdRecord fullAdRecord = new SpotAdRecord(1, adType);
					new AdFetchThread(this, fullAdRecord).start();
				}
				if (halfScreenAd == null) {
					SpotAdRecord halfAdRecord = new SpotAdRecord(0, adType);
					new AdFetchThread(this, halfAdRecord).start();
				}
			}
		}
	}

    /**
     * 服务器返回广告初始化结果
     */
    public final void onInitResult(AdConfig config) {
        // Starts true, so a null config still leads to refreshIfReady in banner mode.
        boolean isUpdateNeeded = true;

        if (config == null) {
            AdUtils.logDebug(this, "广告初始化请求失败...");
            initCheckNeeded = true;
            initWaiting = false;
            initFailed = true;
        } else {
            initFailed = false;
            initWaiting = false;

            AdUtils.logDebug(this, "广告初始化请求成功..");

            int refreshInterval = config.getRefreshInterval();
            // The server interval decides the follow-up. For example 0 is stored and hides the ad,
            // 30 is stored and refreshes, and 1 refreshes without changing the stored interval.
            if (refreshInterval == 0) {
                isUpdateNeeded = false;
            } else {
                isUpdateNeeded = true;
            }

            if (refreshInterval != 1) {
                AdUtils.logDebug(this, "Set request interval: " + refreshInterval);
                AdSettings.getInstance().setRequestInterval(refreshInterval);
            }

            boolean disableAd = config.isAdsDisabled();
            // The visibility task is posted to the UI handler only when the server's disable flag differs
            // from the current paused state.
            if (AdSettings.getInstance().isClosed() != disableAd) {
                if (adView != null) {
                    if (UMOBAdView.uiHandler != null) {
                        UMOBAdView.uiHandler.post(adView.createVisibilityTask());
                    }
                }
            }

            String aid = AdSettings.getInstance().getAid(context);
            // Without an aid, initCheckNeeded stays true with initFailed set, so the retry logic applies.
            // Setting initCheckNeeded to false turns off the init gate in requestAd and refresh.
            if (aid == null) {
                initFailed = true;
                initCheckNeeded = true;
            } else {
                initCheckNeeded = false;
            }
        }
        // Cleared before the follow-up so the refresh or requestAd below is not blocked. In spot
        // mode, spotType is passed as the type to request.
        requesting = false;
        if (!spotMode) {
            if (isUpdateNeeded) {
                refreshIfReady();
            } else {
                hideAd();
            }
        } else {
            // 获取插屏广告
            requestAd(spotType, false);
        }
    }

    /**
     * 服务器返回获取广告请求结果
     */
    public final void onAdResult(AdResponse response, int statusCode) {
        // A null response means the fetch failed. The status code only picks the log message, and
        // every case clears both in-flight flags so a later request can start.
        if (response == null) {
            if (!spotMode) {
                // 处理广告请求失败
                UMOBAdView.handleLoadError(adView);
            }
            switch (statusCode) {
                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                    Log.w("UMOBSDK", "服务器错误.");
                    break;

                case HttpURLConnection.HTTP_BAD_GATEWAY:
                    Log.w("UMOBSDK", "服务器繁忙.");
                    break;

                case HttpURLConnection.HTTP_OK:
                    Log.w("UMOBSDK", "广告请求失败.....响应为空.....");
                    break;

                case HttpURLConnection.HTTP_FORBIDDEN:
                    Log.w("UMOBSDK", "广告请求失败.....AppKey验证失败...");
                    break;

                case HttpURLConnection.HTTP_NOT_FOUND:
                    Log.w("UMOBSDK", "广告请求失败.....服务器不正确...");
                    break;

                default:
                    Log.w("UMOBSDK", "广告请求失败......原因未知...");
                    break;
            }
            AdUtils.logError(this, "获取广告为空，重新获取广告");
            requesting = false;
            setFetchingSpotAd(false);
            hideAd();
        } else {
            // 开始进行加载
            AdUtils.logDebug(this, ".开始提取广告信息..");
            // Parsing and loading run on a separate thread, so this callback returns at once.
            new Thread(new LoadTask(this, response)).start();
        }
    }

	protected final void setAdViewState(boolean state) {
		adView.setPaused(state);
	}

	protected final void loadAdContent(AdResponse response) {
		// Hands the parsed response to ClickActionHandler, together with this controller and the
		// context.
		new ClickActionHandler().runClickActions(context, this, response);
	}

	// 设置是否正在上报已存的统计
	protected final void setSendingStoredStats(boolean sending) {
		sendingStoredStats = sending;
	}

    /**
     * 展示广告
     */
    public final void displayAd(AdResponse response) {
        adView.loadAd(response);
    }

    public final synchronized void setFetchingSpotAd(boolean isFetchingSpot) {
		this.fetchingSpotAd = isFetchingSpot;
	}

    // 等待插屏广告
    public final AdResponse fetchSpotAd(int type) {
        // Blocks the calling thread: up to two cache checks, each failed one followed by requestAd
        // and a 5 second sleep. count goes 1, then 2, then 3, which ends the loop.
        if (AdSettings.getInstance().isClosed()) {
            return null;
        }
        int count = 1;

        JSONObject result = null;
        do {
            result = AdCache.getInstance(context).getCache(type);
            if (result != null) {
                break;
            }
            if (!DeviceInfo.getInstance().isNetworkAvailable(context)) {
                Log.w("UMOBSDK", "没有有效的网络连接，获取广告暂停");
                break;
            }

            requestAd(type, false);

            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while (++count != 3);

        AdResponse response = null;
        if (result != null) {
            SpotAdRecord spotInfo = new SpotAdRecord(type, adType);
            response = AdCache.getInstance(context).createAd(result, spotInfo);
        } else {
            // count reaches 3 only when both passes found nothing. A break on no network leaves it
            // at 1 or 2, so that case logs the second message.
            if (count == 3) {
                AdUtils.logDebugText("获取插屏广告重试周期到达3次，获取不到广告，停止获取");
            } else {
                AdUtils.logDebugText("获取不到广告，停止获取");
            }
        }
        return response;
    }

	public final void setAdType(int adType) {
		this.adType = adType;
	}

	protected final ViewStyle getAdStyle() {
		return adStyle;
	}

	/**
	 * Each entry is split at its first comma, for example "12,34" gives
	 * {"plan_id":"12","mat_id":"34"}. One entry without a comma throws, and the whole result
	 * becomes null. An empty vector also gives null, not an empty array.
	 */
	protected final JSONArray buildPlanMaterials() {
		JSONArray result = null;
		if (planMaterials.size() <= 0) {
			return result;
		}
		try {
			result = new JSONArray();
			JSONObject objMatInfo = null;
			for (int i = 0; i < planMaterials.size(); i ++) {
				objMatInfo = new JSONObject();
				objMatInfo.put("plan_id", ((String) (planMaterials.get(i))).split(",")[0]);
				objMatInfo.put("mat_id", ((String) (planMaterials.get(i))).split(",")[1]);
				result.put(objMatInfo);
			}
		} catch (Exception e) {
			result = null;
		}

		return result;
	}

	protected final boolean isPreloading() {
		return preloadingFlag;
	}

	protected final void resetRequesting() {
		requesting = false;
	}

	/**
	 * 强制刷新
	 */
	protected final boolean forceRefresh() {
        // cancelRefresh runs even when the refresh is then refused because a request is in
        // flight.
        AdUtils.logDebugText("强制刷新开始！！！！！！！");
        // cancelRefresh runs even when the refresh is then refused because a request is in flight.
        adView.cancelRefresh();
		boolean ret = true;
		if (requesting) {
			AdUtils.logWarning(this, "广告正在请求，本次强制刷新请求无效。");
			ret = false;
		} else {
			refresh();
		}
		return ret;
	}

	/**
	 * 刷新广告
	 */
	final void refresh() {
		// 暂停中
		if (AdSettings.getInstance().isClosed()) {
			Log.w("UMOBSDK", "广告被暂停...");
			return;
		}
		boolean ispreloading = false;
		// When the view is hidden, the request is only allowed as a preload, and only if the view
		// reports itself refreshable.
		if (!UMOBAdView.isShowing(adView)) {
			// 广告view未显示时，判断是否可以预读
			if (!adView.isRefreshable()) {
				Log.w("UMOBSDK", "广告刷新停止....原因为广告view未被显示");
				hideAd();
				return;
			} else {
				AdUtils.logDebugText("判断出预读状态....");
				ispreloading = true;
			}
		}

		// 预读状态处理
		if (ispreloading) {
			preloadingFlag = true;
			preloadType = AdSettings.getInstance().getPreloadType();
			// && binds tighter than ||, so type 0 never preloads, type 1 preloads once per
			// controller (preloadCount 0 passes, then 1 blocks), and any other type preloads
			// without limit.
			if (preloadType == 0 ||
					preloadType == 1 &&
					preloadCount > 0) {
				AdUtils.logDebugText("不满足预读条件....");
				AdUtils.logDebugText("preload_type：" + preloadType);
				AdUtils.logDebugText("目前的预读次数为：" + preloadCount);
				hideAd();
				return;
			} else {
				AdUtils.logDebugText("增加预读次数....");
				preloadCount ++;
				AdUtils.logDebugText("目前的预读次数为：" + preloadCount);
			}
		}

		// 如果已经在获取，停止此次的refresh
		if (requesting)
		{
			AdUtils.logWarning(this, "广告正在获取，本次刷新停止...");
			return;
		}

		// 是否需要检查初始化状态
		if (initCheckNeeded) {
			// 如果在等待的过程中
			if (initWaiting && initWaitCount < 10) {
				AdUtils.logDebug(this, "发现还未初始化完，等1秒重试...，此前已经等待了:" + initWaitCount + "s");
				initWaitCount++;
				handler.postDelayed(new RefreshTask(this), 1000);
				return;
			} else if (initFailed && initRetryCount <= 0) {
				AdUtils.logDebug(this, "发现初始化失败，等1秒秒重试...，此为第:"+ initRetryCount + "次重试");
				initRetryCount++;
				connectMaster(1000);
				return;
			}
		}

		// Also reached when initCheckNeeded is still set but both limits are used up. Refresh then
		// goes on to the aid check instead of returning.
		initWaitCount = 0;
		initRetryCount = 0;
		String aid = AdSettings.getInstance().getAid(context);
		// Without an aid there is nothing to request with. The init gate is set again and the
		// view's refresh cycle restarts.
		if (aid == null || aid.length() <= 0) {
			initFailed = true;
			initCheckNeeded = true;
			UMOBAdView.restartRefresh(adView);
			return;
		}

		// Set before the worker starts. onAdResult on failure, reload, resetRequesting and
		// onInitResult clear it.
		requesting = true;

		// 开始发送请求
		if (adView != null) {
			Log.v("UMOBSDK", "GetAd in view:" + adView.adViewId);
		}

		new AdFetchThread(this).start();
	}

	/**
	 * 如果需要初始化或构造已完成，刷新广告
	 */
	protected final void refreshIfReady() {
		// Since the constructors set constructed first, this comes down to whether an adView
		// exists, so spot-mode instances never refresh here.
		if (adView != null && ( initCheckNeeded || constructed )) {
			refresh();
		}
	}

	protected final void resetAvgTime() {
		// Writes -1 to _avg_time, only when a context exists and AdRequestManager reports an
		// invalid id other than -1.
		if (context != null && AdRequestManager.getInvalidId() != -1L) {
			AdDatabaseHelper dbHelper = AdDatabaseHelper.getInstance(context);
			ContentValues values = new ContentValues();
			values.put("_avg_time", Long.valueOf(-1L));
			dbHelper.updateConfData(values);
		}
	}

	/**
	 * 隐藏广告
	 */
	protected final void hideAd() {
		// Hiding a banner means restarting its refresh cycle. Spot mode has no view, so nothing
		// happens there.
		if (!spotMode && adView != null) {
			UMOBAdView.restartRefresh(adView);
		}
	}

	//获取下载按钮
	final protected Button getDownloadButton() {
		return adView.getDownloadButton();
	}

	// 关闭广告
	protected final void closeAd() {
		// Resets the download prompt state and hides its views, then unpauses the view and
		// restarts refresh so the next ad can load.
		adView.downloadPromptShown = false;
		adView.downloadContainer.setVisibility(View.GONE);
		adView.downloadButton.setVisibility(View.GONE);
		setAdViewState(false);
		UMOBAdView.restartRefresh(adView);
	}
}
