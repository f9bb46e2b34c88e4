/*
 * Builds PhotoAlbumAdapter over five PhotoBeans on a 4-column GridLayoutManager, adds date titles
 * as PhotolibFragment does, and lays the grid out at 400x2000 px by hand. Adapter positions mix
 * title rows and photo rows, while listeners receive data indexes. The first test checks spans,
 * widths and the position-to-index mapping, also after the data list shrinks in place. The second
 * follows selection mode from a long press through toggles, setAllChoose and resetState. The
 * listeners record positions, and the long-press listener enters selection mode as the fragment
 * does.
 */
package com.lorvavex.app.bsai.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvavex.app.bsai.R;
import com.lorvavex.app.bsai.bean.PhotoBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import fastdev.cn.hesc.tools.TimeUtils;

/** The photo grid of the gallery, the search centre and the smart list: date-title rows in a 4-column grid, data indexes, selection mode. */
@RunWith(RobolectricTestRunner.class)
public class PhotoAlbumAdapterTest {
    /**
     * One day in milliseconds.
     */
    private static final long DAY = 86_400_000L;
    private static final long NEWEST = 1715436600000L;

    /**
     * The same list object is given to the adapter; tests change it in place and then rebuild the
     * titles.
     */
    private final List<PhotoBean> data = new ArrayList<>();
    private final List<Integer> clicks = new ArrayList<>();
    private final List<Integer> longClicks = new ArrayList<>();
    /**
     * Counts the calls of the choose listener.
     */
    private int watched;
    private RecyclerView grid;
    private PhotoAlbumAdapter adapter;

    /** Five photos newest first, three of one day and two of the day before; listeners as PhotolibFragment's. */
    @Before
    public void grid() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        grid = new RecyclerView(activity);
        grid.setLayoutManager(new GridLayoutManager(activity, 4));
        // Three times within two minutes of NEWEST and two times a day earlier give two distinct
        // yyyy-MM-dd days.
        long[] times = {NEWEST, NEWEST - 60000, NEWEST - 120000, NEWEST - DAY, NEWEST - DAY - 60000};
        for (int i = 0; i < times.length; i++) {
            PhotoBean bean = new PhotoBean();
            bean.setId(String.valueOf(i + 1));
            bean.setImageSrc("https://img.photolib.example/p" + i + ".jpg");
            bean.setGmtCreate(String.valueOf(times[i]));
            data.add(bean);
        }
        adapter = new PhotoAlbumAdapter(activity, data, grid);
        grid.setAdapter(adapter);
        titles();
        adapter.setPlayVideoListener(new PhotoAlbumAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                clicks.add(position);
            }

            @Override
            public boolean onItemLongClick(View v, int position) {
                longClicks.add(position);
                // changeMode(false) leaves normal mode (isNormalMode then returns false) before
                // the pressed item is checked.
                adapter.changeMode(false);
                data.get(position).setCheck(true);
                adapter.notifyDataSetChanged();
                return true;
            }

            @Override
            public void closeInputkey() {
            }
        });
        adapter.setWatchChooseListener(list -> {
            // The listener must get the adapter's own data list, not a copy.
            assertSame(data, list);
            watched++;
        });
        activity.setContentView(grid);
        // Measuring and laying out directly creates and binds the view holders now, so cell()
        // finds them without running the main looper.
        layout();
    }

    /** Date titles as PhotolibFragment builds them: a title at i + titles so far for each new day. */
    private void titles() {
        adapter.clearTile();
        Set<String> days = new HashSet<>();
        for (int i = 0; i < data.size(); i++) {
            String day = TimeUtils.longToString(Long.parseLong(data.get(i).getGmtCreate()), "yyyy-MM-dd");
            if (!days.contains(day)) {
                // Each title added before shifts later positions by one. Day one's first photo
                // (i=0) gives a title at 0, and day two's first (i=3, one title so far) gives one
                // at 3+1=4.
                adapter.addTitle(i + days.size(), day);
                days.add(day);
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void layout() {
        grid.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 400, 2000);
    }

    private View cell(int position) {
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String day(long time) {
        return TimeUtils.longToString(time, "yyyy-MM-dd");
    }

    @Test
    public void titleRowsSpanTheGridAndClicksReportDataIndexes() {
        // titles at 0 and 4: [day1] 1 2 3 [day2] 4 5
        assertEquals(7, adapter.getItemCount());
        assertEquals(day(NEWEST), ((TextView) cell(0).findViewById(R.id.tv_grid_item_title)).getText().toString());
        assertEquals(day(NEWEST - DAY), ((TextView) cell(4).findViewById(R.id.tv_grid_item_title)).getText().toString());
        GridLayoutManager.SpanSizeLookup spans = ((GridLayoutManager) grid.getLayoutManager()).getSpanSizeLookup();
        // Title rows span all 4 columns and photos span 1, so in 400 px a title is 400 wide and a
        // photo cell 100.
        assertEquals(4, spans.getSpanSize(0));
        assertEquals(1, spans.getSpanSize(3));
        assertEquals(4, spans.getSpanSize(4));
        assertEquals(400, cell(4).getWidth());
        assertEquals(100, cell(5).getWidth());
        assertEquals(cell(1).getTop(), cell(3).getTop());
        // Title 4 begins a new grid line below the row of photos 1 to 3.
        assertTrue(cell(4).getTop() >= cell(3).getBottom());
        assertEquals(cell(5).getTop(), cell(6).getTop());

        // performClick returns true only when a listener ran; the title row at 4 has none, so it
        // returns false. Positions map to data indexes by subtracting the titles before them: 6
        // goes to 4, and 1 goes to 0.
        assertTrue(cell(6).performClick());
        cell(1).performClick();
        assertFalse(cell(4).performClick());
        assertEquals(List.of(4, 0), clicks);

        // the adapter keeps the caller's list, which the callers refill in place
        data.remove(4);
        // With data[4] gone, the titles are still at 0 and 4, leaving 6 items; position 5 now maps
        // to data index 3.
        titles();
        layout();
        assertEquals(6, adapter.getItemCount());
        cell(5).performClick();
        assertEquals(List.of(4, 0, 3), clicks);
    }

    @Test
    public void longPressSelectsTapsToggleAndSelectionEnds() {
        assertEquals(View.GONE, cell(1).findViewById(R.id.checkimg).getVisibility());
        // Position 2 is data index 1; the listener switches to selection mode and checks it.
        assertTrue(cell(2).performLongClick());
        assertEquals(List.of(1), longClicks);
        assertFalse(adapter.isNormalMode());
        // A fresh layout rebinds the cells, so the check marks appear.
        layout();
        assertEquals(View.VISIBLE, cell(1).findViewById(R.id.checkimg).getVisibility());

        // In selection mode a tap toggles the check and calls the watch listener instead of the
        // click listener. Position 5 checks data 3, position 2 unchecks data 1, and watched
        // reaches 2.
        cell(5).performClick();
        assertTrue(data.get(3).isCheck());
        cell(2).performClick();
        assertFalse(data.get(1).isCheck());
        assertEquals(2, watched);
        assertTrue(clicks.isEmpty());
        // A long press during selection mode doesn't reach the long-click listener.
        cell(3).performLongClick();
        assertEquals(List.of(1), longClicks);

        // setAllChoose(false) clears every check, returns to normal mode and reports to the watch
        // listener once more.
        adapter.setAllChoose(false);
        assertTrue(adapter.isNormalMode());
        assertEquals(3, watched);
        layout();
        assertEquals(View.GONE, cell(5).findViewById(R.id.checkimg).getVisibility());
        for (PhotoBean bean : data) {
            assertFalse(bean.isCheck());
        }
        cell(5).performClick();
        assertEquals(List.of(3), clicks);

        // setAllChoose(true) checks every item and enters selection mode.
        adapter.setAllChoose(true);
        assertFalse(adapter.isNormalMode());
        assertEquals(4, watched);
        for (PhotoBean bean : data) {
            assertTrue(bean.isCheck());
        }
        adapter.resetState();
        assertTrue(adapter.isNormalMode());
        for (PhotoBean bean : data) {
            assertFalse(bean.isCheck());
        }
        layout();
        cell(1).performClick();
        assertEquals(List.of(3, 0), clicks);
    }
}
