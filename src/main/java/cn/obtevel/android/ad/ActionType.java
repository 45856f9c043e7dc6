/*
 * Pairs each click action with the string key that names it in ad data, and maps a key back to its
 * constant.
 */
package cn.obtevel.android.ad;

/**
 * 点击动作类型. AdClickAction 按序号分派: 0,5,7,8 打开URL; 1 无动作; 2 地图; 3 短信; 4 邮件;
 * 6 拨号; 9 启动应用.
 */
enum ActionType {
	ACTION_URL("url"),
	ACTION_NONE("none"),
	ACTION_MAP("map"),
	ACTION_SMS("sms"),
	ACTION_MAIL("mail"),
	ACTION_WEB("web"),
	ACTION_TEL("tel"),
	ACTION_VIDEO("video"),
	ACTION_AUDIO("audio"),
	ACTION_LAUNCH_APP("launchapp");

	private final String key;

	ActionType(String key) {
		this.key = key;
	}

	final String getKey() {
		return key;
	}

	/** 未知的key返回null */
	static ActionType fromKey(String key) {
		// Constants are compared in declaration order; a null or unknown key matches nothing,
		// because equals(null) is false, so the caller gets null.
		for (ActionType t : values()) {
			if (t.key.equals(key)) {
				return t;
			}
		}
		return null;
	}
}
