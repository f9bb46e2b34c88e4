package com.lorvavex.app.bsai;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.lorvavex.app.bsai.adapter.PhotoAlbumAdapter;
import com.lorvavex.app.bsai.bean.PhotoBean;
import com.lorvavex.app.bsai.fragment.GalleryFragment3;
import com.lorvavex.app.bsai.fragment.PhotolibFragment;
import com.lorvavex.app.bsai.utils.ShareDataUtil;

import org.json.JSONObject;
import org.junit.Before;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the tests on the live gallery (GalleryMasterActivity tab 1 = GalleryFragment3): opens the
 * main screen as the program does (StandinTest.openMainScreen) and waits for the
 * first state tab's grid to be synced from the stand-in.
 */
public abstract class LiveGalleryTest extends StandinTest {
    protected String token;
    protected String userId;
    protected GalleryMasterActivity activity;
    protected GalleryFragment3 gallery;

    @Before
    public void openGallery() throws Exception {
        activity = openMainScreen("alice");
        token = ShareDataUtil.getInstance(activity).getString("loginToken");
        userId = ShareDataUtil.getInstance(activity).getString("userId");
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof GalleryFragment3) {
                gallery = (GalleryFragment3) f;
            }
        }
        waitFor(() -> photos(0).size() == 3 && grid(0).getChildCount() > 0);
    }

    protected <T extends View> T view(int id) {
        return gallery.requireView().findViewById(id);
    }

    protected TabLayout tabs() {
        return view(R.id.tablayout);
    }

    /** The PhotolibFragment shown on state tab i. */
    protected PhotolibFragment state(int i) {
        return (PhotolibFragment) tabs().getTabAt(i).getTag();
    }

    protected RecyclerView grid(int tab) {
        return state(tab).requireView().findViewById(R.id.recycler_view);
    }

    /** The photos the grid of state tab i holds, in grid order. */
    protected List<PhotoBean> photos(int tab) {
        return ((PhotoAlbumAdapter) grid(tab).getAdapter()).getDataList();
    }

    protected static List<String> photoIds(List<PhotoBean> photos) {
        List<String> ids = new ArrayList<>();
        for (PhotoBean p : photos) {
            ids.add(p.getId());
        }
        return ids;
    }

    /** The grid cell (title or photo) at adapter position p of state tab i. */
    protected View cell(int tab, int p) {
        shadowOf(Looper.getMainLooper()).idle();
        return grid(tab).findViewHolderForAdapterPosition(p).itemView;
    }

    /** POSTs JSON to the backend stand-in with the loginToken header, as the app's Webapi does. */
    public static JSONObject api(String path, String token, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://api3.example" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        c.setRequestProperty("loginToken", token);
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** A small JPEG, as a camera or gallery app would hand back. */
    public static byte[] jpeg() {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
