/*
 * Checks MainActivity's first-run consent under the default Robolectric runner, with the
 * application class taken from Robolectric's configuration. On first open, the agree bar is
 * visible and the WebView holds the policy page. Clicking agree hides the bar, sets the firstlogin
 * preference to false and loads the login page.
 */
package com.lorvavex.app.bsai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.lorvavex.app.bsai.utils.ShareDataUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The start, first-run consent. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstRunShowsConsentAndAgreeHidesIt() {
        // instanceof also accepts a subclass of BSApplication, such as the one the test
        // configuration installs.
        assertTrue(RuntimeEnvironment.getApplication() instanceof BSApplication);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View bar = activity.findViewById(R.id.agreeline);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The URL comes from the WebView shadow's record of the last loadUrl call; no network load
        // happens.
        assertEquals("https://app.example/#/policy", Shadows.shadowOf((android.webkit.WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());

        // No looper idling happens between this click and the checks below, so they rely on the
        // agree handler's effects being immediate.
        activity.findViewById(R.id.agree).performClick();
        assertEquals(View.GONE, bar.getVisibility());
        assertFalse(ShareDataUtil.getInstance(activity).getBoolean("firstlogin"));
        assertEquals("https://app.example/#/login", Shadows.shadowOf((android.webkit.WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
