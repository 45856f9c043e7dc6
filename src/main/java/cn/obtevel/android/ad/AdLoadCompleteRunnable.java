package cn.obtevel.android.ad;

/**
 * Closes the ad after waiting for it has timed out.
 */
final class AdLoadCompleteRunnable implements Runnable
{
    private AdLoadWaiter waiter = null;
    
    AdLoadCompleteRunnable(AdLoadWaiter waiter)
    {
        this.waiter = waiter;
    }
    
    @Override
    public final void run()
    {
        // Runs through adView.handler, so closeAd runs on that handler's thread, not the waiter's.
        UMOBAdView.getAdLoader(this.waiter.adView).closeAd();
    }
}
