/*
 * Tests the main screen's three bottom tabs and what Back does on each one. The helpers reach the
 * bottom TabLayout and the ViewPager through mTablayoutWithViewPager. They read each tab's icon
 * resource through Robolectric's drawable shadow. selectedColour maps a tab's text colour to 1 or
 * 0, and any third colour fails the test. The tests also check that the upload service was
 * started.
 */
package com.lorvavex.app.bsai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lorvavex.app.bsai.fragment.GalleryFragment3;
import com.lorvavex.app.bsai.service.UploadFileService;

import org.junit.Before;
import org.junit.Test;

/** The main screen's three bottom tabs (built by TablayoutWithNoScrollViewPager), Back per tab, the upload service. */
public class MainScreenTest extends StandinTest {
    private GalleryMasterActivity activity;

    @Before
    public void open() throws Exception {
        activity = openMainScreen("alice");
    }

    private TabLayout bottomTabs() {
        return activity.mTablayoutWithViewPager.getTableLayout();
    }

    private ViewPager pager() {
        return activity.mTablayoutWithViewPager.getViewPager();
    }

    /** The web view of the page on bottom tab i (0: smart classification, 2: mine). */
    private WebView web(int tab) {
        // Tabs 0 and 2 hold web pages. Tab 1 is the gallery fragment, which is not used here.
        return ((FragmentPagerAdapter) pager().getAdapter()).getItem(tab).requireView().findViewById(R.id.webview);
    }

    private void select(int tab) {
        bottomTabs().getTabAt(tab).view.performClick();
        // Running the main looper's queued work lets the selection callbacks finish before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int icon(int tab) {
        ImageView image = bottomTabs().getTabAt(tab).getCustomView().findViewById(R.id.tab_imageview);
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    /** 1 when the tab's text has the selected colour, 0 when the unselected one. */
    private int selectedColour(int tab) {
        int colour = ((TextView) bottomTabs().getTabAt(tab).getCustomView().findViewById(R.id.tab_textview)).getCurrentTextColor();
        if (colour == activity.getResources().getColor(R.color.colorPrimary)) {
            return 1;
        }
        // Any colour other than the selected one must be the unselected one, or the test fails
        // here.
        assertEquals(activity.getResources().getColor(R.color.btnunablecolor), colour);
        return 0;
    }

    private String lastJs(int tab) {
        return shadowOf(web(tab)).getLastEvaluatedJavascript();
    }

    @Test
    public void threeTabsFollowTheSelectionAndTheUploadServiceRuns() {
        TabLayout tabs = bottomTabs();
        assertEquals(3, tabs.getTabCount());
        String[] names = {"智能分类", "商品中心", "我的"};
        for (int i = 0; i < 3; i++) {
            assertEquals(names[i], ((TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.tab_textview)).getText().toString());
        }
        assertEquals("https://app.example/#/classInfaction", shadowOf(web(0)).getLastLoadedUrl());
        assertEquals("https://app.example/#/user", shadowOf(web(2)).getLastLoadedUrl());
        assertTrue(((FragmentPagerAdapter) pager().getAdapter()).getItem(1) instanceof GalleryFragment3);
        // The tab strip lies below the pager and reaches the bottom of the container.
        assertTrue("tabs below the pager", tabs.getTop() >= pager().getBottom() && tabs.getBottom() == activity.mTablayoutWithViewPager.getHeight());

        assertEquals(1, tabs.getSelectedTabPosition());
        assertEquals(1, pager().getCurrentItem());
        // A selected tab shows the icon ending in 2, and an unselected tab shows the plain one, as
        // the tab 0 checks below show.
        assertEquals(R.drawable.photolib2, icon(1));
        assertEquals(0, selectedColour(0));
        assertEquals(1, selectedColour(1));
        assertEquals(0, selectedColour(2));

        boolean uploading = false;
        // All started services are read until none is left, because the upload service need not be
        // the first one started.
        for (Intent s; (s = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
            uploading |= UploadFileService.class.getName().equals(s.getComponent().getClassName());
        }
        assertTrue(uploading);

        select(0);
        assertEquals(0, pager().getCurrentItem());
        assertEquals(R.drawable.home2, icon(0));
        assertEquals(R.drawable.photolib, icon(1));
        assertEquals(1, selectedColour(0));
        assertEquals(0, selectedColour(1));
        // Selecting tab 0 also sends a reload call to that page's script.
        assertEquals("javascript:reloadHomewaterfell('{\"pageName\":\"me\",\"data\":{\"name\":\"110\"}}')", lastJs(0));

        select(2);
        assertEquals(2, pager().getCurrentItem());
        assertEquals(R.drawable.user2, icon(2));
        assertEquals(R.drawable.home, icon(0));
        assertEquals(0, selectedColour(0));
        assertEquals(1, selectedColour(2));
    }

    @Test
    public void backActsPerTab() {
        select(0);
        // On a web tab, Back is passed to that page's script and the activity stays open. The
        // looper is run so the script call is made.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:classInfactionback('{\"pageName\":\"back\"}')", lastJs(0));

        select(2);
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:userback('{\"pageName\":\"back\"}')", lastJs(2));
        assertFalse(activity.isFinishing());

        select(1);
        // Only on the gallery tab does Back finish the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
