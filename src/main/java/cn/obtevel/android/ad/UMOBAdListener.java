package cn.obtevel.android.ad;

/**
 * Defines callbacks for the ad lifecycle. Implement this interface to get ad events.
 */
public interface UMOBAdListener {

    /**
     * Called when an ad is received and loaded successfully.
     */
    void onReceivedAd(final UMOBAdView ad);

    /**
     * Called when an ad request failed
     */
    void onFailedToReceiveFreshAd(final UMOBAdView ad);

    /**
     * Called when an ad is clicked.
     */
    void onADClick(final UMOBAdView ad);
}
