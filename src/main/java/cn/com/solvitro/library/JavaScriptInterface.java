/*
 * Turns each bridge call from the page into one ActionListener.onAction call, pairing a fixed
 * ActionType with the page's JSON string, which is passed on unparsed. The WebView invokes
 * @JavascriptInterface methods on a background thread, so the listener runs there too, not on the
 * UI thread.
 */
package cn.com.solvitro.library;

import android.webkit.JavascriptInterface;

/**
 * Object registered on the WebView as "Native"; each page call is handed to the listener with its JSON.
 */
public class JavaScriptInterface {
    private ActionListener listener;

    public JavaScriptInterface(ActionListener listener) {
        this.listener = listener;
    }

    /**
     * Only public methods carrying this annotation can be called from the page.
     */
    @JavascriptInterface
    public void getData(String json) {
        listener.onAction(ActionType.DEVICE_GETDATA, json);
    }

    @JavascriptInterface
    public void saveData(String json) {
        listener.onAction(ActionType.DEVICE_SAVEDATA, json);
    }

    @JavascriptInterface
    public void removeData(String json) {
        listener.onAction(ActionType.DEVICE_REMOVEDATA, json);
    }

    @JavascriptInterface
    public void openWeb(String json) {
        listener.onAction(ActionType.DEVICE_OPENWEB, json);
    }

    @JavascriptInterface
    public void nativeMethod(String json) {
        listener.onAction(ActionType.NATIVE_METHOD, json);
    }
}
