package com.lorvavex.app.bsai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorvavex.app.bsai.bean.PhotoBean;
import com.lorvavex.app.bsai.utils.ShareDataUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.StubServers;

/** The product gallery (GalleryFragment3 + one PhotolibFragment per state), and the state id each tab saves. */
public class GalleryTest extends LiveGalleryTest {

    @Test
    public void stateGridSyncsFullThenIncrementallyOnPullToRefresh() throws Exception {
        assertEquals(List.of("待拍摄", "已拍摄", "待审核", "已上架", "已下架"), tabTitles());
        assertEquals(View.VISIBLE, view(R.id.flag).getVisibility());

        assertEquals(List.of("1003", "1002", "1001"), photoIds(photos(0)));
        assertEquals("https://img.photolib.example/p/t1/20240511141000003P1.jpg", photos(0).get(0).getImageSrc());
        assertEquals("2024-05-11", title(0));
        assertEquals("2024-05-10", title(2));
        waitFor(() -> cached() == 3);
        ShareDataUtil prefs = ShareDataUtil.getInstance(activity);
        assertEquals(1715533200000L, prefs.getLong("1@@##@@11"));

        // Another device uploads a product into state 11; a pull to refresh brings it in.
        String src = "p/t1/20990101000000000P9.jpg";
        assertEquals("0", api("/phone/mq/insert", token, "{\"originalImageSrc\":\"https://img.uploader.example/" + src
                + "\",\"state\":\"11\",\"fileName\":\"20990101000000000P9.jpg\"}").getString("code"));
        pull(0);
        waitFor(() -> photos(0).size() == 4 && cached() == 4);
        assertEquals("https://img.photolib.example/" + src, photos(0).get(0).getImageSrc());
        assertEquals(List.of("1003", "1002", "1001"), photoIds(photos(0).subList(1, 4)));
        assertEquals(7, grid(0).getAdapter().getItemCount());
        assertTrue(prefs.getLong("1@@##@@11") > 1715533200000L);
    }

    @Test
    public void aFailedPollOrPullDoesNotStopLaterSyncs() throws Exception {
        waitFor(() -> photos(1).size() == 2);
        // The backend goes away: the shown state's next poll fails, then a pull on state 12.
        int failed = failedSyncs();
        StubServers.stop();
        waitFor(() -> failedSyncs() > failed);
        pull(1);
        waitFor(() -> failedSyncs() > failed + 1);

        // It is back (with new sessions): the poll goes on, and the next pull is not ignored.
        StubServers.start();
        token = loginAtBackend("alice").getString("loginToken");
        ShareDataUtil.getInstance(activity).saveString("loginToken", token);
        upload("11", "20990101000000000P9.jpg");
        upload("12", "20990101000000000P8.jpg");
        waitFor(() -> photos(0).size() == 4);
        pull(1);
        waitFor(() -> photos(1).size() == 3);
    }

    @Test
    public void teamPickerChangesTeamAndRebuildsStateTabs() {
        View row = popupRow(R.id.team, 1);
        assertEquals("二号团队", ((TextView) row.findViewById(R.id.name)).getText().toString());
        row.performClick();

        waitFor(() -> tabs().getTabCount() == 3);
        assertEquals(List.of("新品", "在售", "库存"), tabTitles());
        assertEquals(View.GONE, view(R.id.flag).getVisibility());
        ShareDataUtil prefs = ShareDataUtil.getInstance(activity);
        assertEquals("2", prefs.getString("teamId"));
        assertEquals("二号团队", prefs.getString("teamName"));
        assertEquals("21", prefs.getString("stateId"));
        assertEquals("二号团队", ((TextView) view(R.id.team)).getText().toString());
        // The new first tab syncs team 2's state 21 once the 4 s gap since the last sync has passed.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return state(0).getView() != null && photos(0).size() == 2;
        });
        assertEquals(List.of("2002", "2001"), photoIds(photos(0)));
    }

    @Test
    public void selectingAStateByTabOrByStatePickerSavesItsId() {
        tabs().getTabAt(1).view.performClick();
        ShareDataUtil prefs = ShareDataUtil.getInstance(activity);
        assertEquals("12", prefs.getString("stateId"));
        assertEquals("已拍摄", prefs.getString("stateName"));

        popupRow(R.id.flag, 2).performClick();
        assertEquals(2, tabs().getSelectedTabPosition());
        assertEquals("13", prefs.getString("stateId"));
    }

    @Test
    public void expiredTokenOnTeamChangeGoesBackToLogin() {
        ShareDataUtil.getInstance(activity).saveString("loginToken", "not-issued");
        popupRow(R.id.team, 1).performClick();

        waitFor(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("", ShareDataUtil.getInstance(activity).getString("loginToken"));
        assertEquals(5, tabs().getTabCount());
    }

    @Test
    public void expiredTokenOnTheSmartPagesTeamRefreshGoesBackToLoginAfterAPauseAndResume() {
        // A dialog-style screen on top pauses the gallery and its state tabs and resumes them
        // without stopping them.
        FragmentManager fm = activity.getSupportFragmentManager();
        fm.beginTransaction().setMaxLifecycle(gallery, Lifecycle.State.STARTED).commitNow();
        fm.beginTransaction().setMaxLifecycle(gallery, Lifecycle.State.RESUMED).commitNow();

        // The first tab's poll would meet the expired token too; it is held so only the refresh does.
        state(0).setLoopRunning(false);
        ShareDataUtil.getInstance(activity).saveString("loginToken", "not-issued");
        WebView smart = ((FragmentPagerAdapter) activity.mTablayoutWithViewPager.getViewPager().getAdapter()).getItem(0)
                .requireView().findViewById(R.id.webview);
        page(smart).nativeMethod("{\"callbackId\":\"r\",\"param\":{\"action\":\"reflushTeam\"}}");

        waitFor(activity::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", ShareDataUtil.getInstance(activity).getString("loginToken"));
    }

    /** Opens the popup list of the team or state picker and returns its row i. */
    private View popupRow(int picker, int i) {
        view(picker).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = view(R.id.poplayout).findViewById(R.id.recyclerView);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    /** Pulls state tab i's grid down, as a finger does. */
    private void pull(int tab) {
        SwipeRefreshLayout swipe = state(tab).requireView().findViewById(R.id.swipefresh);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
    }

    /** Another device's upload of a product into state (team 1). */
    private void upload(String state, String fileName) throws Exception {
        api("/phone/mq/insert", token, "{\"originalImageSrc\":\"https://img.uploader.example/p/t1/" + fileName
                + "\",\"state\":\"" + state + "\",\"fileName\":\"" + fileName + "\"}");
    }

    /** Syncs of the state grids that failed to reach the backend. */
    private static int failedSyncs() {
        return ShadowLog.getLogsForTag("imageSync GF2: ").size();
    }

    private int cached() {
        return BSApplication.getDBSignalInstance().getCount("imagethum", Map.of("teamId", "1", "state", "11", "userid", userId));
    }

    private String title(int position) {
        return ((TextView) cell(0, position).findViewById(R.id.tv_grid_item_title)).getText().toString();
    }

    private List<String> tabTitles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs().getTabCount(); i++) {
            titles.add(((TextView) tabs().getTabAt(i).getCustomView().findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }
}
