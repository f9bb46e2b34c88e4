// Replacement, written from the app's callers, of the maker's HTTP helper: each request runs on a
// background thread with HttpURLConnection, and its result reaches the listener on the main
// thread (the callers attach the listener after starting the request).
package webutil.hesc.com.request;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class HttpRequest {
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "HttpRequest");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile OnResponseLister onResponseLister;

    public interface OnResponseLister<T> {
        void onResponse(T t);

        void onError(Object errorMsg);

        void onDownLoad(float progress, long total);
    }

    public void setOnResponseLister(OnResponseLister onResponseLister) {
        this.onResponseLister = onResponseLister;
    }

    public void requestWeb_PostForm(String url, String[] keys, String[] values) {
        requestWeb_PostForm(url, keys, values, null);
    }

    public void requestWeb_PostForm(String url, String[] keys, String[] values, Map<String, String> headers) {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < keys.length; i++) {
            if (i > 0) {
                form.append('&');
            }
            form.append(encode(keys[i])).append('=').append(encode(values[i]));
        }
        request("POST", url, "application/x-www-form-urlencoded; charset=UTF-8", form.toString(), headers);
    }

    public void requestWebOfJson_UTF(String url, Object body, Map<String, String> headers) {
        request("POST", url, "application/json; charset=UTF-8", new Gson().toJson(body), headers);
    }

    public void requestWeb_Get(String url) {
        request("GET", url, null, null, null);
    }

    public void requestWeb_Get(String url, Map<String, String> params) {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            query.append(query.length() == 0 ? "" : "&").append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        }
        request("GET", url + (url.contains("?") ? "&" : "?") + query, null, null, null);
    }

    public void downLoadFile(final String url, final String saveDir, final String fileName) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = open("GET", url, null);
                    int code = conn.getResponseCode();
                    if (code / 100 != 2) {
                        postError("HTTP " + code + " " + conn.getResponseMessage());
                        return;
                    }
                    long total = conn.getContentLength();
                    File dir = new File(saveDir);
                    dir.mkdirs();
                    File file = new File(dir, fileName);
                    try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        long done = 0;
                        int lastPercent = -1;
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                            done += n;
                            // Completion (100%) is told only by onResponse, after the file is closed.
                            int percent = total > 0 ? (int) (done * 100 / total) : -1;
                            if (percent >= 0 && percent < 100 && percent != lastPercent) {
                                lastPercent = percent;
                                postDownLoad(Math.min((float) done / total, 0.99f), total);
                            }
                        }
                    }
                    postResponse(file);
                } catch (IOException e) {
                    postError(e.toString());
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
    }

    private void request(final String method, final String url, final String contentType, final String body, final Map<String, String> headers) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = open(method, url, headers);
                    if (body != null) {
                        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", contentType);
                        conn.setFixedLengthStreamingMode(bytes.length);
                        try (OutputStream out = conn.getOutputStream()) {
                            out.write(bytes);
                        }
                    }
                    int code = conn.getResponseCode();
                    if (code / 100 != 2) {
                        postError("HTTP " + code + " " + conn.getResponseMessage());
                        return;
                    }
                    postResponse(readText(conn.getInputStream()));
                } catch (IOException e) {
                    postError(e.toString());
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
    }

    private static HttpURLConnection open(String method, String url, Map<String, String> headers) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                conn.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
        return conn;
    }

    private static String readText(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    // The listener is read when the result is delivered on the main thread, so one attached right
    // after the request call is the one that gets it.
    private void postResponse(final Object result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                OnResponseLister listener = onResponseLister;
                if (listener != null) {
                    listener.onResponse(result);
                }
            }
        });
    }

    private void postError(final Object errorMsg) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                OnResponseLister listener = onResponseLister;
                if (listener != null) {
                    listener.onError(errorMsg);
                }
            }
        });
    }

    private void postDownLoad(final float progress, final long total) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                OnResponseLister listener = onResponseLister;
                if (listener != null) {
                    listener.onDownLoad(progress, total);
                }
            }
        });
    }
}
