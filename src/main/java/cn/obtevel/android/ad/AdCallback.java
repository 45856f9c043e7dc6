/*
 * Receives a finished BaseRequest through its single onResult method.
 */
package cn.obtevel.android.ad;

import cn.obtevel.android.ad.util.BaseRequest;

public interface AdCallback {
	void onResult(BaseRequest req);
}
