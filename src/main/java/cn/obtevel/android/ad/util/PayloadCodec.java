/*
 * Builds request bodies as UTF-8 JSON and decodes responses as UTF-8 text. buildPayload starts
 * from the request JSON and copies each entry of the key JSON over it. It then sets service and a
 * request number taken from AdDatabaseHelper, so those two names override same-named entries. The
 * field helpers encode, decodeField, encrypt, decrypt and decodeValue return their input
 * unchanged.
 */
package cn.obtevel.android.ad.util;

import android.content.Context;

import cn.obtevel.android.ad.AdDatabaseHelper;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * 请求报文的组装与响应报文的解码, 以及统计库字段的编码.
 * <p>
 * 报文为UTF-8的JSON: 请求的JSON内容(data), 加上key中的各项(如appkey),
 * 服务名service与自增的请求流水号req_no. 响应为UTF-8的JSON文本.
 * 库字段按原文保存.
 */
public final class PayloadCodec {

    private PayloadCodec() {
    }

    /**
     * 组装请求报文, 失败时返回null
     *
     * @param json 请求内容, 形如{"data":{...}}, 为null时不带data
     * @param keyJson 密钥信息, 形如{"key":"..."}
     * @param serviceName 服务名
     */
    public static byte[] buildPayload(final Context context, final String json,
            final String keyJson, final String serviceName) {
        try {
            final JSONObject payload = (json != null) ? new JSONObject(json) : new JSONObject();
            if (keyJson != null) {
                final JSONObject key = new JSONObject(keyJson);
                // Key entries overwrite same-named request entries, e.g. an appkey present in both
                // keeps the value from keyJson.
                for (final Iterator<String> it = key.keys(); it.hasNext();) {
                    final String name = it.next();
                    payload.put(name, key.get(name));
                }
            }
            payload.put("service", serviceName);
            // Each built payload draws the next number from the database helper.
            payload.put("req_no", AdDatabaseHelper.getInstance(context).nextRequestNo());
            return payload.toString().getBytes("UTF-8");
        } catch (final Exception e) {
            // Malformed JSON in either argument lands here and yields null rather than a partial
            // payload.
            AdUtils.logException(e);
            return null;
        }
    }

    /**
     * 解码响应报文, 失败时返回null
     */
    public static String decodeBody(final byte[] body) {
        // A null body gives null, the same result as a decoding failure.
        if (body == null) {
            return null;
        }
        try {
            return new String(body, "UTF-8");
        } catch (final Exception e) {
            return null;
        }
    }

    public static String encode(final String value) {
        return value;
    }

    public static String decodeField(final String value) {
        return value;
    }

    public static String encrypt(final String value) {
        return value;
    }

    public static String decrypt(final String value) {
        return value;
    }

    /**
     * 读取encrypt写入的值
     */
    public static String decodeValue(final String value) {
        // Reading goes through decrypt, so a value written with encrypt comes back as it was
        // stored.
        return decrypt(value);
    }
}
