/*
 * Robolectric tests drive AISearchActivity's WebView bridge. Each test opens the activity with the
 * search page address in the "aiurl" extra. It then calls the bridge the way the page would,
 * through page(web), passing JSON that carries a callbackId, and checks the JSON answer through
 * reply(web). The photo tests share pickPhoto, which answers the activity's gallery request with a
 * real JPEG so the upload runs. Stopping StubServers before that makes the upload fail.
 */
package com.lorvavex.app.bsai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;

import standin.StubServers;

/** The AI search page's bridge (AISearchActivity). */
public class AISearchTest extends SignedInTest {
    /**
     * The image address follows the "?" inside the page address; the first test expects the whole
     * string to be loaded unchanged.
     */
    private static final String PAGE = "https://portal.example/#/searchPicture?https://img.uploader.example/p/t1/x.jpg";
    private AISearchActivity ai;
    private WebView web;

    private void open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AISearchActivity.class);
        intent.putExtra("aiurl", PAGE);
        // setup() runs the create, start and resume steps, so the WebView has already been given
        // the URL when the test checks it.
        ai = Robolectric.buildActivity(AISearchActivity.class, intent).setup().get();
        web = ai.findViewById(R.id.webview);
    }

    @Test
    public void loadsPageStoresValuesAndCloses() throws Exception {
        open();
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        // The saved JSON value holds a double quote; the test expects it back as a single quote,
        // both in this reply and in the later getData.
        page(web).saveData("{\"callbackId\":\"1\",\"name\":\"note\",\"value\":\"a\\\"b\"}");
        assertEquals("a'b", reply(web).getJSONObject("res").getString("value"));
        page(web).getData("{\"callbackId\":\"2\",\"name\":\"note\"}");
        JSONObject got = reply(web);
        assertEquals("2", got.getString("callbackId"));
        assertEquals("a'b", got.getJSONObject("res").getString("value"));

        // The page passes its own "#/tolink" address with the target appended; the test expects
        // only the part after the prefix as the started activity's data.
        page(web).openWeb("{\"callbackId\":\"3\",\"url\":\"https://portal.example/#/tolinkhttps://shop.example/p/77\"}");
        assertEquals("https://shop.example/p/77", shadowOf(ai).getNextStartedActivity().getDataString());

        // The close action finishes the activity, so isFinishing becomes true right after the
        // call.
        page(web).nativeMethod("{\"callbackId\":\"4\",\"param\":{\"action\":\"close\"}}");
        assertTrue(ai.isFinishing());
    }

    @Test
    public void pickedPhotoIsUploadedAndItsUrlHandedToThePage() throws Exception {
        pickPhoto();

        JSONObject answer = reply(web);
        assertEquals("p", answer.getString("callbackId"));
        assertTrue(answer.getBoolean("success"));
        assertTrue(answer.getJSONObject("res").getBoolean("result"));
        String url = answer.getJSONObject("res").getString("value");
        // The uploaded name is expected to be 17 digits followed by "P1.jpg", under the t1 path of
        // the upload host.
        assertTrue(url, url.matches("https://img\\.uploader\\.example/p/t1/\\d{17}P1\\.jpg"));
        // The object storage stand-in holds the upload; the temporary copy is gone.
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(in.readAllBytes().length > 0);
        }
        assertEquals(0, ai.getExternalFilesDir(Environment.DIRECTORY_ALARMS).list().length);
    }

    @Test
    public void failedUploadIsToldToThePageAndLeavesNothingInTheUploadQueue() throws Exception {
        // Stopped before the photo is picked, so the upload has no server to reach and the page
        // gets success false for the same callbackId.
        StubServers.stop();
        pickPhoto();
        JSONObject answer = reply(web);
        assertEquals("p", answer.getString("callbackId"));
        assertFalse(answer.getBoolean("success"));
        // The test counts an empty Pictures files directory as an empty upload queue.
        assertEquals(0, ai.getExternalFilesDir(Environment.DIRECTORY_PICTURES).list().length);
    }

    @Test
    public void photoPickedAfterACancelledCameraAnswersThePhotoCall() throws Exception {
        // Set up here instead of in pickPhoto, because the camera call needs the open activity
        // first; pickPhoto then skips its own setup because ai is already set.
        prefs().saveString("teamId", "1");
        open();
        page(web).nativeMethod("{\"callbackId\":\"c\",\"param\":{\"action\":\"camera\"}}");
        ShadowActivity.IntentForResult camera = shadowOf(ai).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // Cancelling the camera must not leave its callback in place: the later photo call has to
        // be answered under its own id "p", not "c".
        shadowOf(ai).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);

        pickPhoto();
        JSONObject answer = reply(web);
        assertEquals("p", answer.getString("callbackId"));
        assertTrue(answer.getBoolean("success"));
    }

    private void pickPhoto() throws Exception {
        // Opens the activity only if the test has not done so, so tests can make other bridge
        // calls before picking.
        if (ai == null) {
            prefs().saveString("teamId", "1");
            open();
        }
        page(web).nativeMethod("{\"callbackId\":\"p\",\"param\":{\"action\":\"photo\"}}");
        ShadowActivity.IntentForResult pick = shadowOf(ai).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        // The activity's gallery request must use code 101, since the result below is routed by
        // that code.
        assertEquals(101, pick.requestCode);

        // The gallery app hands back the Uri of a real JPEG. (A file Uri: the app opens it through
        // ContentResolver either way; a FileProvider Uri needs --add-opens java.base/java.io on
        // JDK 17 to close its descriptor under Robolectric.)
        File picked = new File(ai.getExternalFilesDir(Environment.DIRECTORY_DCIM), "picked.jpg");
        // ImageIO writes a real 640×480 RGB JPEG with one quarter filled, so the app reads and
        // uploads an actual image file.
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.ORANGE);
        g.fillRect(0, 0, 320, 240);
        ImageIO.write(image, "jpg", picked);
        // The result carries only the data Uri, which is how a gallery pick returns the chosen
        // image.
        shadowOf(ai).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    }
}
