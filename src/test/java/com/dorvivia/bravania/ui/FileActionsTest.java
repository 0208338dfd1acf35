/*
 * Robolectric tests cover the main screen's bulk file actions. These are extraction of selected
 * APKs into the saved output folder, automatic extraction on install, and the missing-folder,
 * low-space and unmounted-storage branches. They also cover sharing through the app's content
 * provider and deleting extracted files. Tests save storage/Out as the output path, register fake
 * StatFs numbers for it when space matters, install apps and start the main activity. They then
 * select rows by long-press and tap and fire a toolbar item through menu. Outcomes are read from
 * the file system, the latest dialog, the snackbar text and the next started activity.
 */
package com.dorvivia.bravania.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorvivia.bravania.AppTestBase;
import com.droidev.apkextractor.bravania.appshare.R;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class FileActionsTest extends AppTestBase {
    /**
     * The output folder under the test storage, reassigned before each test. Only tests that call
     * saveOutputPath make the screen aware of it.
     */
    private File out;

    @Before
    public void setOutputFolder() {
        out = new File(storage, "Out");
    }

    private void saveOutputPath() {
        // commit() writes synchronously, so the path is in place before startMain reads
        // preferences.
        prefs().edit().putString(app.getString(R.string.key_preferences_path), out.getPath()).commit();
    }

    private static void menu(MainActivity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        // Idling lets the work the menu item posts, such as copying or deleting, finish before
        // assertions run.
        idle();
    }

    private MainActivity startWithTwoApps(int bytes) throws Exception {
        // Both apps are non-system and get APKs of the given size, so bytes is what the space
        // check weighs. In the default order the rows are alpha, the app itself, then Zeta.
        install("com.example.zeta", "Zeta", "1.0", false, bytes);
        install("com.example.alpha", "alpha", "2.0", false, bytes);
        return startMain();
    }

    @Test
    public void extractCopiesSelectedApksToOutputFolder() throws Exception {
        saveOutputPath();
        // 100 free blocks. The low-space test shows that one block reads as 4.0 KB, so this is
        // about 400 KB, far above 2 × 300 bytes.
        ShadowStatFs.registerStats(out, 100, 100, 100);
        MainActivity activity = startWithTwoApps(300);
        // The long-press starts selection with alpha (row 0), and the plain tap on row 2 adds
        // Zeta.
        row(activity, 0).performLongClick();
        row(activity, 2).performClick();
        menu(activity, R.id.action_extract);
        // Copies are named label_v_version.apk, e.g. "alpha" at version 2.0 gives alpha_v_2.0.apk.
        assertEquals(300, new File(out, "alpha_v_2.0.apk").length());
        assertEquals(300, new File(out, "Zeta_v_1.0.apk").length());
        assertEquals("2 Files extracted in : " + out.getPath(), snackbar(activity.getWindow().getDecorView()));
        // The progress dialog counted one step per selected app and is dismissed at the end. The
        // title going back to "Installed Apps" shows that selection mode ended.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, progress.getMax());
        assertFalse(progress.isShowing());
        assertEquals("Installed Apps", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void extractReportsOnlyTheApksCopied() throws Exception {
        saveOutputPath();
        ShadowStatFs.registerStats(out, 100, 100, 100);
        MainActivity activity = startWithTwoApps(300);
        // Removing Zeta's APK from the cache directory makes its copy fail. The report then counts
        // only the one copy made and uses the single-name wording.
        new File(app.getCacheDir(), "com.example.zeta.apk").delete();
        row(activity, 0).performLongClick();
        row(activity, 2).performClick();
        menu(activity, R.id.action_extract);
        assertFalse(new File(out, "Zeta_v_1.0.apk").exists());
        assertEquals("\"alpha\" extracted in : " + out.getPath(), snackbar(activity.getWindow().getDecorView()));
    }

    @Test
    public void automaticExtractionCopiesAnAppInstalledWhileOpen() throws Exception {
        saveOutputPath();
        ShadowStatFs.registerStats(out, 100, 100, 100);
        // With automatic extraction on, a package-added broadcast received while the screen is
        // open copies that package without any selection.
        prefs().edit().putBoolean(app.getString(R.string.key_automatic_extraction), true).commit();
        MainActivity activity = startMain();
        install("com.example.zeta", "Zeta", "1.0", false, 300);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.zeta")));
        idle();
        assertEquals(300, new File(out, "Zeta_v_1.0.apk").length());
        assertEquals(Arrays.asList("APK Extractor", "Zeta"), rows(activity));
    }

    @Test
    public void extractWithoutSavedPathAsksToSetIt() throws Exception {
        // With no saved path, extract stops at a dialog. Its positive button, "Set path", opens
        // SettingActivity.
        MainActivity activity = startWithTwoApps(300);
        row(activity, 0).performLongClick();
        menu(activity, R.id.action_extract);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("No output folder is set", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Set path", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void extractWithTooLittleSpaceWarnsAndProceedStillExtracts() throws Exception {
        saveOutputPath();
        // One block is 4.0 KB available. Against a 5000-byte app, shown as 5000 / 1024 ≈ 4.9 KB,
        // this triggers the warning before anything is copied.
        ShadowStatFs.registerStats(out, 1, 1, 1);
        MainActivity activity = startWithTwoApps(5000);
        row(activity, 2).performLongClick();
        menu(activity, R.id.action_extract);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Warning", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Not enough storage space left on device\nApps size : 4.9 KB\nAvailable size : 4.0 KB",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(new File(out, "Zeta_v_1.0.apk").exists());
        // The negative button goes ahead anyway, so the full 5000 bytes are copied despite the
        // warning.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(5000, new File(out, "Zeta_v_1.0.apk").length());
        assertEquals("\"Zeta\" extracted in : " + out.getPath(), snackbar(activity.getWindow().getDecorView()));
    }

    @Test
    public void extractWithUnmountedStorageSaysSo() throws Exception {
        saveOutputPath();
        ShadowStatFs.registerStats(out, 100, 100, 100);
        // Unmounted external storage blocks extraction with a snackbar, even though ample space is
        // registered.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        MainActivity activity = startWithTwoApps(300);
        row(activity, 0).performLongClick();
        menu(activity, R.id.action_extract);
        assertEquals("Please , Mount your external storage", snackbar(activity.getWindow().getDecorView()));
        assertFalse(new File(out, "alpha_v_2.0.apk").exists());
    }

    @Test
    public void shareSendsOneOrSeveralProviderUris() throws Exception {
        MainActivity activity = startWithTwoApps(300);
        row(activity, 0).performLongClick();
        // One selected app is shared as ACTION_SEND inside a chooser, with a single content URI
        // under the "<package>.provider" authority.
        menu(activity, R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals(app.getPackageName() + ".provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("com.example.alpha.apk"));
        row(activity, 2).performClick();
        menu(activity, R.id.action_share);
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Adding Zeta switches to ACTION_SEND_MULTIPLE with a URI list. Zeta's URI is second,
        // after alpha's.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        assertTrue(uris.get(1).getPath().endsWith("com.example.zeta.apk"));
        assertEquals(app.getPackageName() + ".provider", uris.get(1).getAuthority());
    }

    @Test
    public void deleteRemovesExtractedFilesAndRows() throws Exception {
        saveOutputPath();
        // Three APK files in the output folder become three rows once the drawer shows Extracted
        // Apps.
        for (String name : Arrays.asList("a.apk", "b.apk", "c.apk")) apkFile(new File(out, name));
        MainActivity activity = startMain();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_extracted_apps, 0);
        idle();
        assertEquals(3, rows(activity).size());
        row(activity, 0).performLongClick();
        menu(activity, R.id.action_delete);
        // Deleting one row reports its label, removes its file and drops its row. Deleting several
        // reports a count.
        assertEquals("APK Extractor has been deleted", snackbar(activity.getWindow().getDecorView()));
        assertEquals(2, out.list().length);
        assertEquals(2, rows(activity).size());
        row(activity, 0).performLongClick();
        // Select all after the long-press takes the two remaining rows, so the second delete
        // empties both the folder and the list.
        menu(activity, R.id.action_select_all);
        menu(activity, R.id.action_delete);
        assertEquals("2 Files have been deleted", snackbar(activity.getWindow().getDecorView()));
        assertEquals(0, out.list().length);
        assertEquals(0, rows(activity).size());
    }
}
