/*
 * Tests whether a string parses as a JSON object; null or empty text returns false without
 * parsing.
 */
package com.lorvavex.app.bsai.utils;

import android.text.TextUtils;

import org.json.JSONObject;

public class JSONUtil extends JSONObject {

    /**
     * 判断字符串是否可被解析为Json
     */
    public boolean isJsonObject(String jsonString) {
        if (TextUtils.isEmpty(jsonString))
            return false;
        boolean isJson = true;
        try {
            // Array text such as "[1]" fails here too.
            new JSONObject(jsonString);
        } catch (Exception e) {
            isJson = false;
        }
        return isJson;
    }
}
