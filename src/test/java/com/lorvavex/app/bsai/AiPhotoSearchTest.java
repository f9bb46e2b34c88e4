/*
 * Robolectric tests for the gallery's minicamera button, built on LiveGalleryTest's activity,
 * view(), jpeg() and userId. takePicture answers the camera request by supplying JPEG bytes for
 * the camera's output Uri and replying OK. On success the activity starts AISearchActivity with an
 * address that ends in the uploaded image URL, which the test fetches. On failure a toast asks for
 * a new picture and nothing else starts.
 */
package com.lorvavex.app.bsai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import standin.StubServers;

/** The gallery's small camera takes a picture, uploads it and opens the AI search page on it. */
public class AiPhotoSearchTest extends LiveGalleryTest {
    /**
     * The AI page prefix; whatever follows it in "aiurl" is the uploaded image address.
     */
    private static final String SEARCH = "https://portal.example/#/searchPicture?";

    @Test
    public void capturedPictureIsUploadedAndSearched() throws Exception {
        takePicture();

        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(AISearchActivity.class.getName(), search.getComponent().getClassName());
        String aiurl = search.getStringExtra("aiurl");
        // \Q…\E treats the prefix and upload path literally, so their dots and "?" are not read as
        // regex; then come 17 digits, "P", the user id and ".jpg".
        assertTrue(aiurl, aiurl.matches("\\Q" + SEARCH + "https://img.uploader.example/p/t1/\\E\\d{17}P" + userId + "\\.jpg"));
        // Cutting off the prefix leaves the image address, and a 200 response shows that the
        // upload really was stored.
        HttpURLConnection stored = (HttpURLConnection) new URL(aiurl.substring(SEARCH.length())).openConnection();
        assertEquals(200, stored.getResponseCode());
        // The app's temporary capture folder must be empty once the upload is done.
        assertEquals(0, activity.getExternalFilesDir(Environment.DIRECTORY_ALARMS).list().length);
    }

    @Test
    public void failedUploadAsksToTakeItAgain() throws Exception {
        // Stopped before the button is pressed, so only the upload fails while the camera step
        // still succeeds.
        StubServers.stop();
        takePicture();

        assertEquals("图片上传失败，请重新拍摄", ShadowToast.getTextOfLatestToast());
        // Nothing was started after the camera.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(0, activity.getExternalFilesDir(Environment.DIRECTORY_ALARMS).list().length);
    }

    /** minicamera opens the camera (request 103), which writes a JPEG to its output Uri and answers OK. */
    private void takePicture() {
        view(R.id.minicamera).performClick();
        IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        // When a fragment starts the request, the activity sees the fragment's index in the upper
        // 16 bits of the code, so only the low 16 bits are compared with 103.
        assertEquals(103, camera.requestCode & 0xffff);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Stands in for the camera's write: reading the output Uri through the content resolver
        // now returns these JPEG bytes.
        shadowOf(activity.getContentResolver()).registerInputStream(output, new ByteArrayInputStream(jpeg()));
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
    }
}
