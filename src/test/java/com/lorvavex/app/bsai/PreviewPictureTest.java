/*
 * Exercises the single-photo preview. open() builds it from an intent carrying one PhotoBean under
 * "allpic" and returns the ActivityController, so a test can drive the lifecycle. The first test
 * waits for the picture and the original's size, queries the bottom web bar and closes the screen.
 * The second grows the bar from the page, sends the activity through stop and restart, and checks
 * that a reset restores the height the bar had at creation.
 */
package com.lorvavex.app.bsai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvavex.app.bsai.bean.PhotoBean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

/** The single-photo preview (PreviewPictureActivity). */
public class PreviewPictureTest extends SignedInTest {

    private static final String SRC = "https://img.photolib.example/p/t1/20240511150000004P1.jpg";

    @Test
    public void loadsPictureShowsOriginalSizeAndAnswersTheBar() throws Exception {
        PreviewPictureActivity preview = open().get();
        TextView picbig = preview.findViewById(R.id.picbig);
        ImageView picture = preview.findViewById(R.id.showpic);

        // The picture comes from the image host; the original's size (1048576 bytes) from the API.
        waitFor(() -> picture.getDrawable() != null && picbig.getText().toString().endsWith("MB"));
        // 1048576 / 1048576 = 1, shown as 1.00 MB.
        assertEquals("查看原图 1.00MB", picbig.getText().toString());
        WebView bar = preview.findViewById(R.id.bottomtool);
        assertEquals("https://ai.vendor.example/#/productEmbed", shadowOf(bar).getLastLoadedUrl());
        assertEquals("1004:" + SRC, MultiplePreviewTest.chosen(bar));

        picbig.performClick();
        // Here the button turns INVISIBLE and keeps its space, unlike the GONE on the multi-photo
        // screen.
        assertEquals(View.INVISIBLE, picbig.getVisibility());
        preview.findViewById(R.id.goback).performClick();
        assertTrue(preview.isFinishing());
    }

    @Test
    public void barHeightResetsToItsOwnAfterLeavingAndComingBack() throws Exception {
        ActivityController<PreviewPictureActivity> controller = open();
        WebView bar = controller.get().findViewById(R.id.bottomtool);
        // The height is read straight after setup, before the page changes it.
        int own = bar.getLayoutParams().height;
        page(bar).nativeMethod("{\"callbackId\":\"1\",\"param\":{\"action\":\"addwebviewheight\",\"height\":600}}");
        assertEquals(600, bar.getLayoutParams().height);

        // The user opens a link from the bar and comes back.
        controller.pause().stop().restart().start().resume();
        page(bar).nativeMethod("{\"callbackId\":\"2\",\"param\":{\"action\":\"resetwebviewheight\"}}");
        // The reset has to return to the creation height, not to 600.
        assertEquals(own, bar.getLayoutParams().height);
    }

    private static ActivityController<PreviewPictureActivity> open() {
        PhotoBean photo = new PhotoBean();
        photo.setId("1004");
        photo.setImageSrc(SRC);
        ArrayList<PhotoBean> all = new ArrayList<>();
        all.add(photo);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewPictureActivity.class);
        intent.putExtra("imageUrl", SRC);
        intent.putExtra("allpic", all);
        intent.putExtra("position", 0);
        intent.putExtra("imageId", "1004");
        // setup() runs create through resume; the controller is returned instead of get() so the
        // caller can keep driving the lifecycle.
        return Robolectric.buildActivity(PreviewPictureActivity.class, intent).setup();
    }
}
