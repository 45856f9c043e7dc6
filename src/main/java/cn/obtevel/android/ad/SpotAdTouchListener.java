/*
 * Touch listener for the spot-ad activity that turns a press and release with little movement into
 * an ad click. It stores the down position. On a release within 20 pixels of it on both axes, it
 * sends one click report and then runs the click actions. Both use the static adController and
 * adResponse of UMOBSpotAdActivity.
 */
package cn.obtevel.android.ad;

import android.view.MotionEvent;
import android.view.View;

import cn.obtevel.android.ad.util.AdUtils;

/**
 * 插屏广告UMOBSpotAdActivity的触摸事件监听类.
 */
final class SpotAdTouchListener implements View.OnTouchListener {
    private UMOBSpotAdActivity activity = null;

    /**
     * 按下时x.
     * <p/>
     * SpotAd的有效触发事件以手指在无移动前提下放开为准.
     */
    private float downX = 0;

    /**
     * 按下时y.
     */
    private float downY = 0;

    SpotAdTouchListener(UMOBSpotAdActivity activity) {
        this.activity = activity;
        this.downX = 0;
        this.downY = 0;
    }

    @Override
    public final boolean onTouch(final View v, final MotionEvent event) {
        boolean result = false;

        // 手指按下时记录当前点击的x,y坐标
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            AdUtils.logDebugText("按下时坐标: x=" + event.getX() + ", y=" + event.getY());
            // Stored on every down, so each release is measured against the most recent press.
            this.downX = event.getX();
            this.downY = event.getY();
        }

        // 手指放开时，比较当前点击坐标，与按下时的坐标；若位移超过指定阈值，则不触发ClickAction
        if (event.getAction() == MotionEvent.ACTION_UP) {
            AdUtils.logDebugText("释放时坐标: x=" + event.getX() + ", y=" + event.getY());
            // Movement over 20 on either axis cancels the tap. A down at (100,100) and up at
            // (115,130) fails on y, which moved 30; an up at (118,90) passes.
            if (Math.abs(event.getX() - this.downX) > 20
                    || Math.abs(event.getY() - this.downY) > 20) {
                // false leaves the event to the view's own handling.
                result = false;
            } else {
                // The record carries the activity's spot type and the controller's ad type into
                // the report.
                SpotAdRecord record =
                        new SpotAdRecord(this.activity.spotType,
                                UMOBSpotAdActivity.adController.getAdType());

                // clickReported lets only the first tap send a click report. The click actions below
                // still run on every tap.
                if (!this.activity.clickReported) {
                    AdRequestManager reportManager = new AdRequestManager(UMOBSpotAdActivity.adController, record);
                    // Uses the current ad's plan and material ids with 0 as the last argument,
                    // while the display uploads pass -1, -1 and 1.
                    reportManager.sendClickReport(this.activity,
                            UMOBSpotAdActivity.adResponse.getPlanId(),
                            UMOBSpotAdActivity.adResponse.getMatId(),
                            0);
                    this.activity.clickReported = true;
                }

                ClickActionHandler clickActionHandler = new ClickActionHandler();
                clickActionHandler.runClickActions(this.activity,
                        UMOBSpotAdActivity.adController,
                        UMOBSpotAdActivity.adResponse);

                // true consumes the release only for an accepted tap.
                result = true;
            }
        }

        return result;
    }
}
