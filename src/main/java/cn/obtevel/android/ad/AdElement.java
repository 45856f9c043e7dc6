/*
 * Parses one ad creative item from JSON into display data: its view type, resource URL, local
 * cache key, colours, transparency and text. When the slot config state is 1 the view type is
 * forced to the large image type; otherwise mat_type 0 or 1 selects one of two image types. Any
 * other mat_type leaves the view type null and parses no further fields. A switch on the view
 * type's ordinal reads the fields that type needs and throws when a required URL is missing. Image
 * bytes, the renderer and the animation type are filled in later through setters.
 */
package cn.obtevel.android.ad;

import android.graphics.Rect;

import cn.obtevel.android.ad.util.AdUtils;

import org.json.JSONObject;

/**
 * AdElement类表示的就是一个广告内容的描述
 *
 */
public final class AdElement {

	/** 界面描述类型名称 */
	private String viewType;

	/** 界面对应的网络资源文件地址或字符串 */
	private String sourceUrl;

	/** 界面对应的本地缓存文件名或字符串 */
	private String localPath;

	/** 背景颜色 */
	private String backgroundColor;

	/** 前景色：文字颜色 */
	private String foregroundColor;

	/** 透明度 */
	private int transparent;

	private String text;

	private int animationType;

	/**
	 * This is filled in after construction through setImageData.
	 */
	private byte[] imageData;

	private AdWebView renderer;

	private AdResponse owner;

	/**
	 * Throws when a required resource URL is missing or the view type's ordinal matches no case,
	 * so callers must handle construction failure.
	 */
	protected AdElement(AdResponse owner, JSONObject itemTxt) throws Exception {
		this.viewType = null;
		this.sourceUrl = null;
		this.localPath = null;
		this.backgroundColor = null;
		this.foregroundColor = null;
		this.transparent = 100;
		this.text = null;
		this.animationType = 0;
		this.imageData = null;
		this.renderer = null;
		this.owner = owner;
		int x = 0;
		int y = 0;
		// Since x and y are 0, the rect spans the whole screen in density-scaled units; for
		// example, a screen 480 wide at density 1.5 gives a right edge of 720.
		int screenWidth = x + DeviceInfo.getInstance().getScreenWidth(AdResponse.getContextOf(this.owner));
		int screenHeight = y + DeviceInfo.getInstance().getScreenHeight(AdResponse.getContextOf(this.owner));
		Rect rect = new Rect(scaleToScreen(x), scaleToScreen(y), scaleToScreen(screenWidth), scaleToScreen(screenHeight));
		if (this.owner.getSlotConfig() != null&&
				this.owner.getSlotConfig().getState() == 1) {
			this.viewType = ViewType.imageviewlarge.getKey();
		} else {
			int matType = itemTxt.optInt("mat_type");
			if (matType == 0) {
				this.viewType = ViewType.imageviewimg.getKey();
			} else if (matType == 1) {
				this.viewType = ViewType.imageviewpure.getKey();
			}
		}
		if (this.viewType != null) {
			JSONObject style;
			// 按界面描述类型的序号分派
			switch (ViewType.fromKey(this.viewType).ordinal()) {
			case 0:
				if (itemTxt.optString("banner_src", null) == null) {
					throw new Exception("读取资源url失败!!");
				}
				// The local path is the MD5 of the banner URL and is returned by getTagName as the
				// key for this resource.
				this.localPath = AdUtils.md5(itemTxt.optString("banner_src", null));
				this.sourceUrl = itemTxt.optString("banner_src", null);
				break;
			case 1:
				style = itemTxt.optJSONObject("style");
				if (style != null) {
					this.backgroundColor = style.optString("bg_color", null);
					// A colour that fails isColorValid is logged and then cleared to null.
					if (!AdUtils.isColorValid(this.backgroundColor)) {
						AdUtils.logError(this, "颜色代码无法识别..." + backgroundColor);
						this.backgroundColor = null;
					}
					this.foregroundColor = style.optString("fg_color", null);
					if (!AdUtils.isColorValid(this.foregroundColor)) {
						AdUtils.logError(this, "颜色代码无法识别..." + foregroundColor);
						this.foregroundColor = null;
					}
					// When a style object exists but has no transparent key, this becomes -1;
					// without a style, the constructor default of 100 remains.
					this.transparent = style.optInt("transparent", -1);
				}

				if (itemTxt.optString("icon_src", null) == null) {
					throw new Exception("读取资源url失败!!");
				}
				this.localPath = AdUtils.md5(itemTxt.optString("icon_src", null));
				this.sourceUrl = itemTxt.optString("icon_src", null);
				this.text = itemTxt.optString("content", null);
				break;
			case 2:
				style = itemTxt.optJSONObject("style");
				if (style != null) {
					this.backgroundColor = style.optString("bg_color", null);
					if (!AdUtils.isColorValid(this.backgroundColor)) {
						AdUtils.logError(this, "颜色代码无法识别..." + backgroundColor);
						this.backgroundColor = null;
					}
					this.foregroundColor = style.optString("fg_color", null);
					if (!AdUtils.isColorValid(foregroundColor)) {
						AdUtils.logError(this, "颜色代码无法识别..." + foregroundColor);
						this.foregroundColor = null;
					}
					this.transparent = style.optInt("transparent", -1);
				}

				this.text = itemTxt.optString("content", null);
				break;
			case 3:
				// Case 3 sets no source URL, so getSourceUrl returns null for this type.
				this.localPath = itemTxt.optString("$", null);
				break;
			case 4:
				String imageUrl = itemTxt.optString("image_src", null);
				if (imageUrl == null) {
					throw new Exception("读取资源url失败!!");
				}
				this.localPath = AdUtils.md5(imageUrl);
				this.sourceUrl = imageUrl;
				break;
			default:
				throw new Exception("资源描述类型有误, viewType = " + this.viewType);
			}
		}
	}

	/**
	 * Scales by the screen density and truncates toward zero, so a value of 10 at density 1.5
	 * gives 15.
	 */
	private int scaleToScreen(int value) {
		float density = DeviceInfo.getInstance().getDensity(AdResponse.getContextOf(owner));
		return (int) (value * density);
	}

	public final void setRenderer(AdWebView webView) {
		this.renderer = webView;
	}

	public final void setImageData(byte[] imageData) {
		this.imageData = imageData;
	}

	public final String getViewType() {
		return viewType;
	}

	protected final String getBackgroundColor() {
		return backgroundColor;
	}

	protected final int getTransparent() {
		return transparent;
	}

	protected final String getForegroundColor() {
		return foregroundColor;
	}

	public final byte[] getImageData() {
		return imageData;
	}

	public final int getAnimationType() {
		return animationType;
	}

	protected final String getSourceUrl() {
		return sourceUrl;
	}

	protected final void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	protected final void setForegroundColor(String foregroundColor) {
		this.foregroundColor = foregroundColor;
	}

	/**
	 * Returns the MD5 cache key for the URL-based types, or the raw "$" string for case 3.
	 */
	public final String getTagName() {
		return localPath;
	}

	public final String getTextContent() {
		return text;
	}

	public final void setAnimationType(int animationType) {
		this.animationType = animationType;
	}

	public final AdWebView getRenderer() {
		return renderer;
	}

	protected final void setTransparent(int transparent) {
		this.transparent = transparent;
	}
}
