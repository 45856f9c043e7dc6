package cn.obtevel.android.ad;

/**
 * 广告界面描述类型. AdElement 与 AdContainer 按序号分派: 0 图片, 1 图标文字, 2 文字, 3 网页, 4 插屏图片.
 */
enum ViewType {
	imageviewpure,
	imageviewimg,
	adlinks,
	webview,
	imageviewlarge;

	final String getKey() {
		return name();
	}

	/** 未知的key返回null */
	static ViewType fromKey(String key) {
		for (ViewType t : values()) {
			if (t.name().equals(key)) {
				return t;
			}
		}
		return null;
	}
}
