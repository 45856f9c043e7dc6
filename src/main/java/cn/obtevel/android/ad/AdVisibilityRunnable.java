/*
 * Runnable that shows the ad view while AdController reports not paused, and sets it GONE while
 * paused, so it takes no layout space; a null view makes it do nothing.
 */
package cn.obtevel.android.ad;

import android.view.View;

/**
 * 设置广告可见性的runnable.
 */
public final class AdVisibilityRunnable implements Runnable {
    private UMOBAdView adView = null;

    protected AdVisibilityRunnable(final UMOBAdView adView) {
        this.adView = adView;
    }

    @Override
    public final void run() {
        if (this.adView != null) {
            UMOBAdView.getAdLoader(this.adView);
            if (AdController.isPaused()) {
                this.adView.setVisibility(View.GONE);
            } else {
                this.adView.setVisibility(View.VISIBLE);
            }
        }
    }
}
