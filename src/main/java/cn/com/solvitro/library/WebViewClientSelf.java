/*
 * Forwards WebView load events to an HttpStatusListener: a finished page becomes onSuccess, and
 * the error callback passes its error code to onError. The listener must be non-null, and both
 * overrides run the default WebViewClient handling first.
 */
package cn.com.solvitro.library;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebViewClient that reports whether a page loaded.
 */
public class WebViewClientSelf extends WebViewClient {
    private Context context;
    private HttpStatusListener listener;

    public WebViewClientSelf(Context context, HttpStatusListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        listener.onSuccess();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        listener.onError(errorCode);
    }

    public interface HttpStatusListener {
        void onSuccess();

        void onError(int code);
    }
}
