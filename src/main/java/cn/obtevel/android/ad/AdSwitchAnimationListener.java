/*
 * Listener for the transition that replaces the ad shown in a UMOBAdView. When the animation
 * starts, it disables touch on the view and makes it unclickable while an ad is showing. When it
 * ends, it makes nextView the current ad, removes and frees the old container, and may play a
 * follow-up animation. Finally it restores clicks, shows the new container and re-enables touch.
 */
package cn.obtevel.android.ad;

import android.view.View;
import android.view.animation.Animation;

import cn.obtevel.android.ad.anim.AdAnimations;
import cn.obtevel.android.ad.util.AdUtils;

/**
 * Implementation of listener for swapping ads.
 */
final class AdSwitchAnimationListener implements Animation.AnimationListener {
    private UMOBAdView adView;
    private AdContainer nextView;
    private UMOBAdView currentView;
    private int animationType;

    /**
     * adView receives the touch enable and disable calls, while currentView holds the containers
     * being swapped.
     */
    AdSwitchAnimationListener(UMOBAdView adView, UMOBAdView currentView,
                              AdContainer nextView, final int animationType) {
        this.adView = adView;
        this.nextView = null;
        this.currentView = null;
        this.animationType = 0;

        this.currentView = currentView;
        this.nextView = nextView;
        this.animationType = animationType;
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        AdUtils.logDebug(this, "结束播放广告切换动画....");
        if (this.nextView != null) {
            // The old container is read before setCurrentAdView replaces it; otherwise it could
            // not be removed and freed.
            AdContainer oldAdView = this.currentView.currentAdView;
            UMOBAdView.setCurrentAdView(this.currentView, this.nextView);
            if (oldAdView != null) {
                this.currentView.removeView(oldAdView);
                oldAdView.clearResources();
            }
            // Types 5 and 7 have no second phase; any other type plays type plus one next, so 3 is
            // followed by 4.
            if (this.animationType != 5 && this.animationType != 7) {
                animation = AdAnimations.getAnimation(
                        this.animationType + 1, this.currentView);
                if (!this.currentView.isAnimationEnabled()) {
                    // A zero duration still runs the follow-up animation, so its end state applies
                    // at once when animation is turned off.
                    animation.setDuration(0);
                }

                this.currentView.startAnimation(animation);
            }
            // We're finally set, so don't hide us any more
            this.currentView.setClickable(true);
            // The incoming container was added invisible, and becomes visible only here, after the
            // transition.
            this.nextView.setVisibility(View.VISIBLE);
            UMOBAdView.setTouchDisabled(this.adView, false);
        }
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
        // noop
    }

    @Override
    public final void onAnimationStart(Animation animation) {
        AdUtils.logDebug(this, "开始播放广告切换动画....");
        // Touch stays disabled until onAnimationEnd runs with a non-null next view.
        UMOBAdView.setTouchDisabled(this.adView, true);
        if (this.currentView != null && this.currentView.currentAdView != null) {
            this.currentView.setClickable(false);
        }
    }
}
