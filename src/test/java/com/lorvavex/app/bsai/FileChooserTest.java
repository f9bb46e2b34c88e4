/*
 * Robolectric tests for the login page's file input on MainActivity, using a fresh activity from
 * openLoginPage. Each test makes the WebChromeClient handle a file chooser with a FileInput and
 * checks that the media bar appears. Then it takes one path: camera (request 102), gallery
 * (request 101) or tapping the bar itself. It checks that the app answers the input exactly once
 * with the resulting Uri array, or with null.
 */
package com.lorvavex.app.bsai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.lorvavex.app.bsai.utils.ShareDataUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/** The login page's <input type=file> on MainActivity: camera/gallery bar, intents, result to the page. */
@RunWith(RobolectricTestRunner.class)
public class FileChooserTest {

    private MainActivity activity;
    private WebView web;
    private View bar;

    /** A page's file input: records what the app hands back (null = cancelled). */
    private static class FileInput implements ValueCallback<Uri[]> {
        /**
         * Every call is recorded, so the tests can check both the value and that the app answered
         * only once.
         */
        final List<Uri[]> values = new ArrayList<>();

        @Override
        public void onReceiveValue(Uri[] value) {
            values.add(value);
        }
    }

    @Before
    public void openLoginPage() {
        // Saved before the activity is built, so setup already reads an empty loginToken.
        ShareDataUtil.getInstance(RuntimeEnvironment.getApplication()).saveString("loginToken", "");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The agree view is tapped before the web view and bar are used.
        activity.findViewById(R.id.agree).performClick();
        web = activity.findViewById(R.id.webview);
        bar = activity.findViewById(R.id.mediatoolbar);
    }

    private FileInput chooseFile() {
        FileInput input = new FileInput();
        // A true result tells the WebView that the app will answer the callback itself; the bar
        // must then be visible.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, input, null));
        assertEquals(View.VISIBLE, bar.getVisibility());
        return input;
    }

    @Test
    public void cameraPhotoGoesBackToThePage() {
        FileInput input = chooseFile();
        // Choosing the camera hides the bar before the camera opens.
        activity.findViewById(R.id.tocapture).performClick();
        assertEquals(View.GONE, bar.getVisibility());

        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(102, camera.requestCode);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull(output);

        // The camera returns no data Intent, so the app must answer with the EXTRA_OUTPUT Uri it
        // created itself.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals(1, input.values.size());
        // One answer holding exactly the output Uri that was given to the camera.
        assertArrayEquals(new Uri[]{output}, input.values.get(0));
    }

    @Test
    public void galleryPickGoesBackAndTappingTheBarCancels() {
        FileInput picked = chooseFile();
        activity.findViewById(R.id.tomediachoose).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(101, pick.requestCode);
        Uri photo = Uri.parse("content://media/external/images/media/7");
        // The gallery's data Uri must be passed to the page unchanged, and the bar must be hidden.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, picked.values.get(0));
        assertEquals(View.GONE, bar.getVisibility());

        // A second file input while one is pending: the first is answered with null.
        FileInput first = chooseFile();
        FileInput second = chooseFile();
        // Answered once, with null, when the second input arrives; the later cancel must not
        // answer it again.
        assertEquals(1, first.values.size());
        assertNull(first.values.get(0));

        // Tapping the bar outside its buttons hides it and cancels the pending input with a single
        // null.
        bar.performClick();
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(1, second.values.size());
        assertNull(second.values.get(0));
    }
}
