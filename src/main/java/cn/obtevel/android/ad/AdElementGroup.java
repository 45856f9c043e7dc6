package cn.obtevel.android.ad;

import cn.obtevel.android.ad.util.AdUtils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * UmobAdElementGroup
 *
 */
public final class AdElementGroup {

	private ArrayList items;

	private String url;

	private byte[] imageBytes;

	protected AdElementGroup(AdResponse owner, JSONObject itemTxt) throws Exception {
		this.items = new ArrayList();
		this.url = null;
		this.imageBytes = null;
		AdElement element = new AdElement(owner, itemTxt);
		this.items.add(element);
	}

	public final ArrayList getItems() {
		return items;
	}

	protected final String getUrl() {
		return url;
	}

	protected final String getResolvedUrl() {
		return (url != null) ? AdUtils.md5(url) : null;
	}

	protected final byte[] getImageBytes() {
		return imageBytes;
	}

	protected final void setImageBytes(byte[] imageBytes) {
		this.imageBytes = imageBytes;
	}

	protected final void setUrl(String url) {
		this.url = url;
	}
}
