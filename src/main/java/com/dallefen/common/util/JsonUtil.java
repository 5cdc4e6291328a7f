/*
 * Converts between JSON and objects with one shared Jackson ObjectMapper. Any failure is logged
 * and returns null, so callers must null-check the result.
 */
package com.dallefen.common.util;

import android.util.Log;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON与Java对象互转，失败时返回null
 */
public class JsonUtil {
    private static final String TAG = "JsonUtil";
    /**
     * Unknown JSON properties are ignored, so extra fields in the input do not make parsing fail.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static <T> T json2Java(String json, TypeReference<T> type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (Exception e) {
            // The whole input is logged, so a failure shows exactly what was received.
            Log.e(TAG, "解析JSON失败:" + json, e);
            return null;
        }
    }

    public static String java2Json(Object obj) {
        try {
            return MAPPER.writeValueAsString(obj);
        } catch (Exception e) {
            Log.e(TAG, "生成JSON失败", e);
            return null;
        }
    }
}
