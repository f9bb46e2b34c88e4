/*
 * Drives the multi-photo preview under Robolectric against the stub backend. open() puts a
 * three-photo grid into Constant.previewphotoBeans and starts the activity on its middle photo.
 * The tests then swipe the ViewPager, tap the "查看原图" button and query the bottom web bar through
 * its "Native" interface by way of chosen(). The original-size lookup answers on another thread,
 * so each check of the button's text first waits on the main looper. The second test checks that
 * an answer arriving after a swipe goes to the photo it was asked for, not to the one now shown.
 */
package com.lorvavex.app.bsai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.lorvavex.app.bsai.bean.PhotoBean;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;

/** The multi-photo preview (MultiplePreviewActivity) as the gallery's grid opens it. */
public class MultiplePreviewTest extends SignedInTest {
    /**
     * Shared prefix of every photo's imageSrc; the replies from chosen() are compared against it
     * plus the file name.
     */
    private static final String THUMB = "https://img.photolib.example/p/t1/";

    @Test
    public void swipeOriginalSizeChosenPictureAndBack() throws Exception {
        MultiplePreviewActivity preview = open();
        ViewPager pager = preview.findViewById(R.id.framwork_contentPager);
        TextView picbig = preview.findViewById(R.id.picbig);
        WebView bar = preview.findViewById(R.id.bottomtool);
        // open() passes position 1, which is 1002 in the newest-first grid.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("https://portal.example/#/productEmbed", shadowOf(bar).getLastLoadedUrl());
        // The chosen picture follows the current page, so this reads 1002 before any swipe.
        assertEquals("1002:" + THUMB + "20240510094500002P1.jpg", chosen(bar));

        // A swipe makes the next photo the current one.
        pager.setCurrentItem(2);
        // Page 2 is the third grid entry, 1001.
        assertEquals("1001:" + THUMB + "20240510093000001P1.jpg", chosen(bar));
        assertEquals("查看原图", picbig.getText().toString());

        // "查看原图": the original's size from the stand-in (1001 is 2621440 bytes).
        picbig.performClick();
        // Idles the looper 10 ms on each poll so the posted reply is delivered; the label only
        // ends in "MB" once the size is shown.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            return picbig.getText().toString().endsWith("MB");
        });
        // 2621440 / 1048576 = 2.5, printed with two decimals after a space.
        assertEquals("查看原图 2.50MB", picbig.getText().toString());
        // Once the size is shown, the button is hidden for that photo.
        assertEquals(View.GONE, picbig.getVisibility());
        // Remembered per photo while swiping.
        pager.setCurrentItem(1);
        // No size was ever asked for on 1002, so its label is plain and visible again.
        assertEquals("查看原图", picbig.getText().toString());
        assertEquals(View.VISIBLE, picbig.getVisibility());
        pager.setCurrentItem(2);
        assertEquals("查看原图 2.50MB", picbig.getText().toString());

        preview.findViewById(R.id.goback).performClick();
        assertTrue(preview.isFinishing());
    }

    @Test
    public void originalArrivingAfterASwipeStaysWithItsPhoto() throws Exception {
        MultiplePreviewActivity preview = open();
        ViewPager pager = preview.findViewById(R.id.framwork_contentPager);
        TextView picbig = preview.findViewById(R.id.picbig);
        // "查看原图" on 1002, then a swipe to 1001 before the answer comes.
        picbig.performClick();
        pager.setCurrentItem(2);
        // Deadline of 2 s: the expected outcome is that the button never hides, so the wait has to
        // end on time rather than on the condition.
        long until = System.currentTimeMillis() + 2000;
        waitFor(() -> picbig.getVisibility() == View.GONE || System.currentTimeMillis() > until);
        // Still visible with the plain label, so the reply for 1002 was not applied to 1001.
        assertEquals(View.VISIBLE, picbig.getVisibility());
        assertEquals("查看原图", picbig.getText().toString());

        pager.setCurrentItem(1);
        // Back on 1002, the earlier reply is now shown and the button is hidden.
        waitFor(() -> picbig.getText().toString().endsWith("MB"));
        assertEquals(View.GONE, picbig.getVisibility());
    }

    /** State 11's grid, newest first, opened on its second photo. */
    private static MultiplePreviewActivity open() {
        // Order matters: the pager index equals the list index, so position 1 is 1002 and position
        // 2 is 1001.
        ArrayList<PhotoBean> grid = new ArrayList<>();
        grid.add(photo("1003", "20240511141000003P1.jpg"));
        grid.add(photo("1002", "20240510094500002P1.jpg"));
        grid.add(photo("1001", "20240510093000001P1.jpg"));
        // The photos are set on this static before the activity is built.
        Constant.previewphotoBeans = grid;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MultiplePreviewActivity.class);
        intent.putExtra("imageId", "1002");
        intent.putExtra("imageUrl", THUMB + "20240510094500002P1.jpg");
        intent.putExtra("position", 1);
        return Robolectric.buildActivity(MultiplePreviewActivity.class, intent).setup().get();
    }

    private static PhotoBean photo(String id, String file) {
        PhotoBean bean = new PhotoBean();
        bean.setId(id);
        bean.setImageSrc(THUMB + file);
        bean.setState("11");
        bean.setTeamId("1");
        return bean;
    }

    /** The bar asks for the chosen pictures; the reply holds one, "<id>:<imageSrc>". */
    static String chosen(WebView bar) throws Exception {
        // Calls the bar's nativeMethod with a choosepics action; the reply, read by reply(),
        // carries a "res" array.
        page(bar).nativeMethod("{\"callbackId\":\"c\",\"param\":{\"action\":\"choosepics\"}}");
        JSONArray res = reply(bar).getJSONArray("res");
        // The preview reports exactly one chosen picture, the current one.
        assertEquals(1, res.length());
        return res.getString(0);
    }
}
