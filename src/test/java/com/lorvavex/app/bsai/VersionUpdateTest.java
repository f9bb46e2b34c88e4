/*
 * Opens the main screen as signed-in user alice. The server's version record (versionNum 3) is
 * newer than the app, so the screen offers an update in a DialogWithProgress. The tests accept the
 * offer and follow the download to the installer intent, cancel it and check the stored version
 * stops a second offer, force it once the installed versionCode is below versionLow, and check how
 * ToolUtils.compareVersion pads versions. offer waits for a newly shown dialog, and reopen builds
 * a fresh GalleryMasterActivity from the same intent so the version check runs again.
 */
package com.lorvavex.app.bsai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.lorvavex.app.bsai.utils.ShareDataUtil;
import com.lorvavex.app.bsai.utils.ToolUtils;
import com.lorvavex.app.bsai.view.dialog.DialogWithProgress;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The stand-in's version record (versionNum 3, versionLow 1; the app is versionCode 2) makes
 * the main screen offer the update in DialogWithProgress.
 */
public class VersionUpdateTest extends StandinTest {
    private GalleryMasterActivity activity;

    @Before
    public void open() throws Exception {
        activity = openMainScreen("alice");
    }

    /** Waits for a shown update dialog other than the previous one. */
    private static DialogWithProgress offer(Dialog previous) {
        // Requiring a dialog different from previous lets the second offer after reopen be told
        // apart from the first one, which may still be the latest.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DialogWithProgress
                && ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
        return (DialogWithProgress) ShadowDialog.getLatestDialog();
    }

    /**
     * Each entry name maps to its bytes as text, in a TreeMap keyed by name. Two archives
     * therefore compare equal when they hold the same entries with the same contents, whatever the
     * order of entries in the zip.
     */
    private static Map<String, String> entries(InputStream apk) throws Exception {
        Map<String, String> entries = new TreeMap<>();
        try (ZipInputStream zip = new ZipInputStream(apk)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                entries.put(e.getName(), Arrays.toString(zip.readAllBytes()));
            }
        }
        return entries;
    }

    private GalleryMasterActivity reopen() {
        // The activity's original intent is reused, so the reopened screen is opened for the same
        // user.
        return Robolectric.buildActivity(GalleryMasterActivity.class, activity.getIntent()).setup().get();
    }

    @Test
    public void okDownloadsTheApkWithProgressAndOpensTheInstaller() throws Exception {
        DialogWithProgress dialog = offer(null);
        assertEquals("1.新增以图搜图\n2.修复已知问题", ((TextView) dialog.findViewById(R.id.updatenote)).getText().toString());
        assertEquals(View.VISIBLE, dialog.getCancel().getVisibility());
        ProgressBar progress = dialog.findViewById(R.id.progress);

        // OK starts the download; the dialog stays open and shows its progress bar until the
        // download is done.
        dialog.findViewById(R.id.ok).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The download runs off the main thread, and the dialog closes when it ends.
        waitFor(() -> !dialog.isShowing());

        assertEquals(100, progress.getProgress());
        List<ShadowActivity.IntentForResult> installs = new ArrayList<>();
        // Every started-for-result intent is drained and only ACTION_VIEW ones are kept. Other
        // launches don't matter, but a second installer launch would fail the count.
        for (ShadowActivity.IntentForResult r; (r = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (Intent.ACTION_VIEW.equals(r.intent.getAction())) {
                installs.add(r);
            }
        }
        assertEquals("installer opened once", 1, installs.size());
        ShadowActivity.IntentForResult installer = installs.get(0);
        assertEquals(9000, installer.requestCode);
        assertEquals("application/vnd.android.package-archive", installer.intent.getType());
        File apk = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "basitemp.apk");
        // getUriForFile throws IllegalArgumentException unless a FileProvider with this authority
        // covers the Downloads directory, so this also checks the provider setup.
        assertEquals(FileProvider.getUriForFile(activity, "com.lorvavex.app.bsai.fileProvider", apk), installer.intent.getData());
        // the whole APK the stand-in serves (it stamps each copy's zip entries with the time of the request)
        try (InputStream in = new URL("https://api3.example/apk/bsai-3.apk").openStream()) {
            assertEquals(entries(in), entries(new FileInputStream(apk)));
        }
    }

    @Test
    public void cancelRemembersTheVersion() throws Exception {
        DialogWithProgress dialog = offer(null);
        // Cancel stores the offered version, 3, under the key VERSIOIN.
        dialog.getCancel().performClick();
        assertFalse(dialog.isShowing());
        assertEquals(3, ShareDataUtil.getInstance(activity).getInteger("VERSIOIN"));

        reopen();
        // The loop idles for a fixed 1.5 s with short sleeps, which gives the reopened screen's
        // check time to run. A new offer would become the latest dialog and fail the assertSame.
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertSame("version 3 offered again", dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aVersionWithFewerPartsComparesAsIfPaddedWithZeros() {
        // "1.2" is read as 1.2.0. It is lower than 1.2.1 in the third part, so the result is true;
        // against 1.2.0 the versions are equal, so the result is false.
        assertTrue(new ToolUtils().compareVersion("1.2", "1.2.1"));
        assertFalse(new ToolUtils().compareVersion("1.2", "1.2.0"));
    }

    @Test
    public void belowVersionLowTheUpdateCannotBeDeclined() {
        DialogWithProgress offered = offer(null);
        // an installed build older than the record's versionLow (1)
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionCode = 0;
        reopen();
        DialogWithProgress forced = offer(offered);
        assertEquals(View.GONE, forced.getCancel().getVisibility());
        assertEquals(View.VISIBLE, forced.findViewById(R.id.ok).getVisibility());
        // Back press is ignored while the update is forced, so the dialog stays showing.
        forced.onBackPressed();
        assertTrue(forced.isShowing());
    }
}
