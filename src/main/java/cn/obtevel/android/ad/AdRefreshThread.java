/*
 * Runnable run when the refresh time comes. Unless it is stopped or has no view, it resets the
 * view's shown time and asks the view's loader to refresh if ready, logging the configured request
 * interval.
 */
package cn.obtevel.android.ad;

import android.util.Log;

import cn.obtevel.android.ad.util.AdUtils;

/**
 * Thread implementation for ad refreshing.
 */
final class AdRefreshThread implements Runnable
{
    private UMOBAdView adView = null;
    /**
     * Checked only once, at the start of run, so setting it has no effect on a run that is already
     * past that check.
     */
    boolean stopped;
    
    AdRefreshThread(UMOBAdView adView)
    {
        this.adView = adView;
        this.stopped = false;
    }
    
    /**
     * The byte argument is ignored, so this behaves exactly like the one-argument constructor.
     */
    AdRefreshThread(UMOBAdView adView, byte unused)
    {
        this(adView);
    }
    
    @Override
    public final void run()
    {
        try
        {
            AdUtils.logVerbose(this, "广告刷新线程启动......");
            
            if (this.stopped || this.adView == null)
            {
                return;
            }

            AdUtils.logDebug(this, "到达广告刷新时间，开始刷新广广告"
                + AdSettings.getInstance().getRequestInterval() + " seconds).");
            UMOBAdView.resetShownTime(this.adView);
            UMOBAdView.getAdLoader(this.adView).refreshIfReady();
        }
        catch (Exception e)
        {
            Log.e("UMOBSDK", "exception caught in RefreshThread.run()!");
            e.printStackTrace();
        }
    }
}
