/*
 * Checks that a photo deleted in the preview leaves the gallery. A grid cell click starts
 * MultiplePreviewActivity for a result, and the test builds that activity from the captured
 * intent. It then sends an imageSync message to the preview's bottom web bar and hands the
 * preview's result back to the gallery with receiveResult. The grid and the imagethum cache must
 * then lose only the deleted photo.
 */
package com.lorvavex.app.bsai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.lorvavex.app.bsai.bean.PhotoBean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Photos deleted in the preview go back to the gallery, which takes them
 * off the shown state tab's grid and the local cache.
 */
public class GalleryResultTest extends LiveGalleryTest {

    @Test
    public void previewDeletionLeavesShownStateTab() throws Exception {
        assertEquals(Arrays.asList("1003", "1002", "1001"), ids(photos(0)));
        // The cache row is polled for because it can appear after the grid does; without it, the
        // zero count at the end could pass before 1002 was ever cached.
        waitFor(() -> cached("1002") == 1);

        // Adapter position 3 (after two date titles and 1003) is 1002.
        cell(0, 3).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        // The gallery must get this request code back with the result in receiveResult, so it is
        // checked here.
        assertEquals(10001, opened.requestCode);
        assertEquals("1002", opened.intent.getStringExtra("imageId"));
        // The position is the index in the photo list, not the adapter position. 1003 is 0 and
        // 1002 is 1, while the adapter counts 3 because of the two date titles.
        assertEquals(1, opened.intent.getIntExtra("position", -1));

        MultiplePreviewActivity preview = Robolectric.buildActivity(MultiplePreviewActivity.class, opened.intent).setup().get();
        WebView bar = preview.findViewById(R.id.bottomtool);
        page(bar).nativeMethod("{\"callbackId\":\"d\",\"param\":{\"action\":\"imageSync\",\"ids\":[\"1002\"]}}");
        assertEquals("d", reply(bar).getString("callbackId"));
        assertTrue(preview.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        assertEquals(Arrays.asList("1002"), shadowOf(preview).getResultIntent().getStringArrayListExtra("ids"));

        // The result goes back with the same intent that started the preview, so the gallery sees
        // its own request code and the ids list.
        shadowOf(activity).receiveResult(opened.intent, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        assertEquals(Arrays.asList("1003", "1001"), ids(photos(0)));
        // Four items remain: two date titles, 1003 and 1001. The 2024-05-10 title stays because
        // 1001 still belongs to it.
        assertEquals(4, grid(0).getAdapter().getItemCount());
        assertEquals(0, cached("1002"));
        assertEquals(1, cached("1001"));
    }

    private static List<String> ids(List<PhotoBean> photos) {
        List<String> ids = new ArrayList<>();
        for (PhotoBean bean : photos) {
            ids.add(bean.getId());
        }
        return ids;
    }

    /** Rows of the photo in the local cache (imagethum). */
    private static int cached(String id) {
        // getCount counts the rows whose columns equal every entry of the map. Here that is rows
        // whose id matches.
        return BSApplication.getDBSignalInstance().getCount("imagethum", Map.of("id", id));
    }
}
