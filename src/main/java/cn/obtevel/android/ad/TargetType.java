/*
 * Pairs each kind of click target with the string key used in ad data; fromKey returns the first
 * constant whose key matches, or null for a null or unknown key.
 */
package cn.obtevel.android.ad;

/**
 * 点击目标类型. ClickActionHandler 按序号分派: 3 下载APK; 4 系统浏览器; 其余直接打开.
 */
enum TargetType {
	INAPP("inapp"),
	INAPP_WEBVIEW("inapp_webview"),
	OUTAPP("outapp"),
	DOWNLOAD("download"),
	OUTAPP_UDB("outapp_udb"),
	OUTAPP_DEFAULT("outapp_default");

	private final String key;

	TargetType(String key) {
		this.key = key;
	}

	final String getKey() {
		return key;
	}

	/** 未知的key返回null */
	static TargetType fromKey(String key) {
		for (TargetType t : values()) {
			if (t.key.equals(key)) {
				return t;
			}
		}
		return null;
	}
}
