/*
 * Runnable that puts a loaded AdContainer into a UMOBAdView. It adds the container hidden, resizes
 * the download container to the container's screen size, notifies listeners and clears the
 * loader's requesting state. It then either swaps the container in directly or plays a random
 * transition allowed by the view's animation list. A successful show records one display and
 * starts a batch upload once the stored count reaches the show threshold. A failure removes and
 * frees the container instead.
 */
package cn.obtevel.android.ad;

import android.util.Log;
import android.view.View;

import cn.obtevel.android.ad.util.AdUtils;

import java.util.ArrayList;
import java.util.Random;

/**
 * 向指定控件的添加广告.
 */
final class AdShowRunnable implements Runnable {
    private UMOBAdView adView = null;

    private AdContainer adContent;
    /**
     * When true, the new container is swapped in without animation, and a failed show marks the
     * view refreshable again.
     */
    private boolean wasRefreshable;

    private UMOBAdView targetView;

    public AdShowRunnable(UMOBAdView adView, AdContainer adContent, boolean wasRefreshable) {
        this.adView = adView;
        this.adContent = null;
        this.wasRefreshable = false;
        // targetView and adView are the same view; the reporting steps use adView for the context
        // and the loader.
        this.targetView = adView;
        this.adContent = adContent;
        this.wasRefreshable = wasRefreshable;
    }

    @Override
    public final void run() {
        boolean shown = false;
        try {
            if (this.targetView != null && this.adContent != null) {
                AdUtils.logDebug(this, "show ad!");
                // Added invisible; AdSwitchAnimationListener is what sets an incoming container
                // VISIBLE, when its animation ends.
                this.adContent.setVisibility(View.INVISIBLE);
                UMOBAdView.clearClickReported(this.targetView);
                UMOBAdView.postLayoutUpdate(this.targetView, this.adContent.getScreenWidth(), this.adContent.getScreenHeight());
                this.targetView.addView(this.adContent);
                this.targetView.notifyAdReceived();
                UMOBAdView.getAdLoader(this.targetView).resetRequesting();
                UMOBAdView.getAdLoader(this.targetView).hideAd();

                if (this.wasRefreshable) {
                    UMOBAdView.swapAdView(this.targetView, this.adContent);
                } else {
                    // Generate random animation
                    Random r = new Random();
                    // (nextInt(5) << 1) + 1 yields only the odd values 1, 3, 5, 7 or 9; for
                    // example, a nextInt result of 2 gives 5.
                    int randomAnimationNumber = (r.nextInt(5) << 1) + 1;

                    ArrayList animationList = this.targetView.getAnimList();
                    // An empty list accepts the first draw; otherwise draws repeat until one is in
                    // the list.
                    while (animationList.size() > 0 && !animationList.contains(randomAnimationNumber)) //当该动画不在控件动画列表中时重取
                    {
                        randomAnimationNumber = (r.nextInt(5) << 1) + 1;
                    }

                    // 9 is played as 7, so with no list restriction type 7 comes up two times in
                    // five and each other type one time in five.
                    UMOBAdView.playTransition(
                            this.targetView,
                            this.adContent,
                            randomAnimationNumber == 9 ? 7 : randomAnimationNumber);
                }
                // Set before the database work, so an exception while recording or uploading is
                // only logged and does not remove a container that is already shown.
                shown = true;

                // Each successful show records one display. Once the stored count reaches
                // showThreshold, 20 by default, a batch upload is sent.
                AdDatabaseHelper databaseHelper = AdDatabaseHelper.getInstance(this.adView.context);
                // This display record passes 1, 0, -1, -1, while SpotAdWebViewClient passes 1, 1
                // and its spot and ad types.
                databaseHelper.addTmpRecord(this.adContent.getAdData().getPlanId(),
                        this.adContent.getAdData().getMatId(),
                        1,
                        0,
                        -1,
                        -1);

                // 展示成功次数到达阈值，触发批量上传
                if (databaseHelper.getTmpCount(0) >= AdSettings.getInstance().getShowThreshold()) {
                    AdUtils.logDebug(this, "展示次数到达上传阈值..");
                    // Uses -1 for both ids and 1 as the last argument, as SpotAdWebViewClient does
                    // for its threshold upload.
                    new AdRequestManager(this.adView.adLoader).sendClickReport(this.adView.context, -1, -1, 1);
                }

                // Returning here skips the cleanup below.
                return;
            }
        } catch (Exception e) {
            Log.e("UMOBSDK", "出现问题: " + e.getMessage());
            e.printStackTrace();
        }

        // Reached when the content was not shown or an exception was thrown before it was. The
        // content is removed and freed; with wasRefreshable set the view becomes refreshable again.
        if (this.adContent != null && !shown) {
            AdUtils.logDebug(this, "广告展示过程中出现问题(有可能是view没被显示)，清除广告内容..");
            // Cleanup order is fixed: clear the requesting state, then detach the container from
            // the view, then free its resources and drop the reference.
            UMOBAdView.getAdLoader(this.targetView).resetRequesting();
            this.targetView.removeView(this.adContent);
            this.adContent.clearResources();
            this.adContent = null;
            if (this.wasRefreshable) {
                UMOBAdView.markRefreshable(this.targetView);
            }
        }
    }
}
