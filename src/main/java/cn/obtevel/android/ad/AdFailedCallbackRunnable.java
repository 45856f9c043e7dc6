/*
 * Runnable that reports a failed ad fetch to the listener registered on a UMOBAdView; a null view
 * makes it do nothing.
 */
package cn.obtevel.android.ad;

import android.util.Log;

/**
 * Callback of ad failed.
 */
final class AdFailedCallbackRunnable implements Runnable
{    
    private UMOBAdView adView = null;
    
    AdFailedCallbackRunnable(UMOBAdView adView)
    {
        this.adView = adView;
    }
    
    /**
     * The byte argument is ignored, so this behaves exactly like the one-argument constructor.
     */
    AdFailedCallbackRunnable(UMOBAdView adView, byte unused)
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
                this.adView.getAdListener().onFailedToReceiveFreshAd(this.adView);
            }
            catch (Exception e)
            {
                Log.e("UMOBSDK", "广告读取失败回调时出现未知错误");
                e.printStackTrace();
            }
        }
    }
}
