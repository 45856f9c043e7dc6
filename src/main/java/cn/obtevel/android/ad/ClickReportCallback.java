/*
 * Created by ClickReportTask for each stat report and called with the finished BaseRequest.
 * Success needs HTTP 200 and a decoded JSON body whose ret_code reads as "200"; any other outcome
 * counts as failure. Whatever the outcome, it ends by clearing the store's sendingStoredStats
 * flag, which ClickReportTask sets.
 */
package cn.obtevel.android.ad;

import android.content.Context;

import cn.obtevel.android.ad.util.AdUtils;
import cn.obtevel.android.ad.util.BaseRequest;
import cn.obtevel.android.ad.util.PayloadCodec;

import org.json.JSONObject;
import org.json.JSONTokener;

import java.net.HttpURLConnection;

/**
 * Handles a stat report response. On confirmed success the stored records that the report carried
 * are deleted. Otherwise this report is stored for a later retry, except vType 1, which is never
 * stored.
 */
final class ClickReportCallback implements AdCallback {
    /**
     * These six values describe this report's own event, and they are what addTmpRecord stores
     * when the report fails.
     */
    private final int planId;
    private final int matId;
    private final int vType;
    private final int controlType;
    private final int spotType;
    private final int orientationType;
    private ClickReportTask task;
    private AdDatabaseHelper statDatabase;

    ClickReportCallback(ClickReportTask task, Context c, int vt, int pId, int mId, int controlType, int spotType,
            int orientationType) {
        this.task = task;
        this.vType = vt;
        this.planId = pId;
        this.matId = mId;
        this.controlType = controlType;
        this.spotType = spotType;
        this.orientationType = orientationType;
        this.statDatabase = AdDatabaseHelper.getInstance(c);

    }

    @Override
    public final void onResult(BaseRequest request) {
        boolean bSuccess = false;
        String strPayload = null;
        byte[] body = null;
        // A non-200 status skips the body entirely and goes straight to the storing branch.
        if (request.getResponseCode() == HttpURLConnection.HTTP_OK) {
            body = request.getResponseBytes();
            strPayload = PayloadCodec.decodeBody(body);
            if (strPayload != null) {
                try {
                    JSONTokener jsonParser = new JSONTokener(strPayload);
                    JSONObject respJson = new JSONObject(jsonParser);
                    // optString turns a numeric 200 into "200" as well, so ret_code passes whether
                    // the body sends it as a string or a number.
                    String retCode = respJson.optString("ret_code", null);
                    if (retCode != null && retCode.equals("200")) {
                        bSuccess = true;
                    }
                } catch (Exception e) {
                    bSuccess = false;
                    AdUtils.logError(this, "上传统计日志时出现错误：响应内容解析失败！");
                }
            }
            if (bSuccess) {
                // Only a report that carried the stored records may clear them.
                if (task.bStat)
                    statDatabase.deleteTmpRes();
            } else {
                if (vType != 1)
                    statDatabase.addTmpRecord(planId, matId, vType, controlType, spotType, orientationType);
            }
        } else {
            if (vType != 1)
                statDatabase.addTmpRecord(planId, matId, vType, controlType, spotType, orientationType);
        }
        // Runs on every path, whether or not this task was the one that set the flag.
        this.task.requestManager.getAdStore().setSendingStoredStats(false);
    }

}
