package com.lorvavex.app.bsai;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import cn.com.solvitro.library.JavaScriptInterface;
import standin.StubServers;

/** Base of the tests that need the stand-in servers (stubs/server): started and stopped around each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandinTest {

    @Before
    public void startStandins() throws Exception {
        StubServers.start();
    }

    @After
    public void stopStandins() {
        StubServers.stop();
    }

    /**
     * Runs the main looper until the condition holds: HTTP replies come from background threads.
     * The looper's clock moves with the real one, so the app's delayed retries and polls run.
     */
    public static void waitFor(BooleanSupplier condition) {
        // A 20 s limit, so a condition that never holds fails with "timed out" instead of hanging.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // 20 ms of looper time for each 20 ms of real sleep keeps the looper's clock close to
            // the real one.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                // The sleep gives background threads time to post their replies.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Runs whatever is already due on the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The object a screen registered on its web view as "Native": the page calls it. */
    public static JavaScriptInterface page(WebView webView) {
        return (JavaScriptInterface) shadowOf(webView).getJavascriptInterface("Native");
    }

    /** The JSON the app last handed to the page's reply function nativeCallback('...'). */
    public static JSONObject reply(WebView webView) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        String prefix = "javascript:nativeCallback('";
        // A null script, or one that is not a nativeCallback, means the app has not replied.
        if (js == null || !js.startsWith(prefix)) {
            throw new AssertionError("no reply: " + js);
        }
        // Drops the prefix and the two closing characters "')", so "nativeCallback('{..}')" leaves
        // "{..}".
        return new JSONObject(js.substring(prefix.length(), js.length() - 2));
    }

    /** Plays the login page's call to the backend; returns its reply (loginToken, data.userId). */
    public static JSONObject loginAtBackend(String account) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://api3.example/phone/user/login").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        try (OutputStream out = c.getOutputStream()) {
            // The account goes into the JSON unescaped, so it must hold no quote or backslash.
            out.write(("{\"account\":\"" + account + "\",\"password\":\"pw\"}").getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Opens the main screen as the program does, in a fresh app (the sandbox keeps statics between
     * tests): the login page stores the stand-in's loginToken and userId, "topic" on MainActivity
     * fetches the team list, then the GalleryMasterActivity it started (with "fields") is built.
     */
    public static GalleryMasterActivity openMainScreen(String account) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.agree).performClick();
        WebView web = main.findViewById(R.id.webview);
        JSONObject login = loginAtBackend(account);
        // Stored through the page's saveData, as the login page does, not written straight into
        // preferences.
        page(web).saveData("{\"callbackId\":\"1\",\"name\":\"loginToken\",\"value\":\"" + login.getString("loginToken") + "\"}");
        page(web).saveData("{\"callbackId\":\"2\",\"name\":\"userId\",\"value\":\"" + login.getJSONObject("data").getString("userId") + "\"}");
        page(web).openWeb("{\"callbackId\":\"3\",\"url\":\"topic\"}");
        Intent[] started = new Intent[1];
        // The start is queued only after the team list reply arrives, so this waits for that
        // reply.
        waitFor(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
        // Robolectric only records the started intent; the activity is built from it here.
        return Robolectric.buildActivity(GalleryMasterActivity.class, started[0]).setup().get();
    }
}
