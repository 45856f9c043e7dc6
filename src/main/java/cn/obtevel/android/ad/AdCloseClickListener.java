/*
 * Click handler for the ad's close control. It marks the ad as loaded, hides the download
 * container and button, and turns off the loader's ad-view state. It then restarts refreshing and
 * tells the current container's web view, if there is one, that the ad was closed.
 */
package cn.obtevel.android.ad;

import android.view.View;

/**
 * Default implementation of close click listener for ad container.
 */
final class  AdCloseClickListener implements View.OnClickListener
{    
    private  UMOBAdView adView = null;
    
    AdCloseClickListener(UMOBAdView adView)
    {
        this.adView = adView;
    }
    
    @Override
    public final void onClick(View v)
    {
        UMOBAdView.setAdLoaded(this.adView, true);
        this.adView.downloadPromptShown = false;
        
        this.adView.downloadContainer.setVisibility(View.GONE);
        this.adView.downloadButton.setVisibility(View.GONE);
        
        UMOBAdView.getAdLoader(this.adView).setAdViewState(false);
        UMOBAdView.restartRefresh(this.adView);
        
        // A container without a web view skips the close notification.
        if (this.adView.currentAdView.getWebView() != null)
        {
            this.adView.currentAdView.getWebView().onAdClosed();
        }
    }
}
