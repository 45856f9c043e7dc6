/*
 * Runnable that sends an ad-click event to the listener registered on a UMOBAdView; a null view
 * makes it do nothing.
 */
package cn.obtevel.android.ad;

import android.util.Log;

/**
 * Callback of ad click.
 *
 */
final class AdClickCallbackRunnable implements Runnable
{
    private UMOBAdView adView = null;
    
    AdClickCallbackRunnable(UMOBAdView adView)
    {
        this.adView = adView;
    }
    
    /**
     * The byte argument is ignored, so this behaves exactly like the one-argument constructor.
     */
    AdClickCallbackRunnable(UMOBAdView adView, byte unused)
    {
        this(adView);
    }
    
    @Override
    public final void run()
    {
        if (this.adView != null)
        {
            // Any exception raised while reaching or calling the listener is logged and swallowed,
            // so none escapes run.
            try
            {
                this.adView.getAdListener().onADClick(this.adView);
            }
            catch (Exception e)
            {
                Log.e("UMOBSDK", "广告点击回调时出现未知错误");
                e.printStackTrace();
            }
        }
    }
}
