/*
 * Watchdog that polls every 100 ms until the view reports its ad loaded or 50 polls pass, about
 * five seconds. If the count reaches 50, it posts AdLoadCompleteRunnable to the view's handler to
 * close the ad. Afterwards it always clears the loaded flag and the retry count.
 */
package cn.obtevel.android.ad;

import cn.obtevel.android.ad.util.AdUtils;

/**
 * 因获取广告超时而执行关闭操作的WatchDog.
 */
final class AdLoadWaiter implements Runnable
{
    final UMOBAdView adView;
    
    AdLoadWaiter(UMOBAdView adView)
    {
        this.adView = adView;
    }
    
    @Override
    public final void run()
    {
        while (!UMOBAdView.isAdLoaded(adView) && UMOBAdView.getRetryCount(adView) < 50)
        {
            try
            {
                Thread.sleep(100);
                UMOBAdView.incrementRetryCount(adView);
            }
            catch (InterruptedException e)
            {
                AdUtils.logException(e);
            }
        }
        
        if (UMOBAdView.getRetryCount(adView) == 50)
        {
            adView.handler.post(new AdLoadCompleteRunnable(this));
        }
        
        UMOBAdView.setAdLoaded(adView, false);
        UMOBAdView.resetRetryCount(adView);
    }
}
