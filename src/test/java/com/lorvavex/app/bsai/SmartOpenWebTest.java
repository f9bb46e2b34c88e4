/*
 * Finds the smart-classification web view among the fragments of the gallery screen supplied by
 * LiveGalleryTest, calls its page's openWeb, and checks both the reply and the activity that was
 * started. An ordinary link starts AISearchActivity with the link under "aiurl", and that activity
 * then loads it. A WeChat link starts nothing but still gets a reply.
 */
package com.lorvavex.app.bsai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.lorvavex.app.bsai.fragment.SmartTypeFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The smart-classification page's "open web" opens the link in
 * AISearchActivity (extra "aiurl"), logged in as the page is.
 */
public class SmartOpenWebTest extends LiveGalleryTest {

    @Test
    public void openWebStartsAISearchWithTheUrl() throws Exception {
        WebView smart = null;
        // Matches the SmartTypeFragment by the URL its web view loaded, not only by fragment type.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            WebView web = f instanceof SmartTypeFragment ? f.requireView().findViewById(R.id.webview) : null;
            if (web != null && "https://app.example/#/classInfaction".equals(shadowOf(web).getLastLoadedUrl())) {
                smart = web;
            }
        }
        // Drains the activities started during setup, so the checks below see only what openWeb
        // starts.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // drop what the screen started before
        }

        String url = "https://portal.example/#/goodsDetail?id=1001";
        page(smart).openWeb("{\"callbackId\":\"o\",\"url\":\"" + url + "\"}");
        // The reply echoes the callbackId the page sent.
        assertEquals("o", reply(smart).getString("callbackId"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AISearchActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(url, started.getStringExtra("aiurl"));
        AISearchActivity ai = Robolectric.buildActivity(AISearchActivity.class, started).setup().get();
        assertEquals(url, shadowOf((WebView) ai.findViewById(R.id.webview)).getLastLoadedUrl());

        // A WeChat link opens nothing; the page still gets its reply.
        page(smart).openWeb("{\"callbackId\":\"w\",\"url\":\"https://wechat.example/service\"}");
        assertEquals("w", reply(smart).getString("callbackId"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
