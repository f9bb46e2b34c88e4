/*
 * Runs the login page's web bridge without the shared base class. MainActivity is built, its agree
 * button is pressed, and the tests call JavaScriptInterface methods directly with JSON strings.
 * reply() reads the JSON the bridge last sent to the page, which must carry the request's
 * callbackId. The tests cover save, read and remove in storage, the error replies, the tolink
 * address that opens a browser, and NewActivity's "topic" action that opens the main screen.
 */
package com.lorvavex.app.bsai;

import static com.lorvavex.app.bsai.StandinTest.page;
import static com.lorvavex.app.bsai.StandinTest.reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.lorvavex.app.bsai.utils.ShareDataUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.com.solvitro.library.JavaScriptInterface;

/** The login page's bridge on MainActivity (storage, tolink) and on NewActivity ("topic"). */
@RunWith(RobolectricTestRunner.class)
public class LoginBridgeTest {

    private MainActivity activity;
    private WebView web;
    private JavaScriptInterface page;

    @Before
    public void openLoginPage() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Every test here starts from the state after the agreement is accepted.
        activity.findViewById(R.id.agree).performClick();
        web = activity.findViewById(R.id.webview);
        page = page(web);
    }

    @Test
    public void storageSavesReadsAndRemovesAValue() throws Exception {
        // The value holds escaped double quotes. The reply returns them as single quotes, which is
        // checked just below.
        page.saveData("{\"callbackId\":\"1\",\"name\":\"account\",\"value\":\"say \\\"hi\\\"\"}");
        JSONObject saved = reply(web);
        assertEquals("1", saved.getString("callbackId"));
        assertTrue(saved.getBoolean("success"));
        assertTrue(saved.getJSONObject("res").getBoolean("result"));
        assertEquals("say 'hi'", saved.getJSONObject("res").getString("value"));

        page.getData("{\"callbackId\":\"2\",\"name\":\"account\"}");
        JSONObject read = reply(web);
        assertEquals("2", read.getString("callbackId"));
        assertTrue(read.getBoolean("success"));
        assertEquals("say 'hi'", read.getJSONObject("res").getString("value"));

        page.removeData("{\"callbackId\":\"3\",\"name\":\"account\"}");
        JSONObject removed = reply(web);
        assertEquals("3", removed.getString("callbackId"));
        assertTrue(removed.getBoolean("success"));
        assertTrue(removed.getJSONObject("res").getBoolean("result"));

        // Reading a removed name is not an error: the value comes back as an empty string.
        page.getData("{\"callbackId\":\"4\",\"name\":\"account\"}");
        assertEquals("", reply(web).getJSONObject("res").getString("value"));
    }

    @Test
    public void storageErrorReplies() throws Exception {
        // A missing value and a missing name give the same error text.
        page.saveData("{\"callbackId\":\"1\",\"name\":\"account\"}");
        JSONObject noValue = reply(web);
        assertEquals("1", noValue.getString("callbackId"));
        assertFalse(noValue.getBoolean("success"));
        assertEquals("缺乏key或者value", noValue.getString("res"));

        page.saveData("{\"callbackId\":\"2\",\"value\":\"v\"}");
        assertEquals("缺乏key或者value", reply(web).getString("res"));

        page.removeData("{\"callbackId\":\"3\"}");
        JSONObject noName = reply(web);
        assertEquals("3", noName.getString("callbackId"));
        assertFalse(noName.getBoolean("success"));
        assertEquals("缺乏key", noName.getString("res"));
        // The failed calls must not have stored anything under the name account.
        assertEquals("", ShareDataUtil.getInstance(activity).getString("account"));

        // Text that is not JSON fails in onAction before any handler runs: the page gets no reply.
        String before = shadowOf(web).getLastEvaluatedJavascript();
        // The script last run is compared before and after, because no reply means no new script.
        page.saveData("{callbackId:");
        assertEquals(before, shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void tolinkOpensTheBrowser() throws Exception {
        // The text after the tolink marker in the address becomes the data of an ACTION_VIEW
        // intent. The login page stays open.
        page.openWeb("{\"callbackId\":\"7\",\"url\":\"https://app.example/#/tolinkhttps://shop.example/p/77\"}");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://shop.example/p/77", browser.getDataString());
        assertEquals("7", reply(web).getString("callbackId"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void newActivityOpensLinksAndTopicStartsMainScreen() throws Exception {
        NewActivity newActivity = Robolectric.buildActivity(NewActivity.class).setup().get();
        WebView newWeb = newActivity.findViewById(R.id.webview);
        // NewActivity loads its own login page when it starts.
        assertEquals("https://ai.vendor.example/#/login", shadowOf(newWeb).getLastLoadedUrl());
        page(newWeb).openWeb("{\"callbackId\":\"0\",\"url\":\"https://ai.vendor.example/#/tolinkhttps://shop.example/p/77\"}");
        assertEquals("https://shop.example/p/77", shadowOf(newActivity).getNextStartedActivity().getDataString());

        // The token is saved first so that "topic" has a login to go on with.
        page(newWeb).saveData("{\"callbackId\":\"1\",\"name\":\"loginToken\",\"value\":\"t-1\"}");
        // "topic" starts GalleryMasterActivity and finishes NewActivity.
        page(newWeb).openWeb("{\"callbackId\":\"2\",\"url\":\"topic\"}");

        Intent main = shadowOf(newActivity).getNextStartedActivity();
        assertEquals(GalleryMasterActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(newActivity.isFinishing());
    }
}
