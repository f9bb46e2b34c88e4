/*
 * Small helpers: a dotted version comparison, the status bar height from the system dimension
 * resource, and calls into a WebView's JavaScript. Both excuteJs overloads post to the WebView's
 * thread and call functionName with a JSON string in single quotes, logging the value the script
 * returns.
 */
package com.lorvavex.app.bsai.utils;

import android.content.Context;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.lorvavex.app.bsai.bean.JSBean;
import com.google.gson.Gson;

public class ToolUtils {

    // 当 latest 比 current 新时返回 true；current 缺少的段按 0 算
    public boolean compareVersion(String current, String latest) {
        Boolean result = true;
        String[] latestParts = latest.split("\\.");
        String[] currentParts = current.split("\\.");

        // Walks latest's parts. "1.2" vs "1.3" stops at 2 < 3 and returns true. "1.2" vs "1.2.1"
        // reads the missing part as 0 and returns true. Equal versions reach the last part and
        // return false. Parts of current beyond latest's length are never read, and a non-numeric
        // part makes Integer.valueOf throw.
        for (int i = 0; i < latestParts.length; i++) {
            Integer a = i < currentParts.length ? Integer.valueOf(currentParts[i]) : 0;
            Integer b = Integer.valueOf(latestParts[i]);
            if (a > b) {
                return false;
            } else if (a < b) {
                break;
            }
            if (i == latestParts.length - 1) {
                result = false;
            }
        }
        return result;
    }

    /**
     * 获取状态栏高度。
     */
    public static int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the resource does not exist, and the height is then
        // reported as 0.
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * 执行js
     */
    public static synchronized void excuteJs(final JSBean jsBean, final WebView webView, final String functionName) {
        if (webView == null) {
            return;
        }
        // synchronized covers only the posting; the script runs later on the WebView's thread,
        // where a serialization or evaluation error is printed and dropped.
        webView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Gson g = new Gson();
                    String result = g.toJson(jsBean);
                    webView.evaluateJavascript("javascript:" + functionName + "('" + result + "')", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            Log.e("@@", value);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    public static synchronized void excuteJs(final String json, final WebView webView, final String functionName) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    webView.evaluateJavascript("javascript:" + functionName + "('" + json + "')", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            Log.e("@@", value);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }
}
