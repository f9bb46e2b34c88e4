/*
 * Tests selection mode in the gallery grid and the actions of its bottom web bar. A long click
 * checks a photo and shows the top toolbar and the bar. The test reads the selection through the
 * bar's choosepics action, not from the views, so each chosen() call sends a fresh request and
 * sees the state at that moment. call() builds the bridge message, using the action name as the
 * callbackId, and reply() reads what the bar sent back.
 */
package com.lorvavex.app.bsai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Selection in the gallery grid and the actions of its bottom web bar. */
public class GallerySelectionTest extends LiveGalleryTest {
    /**
     * choosepics returns entries of the form "id:imageSrc", and every imageSrc of team 1 starts
     * with this prefix.
     */
    private static final String SRC = "https://img.photolib.example/p/t1/";

    @Test
    public void selectionAndTheBarsListActions() throws Exception {
        // Adapter position 0 is the 2024-05-11 date title, so position 1 is photo 1003.
        cell(0, 1).performLongClick();
        assertEquals(View.VISIBLE, view(R.id.toptool).getVisibility());
        assertEquals(View.VISIBLE, bar().getVisibility());
        assertEquals("https://portal.example/#/embed", shadowOf(bar()).getLastLoadedUrl());
        assertEquals("已选中1个图片", text(R.id.alltitle));
        assertEquals(Set.of("1003:" + SRC + "20240511141000003P1.jpg"), chosen());

        // okall toggles the selection. The first click checks all three photos and changes its own
        // label. The second click clears them and hides the toolbar.
        view(R.id.okall).performClick();
        assertEquals("全不选", text(R.id.okall));
        assertEquals("已选中3个图片", text(R.id.alltitle));
        assertEquals(Set.of("1003:" + SRC + "20240511141000003P1.jpg", "1002:" + SRC + "20240510094500002P1.jpg",
                "1001:" + SRC + "20240510093000001P1.jpg"), chosen());
        view(R.id.okall).performClick();
        assertEquals("全选", text(R.id.okall));
        assertEquals(Set.of(), chosen());
        assertEquals(View.GONE, view(R.id.toptool).getVisibility());

        // Position 3 is 1002. Cancel must clear the selection and also reset isCheck on every
        // bean.
        cell(0, 3).performLongClick();
        view(R.id.cancelall).performClick();
        assertEquals(View.GONE, view(R.id.toptool).getVisibility());
        assertEquals(View.GONE, bar().getVisibility());
        assertEquals(Set.of(), chosen());
        assertTrue(photos(0).stream().noneMatch(p -> p.isCheck()));

        // The page deleted 1001: the bar replies, then it leaves the grid and the local cache.
        cell(0, 1).performLongClick();
        // imageSync with id 1001 must reply with success and drop the photo. It also ends
        // selection mode.
        page(bar()).nativeMethod("{\"callbackId\":\"s\",\"param\":{\"action\":\"imageSync\",\"ids\":[\"1001\"]}}");
        JSONObject reply = reply(bar());
        assertEquals("s", reply.getString("callbackId"));
        assertTrue(reply.getBoolean("success"));
        assertEquals(List.of("1003", "1002"), photoIds(photos(0)));
        assertEquals(View.GONE, view(R.id.toptool).getVisibility());
        assertEquals(0, BSApplication.getDBSignalInstance().getCount("imagethum", Map.of("id", "1001")));
        // Three rows were cached for team 1, state 11 and this user. Removing 1001 leaves 2.
        assertEquals(2, BSApplication.getDBSignalInstance().getCount("imagethum", Map.of("teamId", "1", "state", "11", "userid", userId)));

        // 1003 was the only photo of 2024-05-11: its date title goes with it.
        cell(0, 1).performLongClick();
        page(bar()).nativeMethod("{\"callbackId\":\"t\",\"param\":{\"action\":\"imageSync\",\"ids\":[\"1003\"]}}");
        assertEquals(List.of("1002"), photoIds(photos(0)));
        // Two items remain: the 2024-05-10 title and 1002.
        assertEquals(2, grid(0).getAdapter().getItemCount());
        assertEquals("2024-05-10", ((TextView) cell(0, 0).findViewById(R.id.tv_grid_item_title)).getText().toString());
    }

    @Test
    public void theBarsLayoutActionsAndOpenWeb() throws Exception {
        cell(0, 1).performLongClick();
        // The starting height is kept so the test can check that resetwebviewheight restores it.
        int barHeight = bar().getLayoutParams().height;
        Point screen = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(screen);

        call("addwebviewheight", "\"height\":300");
        assertEquals(300, bar().getLayoutParams().height);
        // A height of 0 is not applied as is. The bar takes half the screen height instead,
        // screen.y / 2.
        call("addwebviewheight", "\"height\":0");
        assertEquals(screen.y / 2, bar().getLayoutParams().height);
        // The reset also closes the bar and ends selection mode.
        call("resetwebviewheight", null);
        assertEquals(barHeight, bar().getLayoutParams().height);
        assertEquals(View.GONE, bar().getVisibility());
        assertEquals(View.GONE, view(R.id.toptool).getVisibility());

        // The screen action returns the display size under res.data, with pageName "screen".
        call("screen", null);
        JSONObject res = reply(bar()).getJSONObject("res");
        assertEquals("screen", res.getString("pageName"));
        assertEquals(screen.x, res.getJSONObject("data").getInt("width"));
        assertEquals(screen.y, res.getJSONObject("data").getInt("height"));

        // A searchPicture address in openWeb starts AISearchActivity and passes the whole address
        // as the aiurl extra.
        page(bar()).openWeb("{\"callbackId\":\"o\",\"url\":\"https://portal.example/#/searchPicture?x\"}");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AISearchActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://portal.example/#/searchPicture?x", next.getStringExtra("aiurl"));
    }

    private WebView bar() {
        return view(R.id.bottomtool);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void call(String action, String args) {
        // args is a raw JSON fragment added after the action, and null adds nothing. For example,
        // ("addwebviewheight", "\"height\":300") gives param
        // {"action":"addwebviewheight","height":300}.
        page(bar()).nativeMethod("{\"callbackId\":\"" + action + "\",\"param\":{\"action\":\"" + action + "\""
                + (args == null ? "" : "," + args) + "}}");
    }

    /** The bar's choosepics reply: "id:imageSrc" of each checked photo. */
    private Set<String> chosen() throws Exception {
        call("choosepics", null);
        // The reply's res is a JSON array with one string per checked photo.
        JSONArray res = reply(bar()).getJSONArray("res");
        Set<String> chosen = new HashSet<>();
        for (int i = 0; i < res.length(); i++) {
            chosen.add(res.getString(i));
        }
        return chosen;
    }
}
