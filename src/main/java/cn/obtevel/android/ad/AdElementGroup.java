/*
 * Wraps a single AdElement, built from the same JSON item, in a list, together with an optional
 * watermark URL and its bytes, which are set later through setters. If the element's construction
 * fails, the exception propagates and no group is created.
 */
package cn.obtevel.android.ad;

import cn.obtevel.android.ad.util.AdUtils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * UmobAdElementGroup
 *
 */
public final class AdElementGroup {

	/**
	 * A raw list that the constructor fills with exactly one AdElement.
	 */
	private ArrayList items;

	private String watermarkUrl;

	private byte[] watermarkBytes;

	protected AdElementGroup(AdResponse owner, JSONObject itemTxt) throws Exception {
		this.items = new ArrayList();
		this.watermarkUrl = null;
		this.watermarkBytes = null;
		AdElement element = new AdElement(owner, itemTxt);
		this.items.add(element);
	}

	public final ArrayList getItems() {
		return items;
	}

	protected final String getWatermarkUrl() {
		return watermarkUrl;
	}

	protected final String getWatermarkKey() {
		// The watermark key is the MD5 of its URL, matching how AdElement names cached resources,
		// and is null until a URL is set.
		return (watermarkUrl != null) ? AdUtils.md5(watermarkUrl) : null;
	}

	protected final byte[] getWatermarkBytes() {
		return watermarkBytes;
	}

	protected final void setWatermarkBytes(byte[] watermarkBytes) {
		this.watermarkBytes = watermarkBytes;
	}

	protected final void setWatermarkUrl(String watermarkUrl) {
		this.watermarkUrl = watermarkUrl;
	}
}
