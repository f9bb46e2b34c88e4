/*
 * Hosts SmartTypeFragment in a plain FragmentActivity and drives its JavaScript bridge by calling
 * nativeMethod with JSON messages of the form callbackId plus param.action. StandinTest's page
 * gets the bridge object from the WebView, and reply reads back the JSON answer the bridge sends
 * to the page. One test checks the actions that sign out or close the host and the one that opens
 * WechatServiceActivity. The other checks that datasize reports the size of the pending pictures
 * and clearcache deletes them. Each openMinePage call replaces host and web, so later checks see
 * the newest host.
 */
package com.lorvavex.app.bsai.fragment;

import static com.lorvavex.app.bsai.StandinTest.page;
import static com.lorvavex.app.bsai.StandinTest.reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.lorvavex.app.bsai.MainActivity;
import com.lorvavex.app.bsai.R;
import com.lorvavex.app.bsai.WechatServiceActivity;
import com.lorvavex.app.bsai.utils.ShareDataUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;

import cn.com.solvitro.library.JavaScriptInterface;

/** The smart-classification / mine page's bridge (SmartTypeFragment), hosted as a plain fragment. */
@RunWith(RobolectricTestRunner.class)
public class SmartTypeBridgeTest {

    private FragmentActivity host;
    private WebView web;

    /** Shows a SmartTypeFragment on the mine page, as GalleryMasterActivity does, in a new host. */
    private JavaScriptInterface openMinePage() {
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SmartTypeFragment fragment = new SmartTypeFragment();
        // The URL is set before the fragment is attached; the check at 708 shows it is loaded once
        // the fragment's view exists.
        fragment.loadUrl("https://app.example/#/user");
        // commitNow attaches the fragment synchronously, so getView() is ready on the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        web = fragment.getView().findViewById(R.id.webview);
        assertEquals("https://app.example/#/user", shadowOf(web).getLastLoadedUrl());
        return page(web);
    }

    private static String action(String name) {
        // Replies carry this callbackId, 9, back.
        return "{\"callbackId\":\"9\",\"param\":{\"action\":\"" + name + "\"}}";
    }

    private String token() {
        return ShareDataUtil.getInstance(host).getString("loginToken");
    }

    @Test
    public void exitLogoutCloseAndWechatService() {
        JavaScriptInterface page = openMinePage();
        ShareDataUtil.getInstance(host).saveString("loginToken", "t-1");
        // exit empties loginToken, finishes the host and starts MainActivity.
        page.nativeMethod(action("exit"));
        assertEquals("", token());
        assertTrue(host.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        // A new host is needed each time because the previous one is already finishing.
        page = openMinePage();
        ShareDataUtil.getInstance(host).saveString("loginToken", "t-2");
        page.nativeMethod(action("loginout"));
        assertEquals("", token());
        assertTrue(host.isFinishing());

        page = openMinePage();
        page.nativeMethod(action("close"));
        assertTrue(host.isFinishing());

        page = openMinePage();
        page.nativeMethod(action("wechatservice"));
        assertFalse(host.isFinishing());
        Intent service = shadowOf(host).getNextStartedActivity();
        assertEquals(WechatServiceActivity.class.getName(), service.getComponent().getClassName());
        WechatServiceActivity screen = Robolectric.buildActivity(WechatServiceActivity.class, service).setup().get();
        // The first child of the content frame is the screen's layout; its first child holds the
        // title text.
        ViewGroup page17 = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("微信客服", ((TextView) page17.getChildAt(0)).getText().toString());
    }

    @Test
    public void pendingPicturesSizeAndClear() throws Exception {
        JavaScriptInterface page = openMinePage();
        File pictures = host.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        for (String name : new String[]{"IMG_1_1_11.jpg", "IMG_2_1_11.jpg"}) {
            try (RandomAccessFile f = new RandomAccessFile(new File(pictures, name), "rw")) {
                // Two files of 768 bytes make 1536 bytes, which is 1.50KB at 1024 bytes per KB.
                f.setLength(768);
            }
        }

        page.nativeMethod(action("datasize"));
        JSONObject size = reply(web);
        assertEquals("9", size.getString("callbackId"));
        assertTrue(size.getBoolean("success"));
        assertEquals("1.50KB", size.getJSONObject("res").getString("value"));

        page.nativeMethod(action("clearcache"));
        assertTrue(reply(web).getBoolean("success"));
        // clearcache removes every file from the pending pictures directory.
        assertEquals(0, pictures.listFiles().length);

        page.nativeMethod(action("datasize"));
        // With the directory empty, the size is reported as 0B.
        assertEquals("0B", reply(web).getJSONObject("res").getString("value"));
    }
}
