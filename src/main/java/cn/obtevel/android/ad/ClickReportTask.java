package cn.obtevel.android.ad;

import android.content.Context;

import cn.obtevel.android.ad.util.AdUtils;
import cn.obtevel.android.ad.util.BaseRequest;
import cn.obtevel.android.ad.util.PayloadCodec;

/**
 * Builds and sends one stat report off the caller's thread. ClickReportCallback handles the
 * response.
 */
final class ClickReportTask implements Runnable {
    AdRequestManager requestManager;
    /** Whether this report carries the stored records (read by ClickReportCallback). */
    boolean bStat = false;

    private final Context context;
    private final int planId;
    private final int matId;
    private final int vType;

    ClickReportTask(AdRequestManager m, Context c, int pId, int mId, int vt) {
        this.requestManager = m;
        this.context = c;
        this.planId = pId;
        this.matId = mId;
        this.vType = vt;
    }

    @Override
    public final void run() {
        // The sendingStoredStats flag marks a report that is resending stored records. Only a task that finds
        // the flag clear sets it and includes those records; the others send just their own entry.
        // The callback clears the flag.
        if (this.requestManager.getAdStore().isSendingStoredStats()) {
            bStat = false;
        } else {
            bStat = true;
            this.requestManager.getAdStore().setSendingStoredStats(bStat);
        }

        String strPayload = null;
        byte data[];
        int controlType = 0;
        int spotType = -1;
        int orientationType = -1;
        if (this.requestManager.adSlotConfig != null) {
            controlType = this.requestManager.adSlotConfig.getState();
            spotType = this.requestManager.adSlotConfig.getSpotType();
            orientationType = this.requestManager.adSlotConfig.getType();
        }
        strPayload = this.requestManager.buildClickRequest(this.context, planId, matId, vType, controlType, spotType,
                orientationType, bStat);
        data = PayloadCodec.buildPayload(context, strPayload,
                AdRequestManager.wrapKey(AdSettings.getInstance().getAppKey(context)),
                AdRequestManager.statServiceName);
        ClickReportCallback callback = new ClickReportCallback(this, context, vType, planId, matId, controlType,
                spotType, orientationType);
        String reportUrl = AdSettings.getInstance().getStatHost();
        DeviceInfo.getInstance().init(this.context);
        // Uses a timeout argument of 20000 instead of 30000 and starts the request without
        // waiting. The outcome arrives in the callback.
        BaseRequest bRequest = AdUtils.newRequest(reportUrl, callback, 20 * 1000, data);
        bRequest.prepare(this.context);
        bRequest.start();
        AdUtils.logVerbose(AdRequestManager.class, "Finish to send click report.");
    }
}
