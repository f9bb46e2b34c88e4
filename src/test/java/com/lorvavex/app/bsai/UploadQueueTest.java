/*
 * Drives the gallery's tool buttons to take a camera picture and pick gallery pictures, answering
 * each started activity with a Robolectric result. It checks that every picture lands as a file in
 * the app's external Pictures directory, named IMG_<digits>_1_<state>. That directory is the
 * upload queue: the number badge and UploadManagerActivity both count its files. The helper
 * started pops the next started-for-result intent and checks its request code and action, so each
 * test must consume intents in the order the gallery launched them.
 */
package com.lorvavex.app.bsai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/** Camera and gallery pictures go into the upload queue; its count and UploadManagerActivity. */
public class UploadQueueTest extends LiveGalleryTest {

    @Test
    public void captureAndPickQueueFilesForTheShownStateAndUploadManagerListsThem() throws Exception {
        // Every file in this directory counts as a pending upload, so the checks below simply list
        // and count its entries.
        File queue = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        byte[] jpeg = jpeg();
        // One click on btntool is expected to reveal both the camera and the photo buttons.
        view(R.id.btntool).performClick();
        assertEquals(View.VISIBLE, view(R.id.camera).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.photo).getVisibility());

        // The camera writes its picture to the output Uri it was given.
        view(R.id.camera).performClick();
        // Request code 102 is the camera capture; 101, used below, is the gallery pick.
        IntentForResult camera = started(102, MediaStore.ACTION_IMAGE_CAPTURE);
        // Registering a stream for the gallery's own output Uri makes the content resolver return
        // the test JPEG when the result handler opens that Uri.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(activity.getContentResolver()).registerInputStream(output, new ByteArrayInputStream(jpeg));
        // The result Intent is empty because a capture delivers its picture through EXTRA_OUTPUT,
        // not through data.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        String[] queued = queue.list();
        assertEquals(1, queued.length);
        // The last number is the state of the selected tab: 11 on the first tab, 12 on the second,
        // as checked at 185.
        assertTrue(queued[0], queued[0].matches("IMG_\\d+_1_11\\.jpg"));
        assertArrayEquals(jpeg, Files.readAllBytes(new File(queue, queued[0]).toPath()));
        // After each capture result, the gallery starts the camera again with code 102. Consuming
        // that intent here also keeps it from being taken for the gallery pick below.
        started(102, MediaStore.ACTION_IMAGE_CAPTURE); // the camera opens again for the next shot

        // On state tab 2, a picture picked in the gallery (a file Uri) is queued for state 12.
        tabs().getTabAt(1).select();
        File picked = new File(activity.getCacheDir(), "picked.jpg");
        Files.write(picked.toPath(), jpeg);
        view(R.id.photo).performClick();
        IntentForResult pick = started(101, Intent.ACTION_GET_CONTENT);
        assertEquals("image/*", pick.intent.getType());
        // A single pick answers with a data Uri, here a file Uri; the multiple-pick case below
        // uses ClipData instead.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(2, queue.list().length);
        assertTrue(Arrays.stream(queue.list()).anyMatch(n -> n.matches("IMG_\\d+_1_12\\.jpg")));

        // The badge gets the queue count only after main-looper work runs; idleFor moves the clock
        // one second ahead and runs everything due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView number = view(R.id.number);
        assertEquals("2", number.getText().toString());
        assertEquals(View.VISIBLE, number.getVisibility());

        // The badge starts UploadManagerActivity with a plain start. Robolectric only records that
        // intent, so the activity is built from it by hand.
        view(R.id.uploadcount).performClick();
        Intent manager = shadowOf(activity).getNextStartedActivity();
        assertEquals(UploadManagerActivity.class.getName(), manager.getComponent().getClassName());
        UploadManagerActivity uploads = Robolectric.buildActivity(UploadManagerActivity.class, manager).setup().get();
        // Idling lets the manager's posted loading finish before its label and list are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("待上传图片2张", ((TextView) uploads.findViewById(R.id.searchstate)).getText().toString());
        // getChildCount counts laid-out rows, so 2 means both queued files were bound.
        assertEquals(2, ((RecyclerView) uploads.findViewById(R.id.listview)).getChildCount());
    }

    @Test
    public void uploadManagerRefreshesOnlyWhileShown() throws Exception {
        ActivityController<UploadManagerActivity> manager = Robolectric.buildActivity(UploadManagerActivity.class).setup();
        TextView count = manager.get().findViewById(R.id.searchstate);
        // While the screen is shown, its refresh runs and reports 0, since the queue is empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        manager.pause().stop();
        Files.write(new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "IMG_1715000000000_1_11.jpg").toPath(), jpeg());
        // Three seconds pass with a file in the queue while the screen is stopped. The label
        // staying at 0 shows that no refresh runs in that state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("待上传图片0张", count.getText().toString());

        // restart and resume update the label at once, without any idling.
        manager.restart().resume();
        assertEquals("待上传图片1张", count.getText().toString());
    }

    /**
     * A multiple pick answers with ClipData and no data Uri. Only one item here: items copied in the
     * same millisecond get the same IMG_<time>_.. name and overwrite each other (GalleryFragment3).
     */
    @Test
    public void aMultiplePickAnswerIsQueuedFromItsClipData() throws Exception {
        File picked = new File(activity.getCacheDir(), "picked.jpg");
        Files.write(picked.toPath(), jpeg());
        view(R.id.btntool).performClick();
        view(R.id.photo).performClick();
        Intent result = new Intent();
        // The result has ClipData with one item and no data Uri; setClipData leaves getData null.
        result.setClipData(new ClipData("pictures", new String[]{"image/jpeg"}, new ClipData.Item(Uri.fromFile(picked))));
        shadowOf(activity).receiveResult(started(101, Intent.ACTION_GET_CONTENT).intent, Activity.RESULT_OK, result);

        String[] queued = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).list();
        assertEquals(1, queued.length);
        assertTrue(queued[0], queued[0].matches("IMG_\\d+_1_11\\.jpg"));
    }

    /** The activity the gallery started for a result: its request code (as the fragment set it) and action. */
    private IntentForResult started(int requestCode, String action) {
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The host activity may put its own bits above the low 16, so masking keeps just the code
        // the fragment passed, e.g. 101 or 102.
        assertEquals(requestCode, started.requestCode & 0xffff);
        assertEquals(action, started.intent.getAction());
        return started;
    }
}
