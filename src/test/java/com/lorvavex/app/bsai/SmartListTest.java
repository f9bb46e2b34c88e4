/*
 * Opens the main screen as alice before each test, then reaches SmartListActivity in one of two
 * ways: through the smart-classification page's listbysearch call, or through an intent built like
 * the one GalleryMasterActivity sends. The first test follows the page call to the started
 * activity and checks its title and its day-grouped grid. It also checks that tapping a photo
 * starts the multi-photo preview with that photo's index. The second test checks the no-match
 * message, and that a rejected token clears loginToken, starts MainActivity and closes the list.
 */
package com.lorvavex.app.bsai;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvavex.app.bsai.adapter.PhotoAlbumAdapter;
import com.lorvavex.app.bsai.bean.PhotoBean;
import com.lorvavex.app.bsai.utils.ShareDataUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import fastdev.cn.hesc.tools.TimeUtils;

/** SmartListActivity lists the stand-in's results for the field and value the smart-classification page sends. */
public class SmartListTest extends StandinTest {
    private GalleryMasterActivity activity;

    @Before
    public void open() throws Exception {
        activity = openMainScreen("alice");
    }

    private static RecyclerView grid(SmartListActivity list) {
        return list.findViewById(R.id.recycler_view);
    }

    private static String text(View cell) {
        return ((TextView) cell.findViewById(R.id.tv_grid_item_title)).getText().toString();
    }

    /** The intent GalleryMasterActivity builds for the page's listbysearch. */
    private SmartListActivity list(String fieldCode, String fieldValue, String fieldName) {
        // With showquery set to false, the list opens without its own query box, as it does from
        // the page.
        Intent intent = new Intent(activity, SmartListActivity.class).putExtra("fieldCode", fieldCode)
                .putExtra("fieldValue", fieldValue).putExtra("fieldName", fieldName).putExtra("showquery", false);
        return Robolectric.buildActivity(SmartListActivity.class, intent).setup().get();
    }

    @Test
    public void smartPageSearchListsTheMatchesByDay() {
        // The fragment on tab 0 holds the smart-classification web view; its view must already
        // exist for requireView().
        WebView smart = ((FragmentPagerAdapter) activity.mTablayoutWithViewPager.getViewPager().getAdapter())
                .getItem(0).requireView().findViewById(R.id.webview);
        // Asks for photos whose name field contains "色".
        page(smart).nativeMethod("{\"callbackId\":\"5\",\"param\":{\"action\":\"listbysearch\",\"fieldCode\":\"name\",\"fieldValue\":\"色\",\"fieldName\":\"品名\"}}");
        // A one-slot array, since the lambda can't assign a local; it keeps the intent the waitFor
        // found.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(SmartListActivity.class.getName(), started[0].getComponent().getClassName());

        SmartListActivity list = Robolectric.buildActivity(SmartListActivity.class, started[0]).setup().get();
        RecyclerView grid = grid(list);
        // Waits for both the data and the first layout, so view holders exist.
        waitFor(() -> grid.getAdapter().getItemCount() > 0 && grid.getChildCount() > 0);
        // The title is "<fieldName>: <fieldValue>".
        assertEquals("品名: 色", ((TextView) list.findViewById(R.id.title)).getText().toString());
        assertEquals(View.GONE, list.findViewById(R.id.masktextview).getVisibility());
        // state 11 (prefs stateId) of team 1 holds 1001-1003, newest first: [05-11] 1003 [05-10] 1002 1001
        List<PhotoBean> photos = ((PhotoAlbumAdapter) grid.getAdapter()).getDataList();
        assertEquals(3, photos.size());
        assertEquals("1003", photos.get(0).getId());
        assertEquals("1001", photos.get(2).getId());
        // 3 photos plus 2 day headers.
        assertEquals(5, grid.getAdapter().getItemCount());
        assertEquals(TimeUtils.longToString(1715436600000L, "yyyy-MM-dd"), text(grid.findViewHolderForAdapterPosition(0).itemView));
        assertEquals(TimeUtils.longToString(1715334300000L, "yyyy-MM-dd"), text(grid.findViewHolderForAdapterPosition(2).itemView));

        // Adapter position 4 is the last photo row, 1001, which comes after the headers at
        // positions 0 and 2.
        grid.findViewHolderForAdapterPosition(4).itemView.performClick();
        ShadowActivity.IntentForResult preview = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(MultiplePreviewActivity.class.getName(), preview.intent.getComponent().getClassName());
        // The preview gets the photo's index in the data list, 2, not its adapter position 4.
        assertEquals(2, preview.intent.getIntExtra("position", -1));
        assertEquals("1001", preview.intent.getStringExtra("imageId"));
    }

    @Test
    public void noMatchSaysSoAndAnExpiredTokenGoesBackToLogin() {
        // A sku value that no photo has.
        SmartListActivity none = list("sku", "Z9", "货号");
        TextView mask = none.findViewById(R.id.masktextview);
        waitFor(() -> "未查询到相关数据".equals(mask.getText().toString()));
        assertEquals(View.VISIBLE, mask.getVisibility());
        assertEquals(0, grid(none).getAdapter().getItemCount());

        // Written to the same preferences the list reads its token from.
        ShareDataUtil.getInstance(activity).saveString("loginToken", "not-issued");
        SmartListActivity expired = list("sku", "A1", "货号");
        // The screen finishes on its own after the rejected reply.
        waitFor(expired::isFinishing);
        // The token is cleared, so the next login does not reuse it.
        assertEquals("", ShareDataUtil.getInstance(activity).getString("loginToken"));
        assertEquals(MainActivity.class.getName(), shadowOf(expired).getNextStartedActivity().getComponent().getClassName());
        // Nothing from the rejected reply reaches the grid.
        assertEquals(0, grid(expired).getAdapter().getItemCount());
    }
}
