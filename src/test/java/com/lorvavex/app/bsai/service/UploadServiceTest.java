/*
 * Robolectric tests that write JPEG pictures into the app's external Pictures folder, start
 * UploadFileService and check the outcome through the backend's imageSync listing and the image
 * host. Before each test, logIn signs in and saves the token and userId with ShareDataUtil for the
 * service to find. The second test then overwrites that token to force a rejection. The tests
 * cover three outcomes: a queued picture is uploaded, registered and deleted; a rejected
 * registration leaves the picture in place; a file with a different name pattern stays but does
 * not block later pictures.
 */
package com.lorvavex.app.bsai.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.lorvavex.app.bsai.LiveGalleryTest;
import com.lorvavex.app.bsai.StandinTest;
import com.lorvavex.app.bsai.utils.ShareDataUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** UploadFileService sends each queued picture to object storage, then to /phone/mq/insert. */
public class UploadServiceTest extends StandinTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final byte[] jpeg = LiveGalleryTest.jpeg();
    private String token;
    /**
     * Both fields are set in logIn before each test, and userId is also part of the storage key
     * the first test expects.
     */
    private String userId;

    @Before
    public void logIn() throws Exception {
        // The reply carries the token at its top level and the userId under data.
        JSONObject login = loginAtBackend("carol");
        token = login.getString("loginToken");
        userId = login.getJSONObject("data").getString("userId");
        ShareDataUtil.getInstance(context).saveString("loginToken", token);
        ShareDataUtil.getInstance(context).saveString("userId", userId);
    }

    @Test
    public void eachQueuedFileIsStoredRegisteredAndDeletedThenTheNextFollows() throws Exception {
        // Each name ends in the state the product must get, so these two files must come back with
        // states 11 and 12.
        File first = queue("IMG_1715000000000_1_11.jpg");
        File second = queue("IMG_1715000000001_1_12.jpg");

        // Zero flags and start id; the service works only from the files already in the folder.
        Robolectric.buildService(UploadFileService.class).create().startCommand(0, 0);

        // The products can arrive in either order, so the states are compared below as a set.
        waitFor(() -> !first.exists() && !second.exists() && newProducts().size() == 2);
        List<JSONObject> added = newProducts();
        assertEquals(Set.of("11", "12"), Set.of(added.get(0).getString("state"), added.get(1).getString("state")));
        for (JSONObject product : added) {
            String key = product.getString("imageSrc");
            // The key is p/t1/, then 17 digits, P, the userId and .jpg; for userId 3 a key such as
            // p/t1/12345678901234567P3.jpg matches.
            assertTrue(key, key.matches("p/t1/\\d{17}P" + userId + "\\.jpg"));
            // Reading the key back from the image host proves the stored object equals the queued
            // bytes exactly.
            try (InputStream in = new URL("https://img.uploader.example/" + key).openStream()) {
                assertArrayEquals(jpeg, in.readAllBytes());
            }
        }
    }

    @Test
    public void aRejectedRegistrationShowsTheServersMessageAndKeepsThePicture() throws Exception {
        // The backend never issued this token, so the registration fails and the service must show
        // the backend's expired-login message as it is.
        ShareDataUtil.getInstance(context).saveString("loginToken", "not-issued");
        File file = queue("IMG_1715000000000_1_11.jpg");

        Robolectric.buildService(UploadFileService.class).create().startCommand(0, 0);

        waitFor(() -> "登录已过期，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        // The picture must survive the failure so it can still be uploaded later, and nothing may
        // be registered.
        assertTrue(file.exists());
        assertEquals(0, newProducts().size());
    }

    @Test
    public void aFileOfAnotherNameStaysButDoesNotHoldUpTheQueue() throws Exception {
        // This name lacks the IMG_ pattern, and the assertion at the end requires it to remain
        // untouched.
        File other = queue("1715000000000.jpg");
        Robolectric.buildService(UploadFileService.class).create().startCommand(0, 0);
        // The picture is written only after the service has started, so only a later scan can find
        // it.
        File picture = queue("IMG_1715000000000_1_11.jpg");
        // Advancing the main looper's clock by 5 s lets that later scan run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the service looks again every 5 s

        waitFor(() -> !picture.exists() && newProducts().size() == 1);
        assertTrue(other.exists());
    }

    private File queue(String name) throws Exception {
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), name);
        Files.write(file.toPath(), jpeg);
        return file;
    }

    /** Products the stand-in's imageSync reports as changed since the data set's newest one, newest first. */
    private List<JSONObject> newProducts() {
        try {
            // Without a state field the listing is not filtered by state, so products of every
            // state are counted.
            JSONArray list = LiveGalleryTest.api("/phone/product/imageSync", token, "{\"updateTime\":1715533200000}")
                    .getJSONObject("data").getJSONArray("productUpdateList");
            List<JSONObject> products = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                products.add(list.getJSONObject(i));
            }
            return products;
        } catch (Exception e) {
            // Any failure of the call fails the test instead of being swallowed.
            throw new AssertionError(e);
        }
    }
}
