package com.lorvavex.app.bsai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.lorvavex.app.bsai.utils.ShareDataUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

/** Job 2: the login page stores its token through the bridge, then "topic" opens the main screen. */
public class LoginTest extends StandinTest {

    @Test
    public void topicFetchesTeamsAndOpensMainScreen() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.agree).performClick();
        WebView web = activity.findViewById(R.id.webview);

        JSONObject login = loginAtBackend("alice");
        page(web).saveData("{\"callbackId\":\"1\",\"name\":\"loginToken\",\"value\":\"" + login.getString("loginToken") + "\"}");
        page(web).saveData("{\"callbackId\":\"2\",\"name\":\"userId\",\"value\":\"" + login.getJSONObject("data").getString("userId") + "\"}");
        page(web).openWeb("{\"callbackId\":\"3\",\"url\":\"topic\"}");

        waitFor(() -> shadowOf(activity).getNextStartedActivity() != null || activity.isFinishing());
        assertEquals("3", reply(web).getString("callbackId"));
        ShareDataUtil prefs = ShareDataUtil.getInstance(activity);
        assertEquals("1", prefs.getString("teamId"));
        assertEquals("11", prefs.getString("stateId"));
        assertEquals(2, BSApplication.getDBSignalInstance().getCount("rootdir", Map.of("userid", "1")));
        assertEquals(5, BSApplication.getDBSignalInstance().getCount("subdir", Map.of("teamId", "1")));
    }
}
