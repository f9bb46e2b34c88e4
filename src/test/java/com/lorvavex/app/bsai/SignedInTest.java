package com.lorvavex.app.bsai;

import com.lorvavex.app.bsai.utils.ShareDataUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the tests of screens opened after login: fresh preferences holding the loginToken and
 * userId the stand-in issued, as the login page stores them.
 */
public abstract class SignedInTest extends StandinTest {

    @Before
    public void signIn() throws Exception {
        // Cleared first, so no preference from an earlier test carries over.
        prefs().clearAllData();
        JSONObject login = loginAtBackend("alice");
        // The same keys the login page stores through saveData.
        prefs().saveString("loginToken", login.getString("loginToken"));
        prefs().saveString("userId", login.getJSONObject("data").getString("userId"));
    }

    /** The app's preferences (ShareDataUtil). */
    protected static ShareDataUtil prefs() {
        return ShareDataUtil.getInstance(RuntimeEnvironment.getApplication());
    }
}
