/*
 * Tests what logging in does and what an expired token does. openMainScreen logs in as alice and
 * returns the main screen. The first test checks what the login left behind: the fields extra, the
 * saved team and state ids, and the rootdir and subdir rows. The second test starts MainActivity
 * with a token the backend never issued. It expects the token to be cleared, a toast to be shown
 * and the login page to be loaded.
 */
package com.lorvavex.app.bsai;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.lorvavex.app.bsai.utils.ShareDataUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** The login page stores its token through the bridge, then "topic" opens the main screen. */
public class LoginTest extends StandinTest {

    @Test
    public void topicFetchesTeamsAndOpensMainScreen() throws Exception {
        GalleryMasterActivity main = openMainScreen("alice");

        // The fields map reaches the main screen as a serializable extra on its intent.
        assertEquals(Map.of("sku", "货号", "name", "品名"), main.getIntent().getSerializableExtra("fields"));
        ShareDataUtil prefs = ShareDataUtil.getInstance(main);
        assertEquals("1", prefs.getString("teamId"));
        assertEquals("11", prefs.getString("stateId"));
        assertEquals(2, BSApplication.getDBSignalInstance().getCount("rootdir", Map.of("userid", "1")));
        // Team 1 has five subdir rows, one for each state tab the gallery shows.
        assertEquals(5, BSApplication.getDBSignalInstance().getCount("subdir", Map.of("teamId", "1")));
    }

    @Test
    public void expiredTokenIsClearedAndTheLoginPageShown() throws Exception {
        ShareDataUtil prefs = ShareDataUtil.getInstance(RuntimeEnvironment.getApplication());
        // The first-login flag is turned off so MainActivity starts from the saved token, which is
        // invalid.
        prefs.saveBoolean("firstlogin", false);
        prefs.saveString("loginToken", "not-issued");
        MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = start.findViewById(R.id.webview);

        // The token check finishes later than setup, so the test polls until the login page has
        // loaded.
        waitFor(() -> "https://app.example/#/login".equals(shadowOf(web).getLastLoadedUrl()));
        assertEquals("", prefs.getString("loginToken"));
        assertEquals("登录已过期，请重新登录", ShadowToast.getTextOfLatestToast());
    }
}
