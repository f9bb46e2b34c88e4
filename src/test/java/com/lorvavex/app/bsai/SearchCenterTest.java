/*
 * Tests the search screen end to end against the stub backend. open() waits for the team-list
 * reply to fill "fieldinfo", setQuery() focuses the field and types into it, and awaitResult()
 * runs the 300 ms the screen waits before querying and then waits for one of three outcomes. The
 * tests cover the date-grouped grid, the search history, the field picker, the no-match message
 * and the forced return to login on an unknown token. History is kept in preferences as
 * "<fieldCode>:<fieldName>:<value>" entries and shown as chips. SignedInTest clears the
 * preferences before each test, so a second open() within one test sees what the first one saved.
 */
package com.lorvavex.app.bsai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvavex.app.bsai.adapter.PhotoAlbumAdapter;
import com.lorvavex.app.bsai.bean.MessageEvent;
import com.lorvavex.app.bsai.bean.PhotoBean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The search centre (SearchCenterActivity) against the backend stand-in. */
public class SearchCenterTest extends SignedInTest {
    /**
     * Mask text shown while a query is in flight; awaitResult() uses it to check that a query
     * started and to detect when it ended.
     */
    private static final String LOADING = "数据加载中，请稍候";

    @Test
    public void queryFillsDateGroupedGridAndSavesHistoryChipThatSearchesAgain() {
        SearchCenterActivity search = open();
        // The queries below are limited to this state, so the expected ids depend on it.
        assertEquals("11", prefs().getString("stateId"));

        // "00" is in every team-1 sku; only state 11 (prefs stateId) is asked for.
        setQuery(search, "00");
        search.findViewById(R.id.querybtn).performClick();
        awaitResult(search);
        // Newest first: 1003, then 1002 and 1001.
        assertEquals(Arrays.asList("1003", "1002", "1001"), ids(search));
        RecyclerView grid = search.findViewById(R.id.recycler_view);
        // Three photos plus one header per distinct day: 1003 sits alone under the first header,
        // and 1002 and 1001 share the second, so 3 + 2 = 5 rows.
        assertEquals(5, grid.getAdapter().getItemCount());
        // Waits for layout so the view holders at positions 0 and 2 exist for title().
        waitFor(() -> grid.findViewHolderForAdapterPosition(2) != null);
        // Row 0 is the header for 1003's day; row 2 is the header for the day shared by 1002 and
        // 1001.
        assertEquals(day(1715436600000L), title(grid, 0));
        assertEquals(day(1715334300000L), title(grid, 2));
        assertEquals(View.GONE, search.findViewById(R.id.masktextview).getVisibility());
        // The history panel is hidden while results are shown.
        assertEquals(View.GONE, search.findViewById(R.id.querylayout).getVisibility());
        // One entry: field code, field name and value joined by colons.
        assertEquals(set("sku:货号:00"), prefs().getSet("HISTORY"));

        // Opened again, the search shows as a chip; tapping it searches it.
        SearchCenterActivity again = open();
        ViewGroup chips = again.findViewById(R.id.history);
        assertEquals(View.VISIBLE, again.findViewById(R.id.querylayout).getVisibility());
        assertEquals(1, chips.getChildCount());
        // The chip shows the entry without its field code.
        assertEquals("货号:00", ((TextView) chips.getChildAt(0)).getText().toString());
        chips.getChildAt(0).performClick();
        // Tapping the chip restores both the field and the value before it searches.
        assertEquals("货号", ((TextView) again.findViewById(R.id.filename)).getText().toString());
        assertEquals("00", ((TextView) again.findViewById(R.id.querycontent)).getText().toString());
        // The chip's search also waits 300 ms before asking, so this runs that delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        waitFor(() -> ids(again).size() == 3);
        assertEquals(View.GONE, again.findViewById(R.id.querylayout).getVisibility());
    }

    @Test
    public void historyKeepsTenAndEditModeDeletesChips() {
        HashSet<String> ten = new HashSet<>();
        // Ten distinct sku entries are preloaded so the next query is the eleventh.
        for (String v : new String[]{"A1001", "A1002", "A1003", "A100", "A10", "A1", "A", "00", "0", "1"}) {
            ten.add("sku:货号:" + v);
        }
        prefs().saveSet("HISTORY", ten);
        SearchCenterActivity search = open();
        ViewGroup chips = search.findViewById(R.id.history);
        assertEquals(10, chips.getChildCount());

        // The eleventh query (with Enter): one of the ten is dropped (the first in the set's
        // iteration order, not the oldest), the new one is kept, ten stay.
        setQuery(search, "003");
        TextView field = search.findViewById(R.id.querycontent);
        // Enter is sent as a down event and an up event, as a keyboard would; here the query has
        // to start from the key and not from the button.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        awaitResult(search);
        assertEquals(Arrays.asList("1003"), ids(search));
        Set<String> saved = prefs().getSet("HISTORY");
        assertEquals(10, saved.size());
        assertTrue(saved.contains("sku:货号:003"));
        // Intersection of the preloaded ten with what was saved; a size of 9 shows that exactly
        // one old entry was dropped.
        Set<String> kept = new HashSet<>(ten);
        kept.retainAll(saved);
        assertEquals(9, kept.size());

        // Edit mode: a tap removes the chip and saves the history, and searches nothing.
        search.findViewById(R.id.historyedit).performClick();
        // Any kept entry except A1002, which has to survive for the tap after edit mode ends.
        String tag = kept.stream().filter(t -> !t.endsWith(":A1002")).findFirst().get();
        chipTagged(chips, tag).performClick();
        assertEquals(9, chips.getChildCount());
        assertEquals(9, prefs().getSet("HISTORY").size());
        assertFalse(prefs().getSet("HISTORY").contains(tag));
        // The field still holds "003" and the grid still shows 1003, so the tap in edit mode did
        // not search.
        assertEquals("003", field.getText().toString());
        assertEquals(Arrays.asList("1003"), ids(search));

        // Leaving edit mode, a tap searches again.
        search.findViewById(R.id.historyedit).performClick();
        // A1002 is already in the history, so this search adds no entry and the chip count stays
        // at 9.
        chipTagged(chips, "sku:货号:A1002").performClick();
        assertEquals("A1002", field.getText().toString());
        // Runs the 300 ms delay of the chip's search.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        waitFor(() -> ids(search).equals(Arrays.asList("1002")));
        assertEquals(9, chips.getChildCount());
    }

    @Test
    public void fieldPickerChangesFieldAndErrorsShow() {
        SearchCenterActivity search = open();
        search.findViewById(R.id.filename).performClick();
        // The picker's list lives inside poplayout, and its two rows are the fields on offer.
        RecyclerView rows = search.findViewById(R.id.poplayout).findViewById(R.id.recyclerView);
        waitFor(() -> rows.getChildCount() == 2);
        View name = null;
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Finds the row by its text rather than by position, since the row order is not
            // asserted.
            if ("品名".equals(((TextView) rows.getChildAt(i).findViewById(R.id.name)).getText().toString())) {
                name = rows.getChildAt(i);
            }
        }
        name.performClick();
        assertEquals("品名", ((TextView) search.findViewById(R.id.filename)).getText().toString());
        // The picker is hidden only after this much looper time has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.GONE, search.findViewById(R.id.poplayout).getVisibility());

        setQuery(search, "连衣裙");
        search.findViewById(R.id.querybtn).performClick();
        awaitResult(search);
        assertEquals(Arrays.asList("1001"), ids(search));
        // The new field's code and name now prefix the saved entry.
        assertTrue(prefs().getSet("HISTORY").contains("name:品名:连衣裙"));

        // No match.
        setQuery(search, "不存在");
        search.findViewById(R.id.querybtn).performClick();
        awaitResult(search);
        // On no match the mask stays visible with this text and the grid is empty.
        assertEquals("未查询到相关数据", ((TextView) search.findViewById(R.id.masktextview)).getText().toString());
        assertEquals(0, ids(search).size());

        // A token the stand-in did not issue: the screen posts loginagain and closes.
        Events listener = new Events();
        // Registered before the query so the loginagain event is not missed; unregistered in
        // finally so a failing wait leaves no subscriber on the default bus for later tests.
        EventBus.getDefault().register(listener);
        try {
            // A token the backend never issued; the screen then posts loginagain and finishes, as
            // asserted below.
            prefs().saveString("loginToken", "not-issued");
            setQuery(search, "红色");
            search.findViewById(R.id.querybtn).performClick();
            awaitResult(search);
        } finally {
            EventBus.getDefault().unregister(listener);
        }
        assertTrue(search.isFinishing());
        assertTrue(listener.actions.contains("loginagain"));
    }

    /** Records the EventBus events posted while registered. */
    public static class Events {
        /**
         * Actions in posting order, read after the listener is unregistered.
         */
        final List<String> actions = new ArrayList<>();

        @Subscribe
        public void on(MessageEvent<?> event) {
            actions.add(event.getAction());
        }
    }

    /** Opens the screen and waits until its getTeamList reply has set the search fields. */
    private static SearchCenterActivity open() {
        // Cleared first so the wait below ends only when this screen's own reply has written the
        // value, not an earlier screen's.
        prefs().saveString("fieldinfo", "");
        SearchCenterActivity search = Robolectric.buildActivity(SearchCenterActivity.class).setup().get();
        waitFor(() -> !prefs().getString("fieldinfo").isEmpty());
        return search;
    }

    /** Types into the search field, which then has the focus. */
    private static void setQuery(SearchCenterActivity search, String text) {
        TextView field = search.findViewById(R.id.querycontent);
        field.requestFocus();
        // Also sets the shadow activity's current focus, so getCurrentFocus() on the activity
        // returns the field.
        shadowOf(search).setCurrentFocus(field);
        field.setText(text);
    }

    /** Runs the 300 ms the screen waits before asking, then waits for the reply to be shown. */
    private static void awaitResult(SearchCenterActivity search) {
        TextView mask = search.findViewById(R.id.masktextview);
        // Fails right away if the tap or the Enter key did not start a query.
        assertEquals(LOADING, mask.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Ends on any of three outcomes: new mask text for no match, a hidden mask for results, or
        // the screen finishing on a rejected token.
        waitFor(() -> !LOADING.equals(mask.getText().toString()) || mask.getVisibility() == View.GONE || search.isFinishing());
    }

    private static List<String> ids(SearchCenterActivity search) {
        RecyclerView grid = search.findViewById(R.id.recycler_view);
        List<String> ids = new ArrayList<>();
        // Reads the adapter's photo list, which holds no header rows, so its indices differ from
        // adapter positions.
        for (PhotoBean bean : ((PhotoAlbumAdapter) grid.getAdapter()).getDataList()) {
            ids.add(bean.getId());
        }
        return ids;
    }

    private static String title(RecyclerView grid, int position) {
        // The row must already be laid out; callers wait for its view holder before calling this.
        return ((TextView) grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tv_grid_item_title)).getText().toString();
    }

    private static View chipTagged(ViewGroup chips, String tag) {
        for (int i = 0; i < chips.getChildCount(); i++) {
            // Each chip carries its full history entry as its tag, field code included.
            if (tag.equals(chips.getChildAt(i).getTag())) {
                return chips.getChildAt(i);
            }
        }
        // Throws instead of returning null, so a missing chip fails with its entry named.
        throw new AssertionError("no chip " + tag);
    }

    private static String day(long time) {
        // Formats in the JVM's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(time));
    }

    private static Set<String> set(String... values) {
        // A HashSet, so comparing it with the saved set ignores order.
        return new HashSet<>(Arrays.asList(values));
    }
}
