/*
 * Extends WebView with a way to answer the page: excuteJs serializes a MessageHandler with Gson
 * and calls the page's nativeCallback function with that JSON as a single-quoted string argument.
 * The two constructors allow the view to be created from code and from an XML layout.
 */
package cn.com.solvitro.library;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.google.gson.Gson;

/**
 * WebView that answers the page's bridge calls through its nativeCallback function.
 */
public class ExtendsWebView extends WebView {

    public ExtendsWebView(Context context) {
        super(context);
    }

    public ExtendsWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 在UI线程中回调页面的 nativeCallback
     */
    public void excuteJs(final MessageHandler handler) {
        // evaluateJavascript has to run on the UI thread, and bridge calls arrive on another
        // thread, so the serialization and the call are posted to this view's message queue.
        post(new Runnable() {
            @Override
            public void run() {
                // The JSON keys are MessageHandler's field names: callbackId, res, success and
                // running.
                String result = new Gson().toJson(handler);
                evaluateJavascript("javascript:nativeCallback('" + result + "')", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        Log.e("@@", value);
                    }
                });
            }
        });
    }
}
