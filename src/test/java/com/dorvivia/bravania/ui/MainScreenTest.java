/*
 * Robolectric tests drive the main screen through its drawer, toolbar menu, search view, rows,
 * option sheet, one-touch button, back key, package broadcasts and permission callback. They check
 * titles, listed rows, menu visibility, started intents, dialogs and toasts. nav calls the
 * activity's drawer handler directly, menu and shown read the toolbar's menu, and find walks a
 * view tree to reach views such as the option sheet's list. Preferences committed before startMain
 * set the output folder, sort and one-touch choices. Some tests start several activities in turn
 * to check state that outlasts one instance, such as the review flag.
 */
package com.dorvivia.bravania.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.dorvivia.bravania.AppTestBase;
import com.dorvivia.bravania.ui.detail.AppDetailsActivity;
import com.droidev.apkextractor.bravania.appshare.R;
import com.facebook.ads.AdView;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import bravania.model.AppInfo;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

public class MainScreenTest extends AppTestBase {
    /**
     * The app's own label. The app lists itself, and the extracted-apps assertions show that the
     * APK files written by apkFile carry this label too.
     */
    private static final String SELF = "APK Extractor";

    private static void nav(MainActivity a, int id) {
        NavigationView nv = a.findViewById(R.id.nav_view);
        // Calls the selection handler directly instead of tapping the drawer, then idles so the
        // list reload it posts finishes.
        a.onNavigationItemSelected(nv.getMenu().findItem(id));
        idle();
    }

    private static Menu menu(MainActivity a) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    private static boolean shown(MainActivity a, int id) {
        // findItem gives null for an id missing from the toolbar menu, and this call would then
        // throw NullPointerException.
        return menu(a).findItem(id).isVisible();
    }

    private static View find(View v, Predicate<View> p) {
        // Depth-first and pre-order: the root is tested first, then each child subtree in order.
        // The first match is returned, or null when none matches.
        if (p.test(v)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), p);
                if (f != null) return f;
            }
        return null;
    }

    @Test
    public void drawerSwitchesBetweenListKinds() throws Exception {
        install("com.example.zeta", "Zeta", "1.0", false, 10);
        install("com.example.core", "Core", "3.0", true, 30);
        File out = new File(storage, "apks/out");
        apkFile(new File(out, "A.apk"));
        apkFile(new File(out, "sub/B.APK"));
        apkFile(new File(out, ".hidden/C.apk"));
        // The folder holds A.apk, sub/B.APK, .hidden/C.apk, a five-byte bad.apk and note.txt. The
        // two expected rows show that a nested folder and an upper-case extension are accepted.
        // The hidden folder, the five-byte file and the text file are not listed.
        Files.write(new File(out, "bad.apk").toPath(), new byte[5]);
        Files.write(new File(out, "note.txt").toPath(), new byte[5]);
        prefs().edit().putString(app.getString(R.string.key_preferences_path), out.getPath()).commit();
        MainActivity a = startMain();
        nav(a, R.id.nav_system_apps);
        assertEquals("System Apps", a.getSupportActionBar().getTitle());
        // System Apps lists only the system app Core. All Apps lists both kinds with the app
        // itself, sorted by name.
        assertEquals(Arrays.asList("Core"), rows(a));
        nav(a, R.id.nav_all_apps);
        assertEquals(Arrays.asList(SELF, "Core", "Zeta"), rows(a));
        nav(a, R.id.nav_extracted_apps);
        assertEquals("Extracted Apps", a.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList(SELF, SELF), rows(a));
        // The subtitle shows the output folder relative to storage, here "apks/out".
        assertEquals("apks/out", a.getSupportActionBar().getSubtitle());
    }

    @Test
    public void emptyListShowsSnackbarAndHidesSearch() {
        MainActivity a = startMain();
        nav(a, R.id.nav_system_apps);
        assertTrue(rows(a).isEmpty());
        assertEquals("System Apps are empty.", snackbar(a.getWindow().getDecorView()));
        // An empty list shows a snackbar naming the list kind and hides the search item, since
        // there is nothing to filter.
        assertFalse(shown(a, R.id.action_search));
    }

    @Test
    public void searchFiltersByNameAnyCaseAndLongPressLeavesItOnThatApp() throws Exception {
        install("com.example.zeta", "Zeta", "1.0", false, 10);
        install("com.example.moz", "Mozetta", "1.0", false, 10);
        MainActivity a = startMain();
        menu(a).findItem(R.id.action_search).expandActionView();
        SearchView search = (SearchView) menu(a).findItem(R.id.action_search).getActionView();
        // " ZET " matches both Zeta and Mozetta, so the query is trimmed and case is ignored. The
        // app itself does not match and drops out.
        search.setQuery(" ZET ", true);
        assertEquals(Arrays.asList("Mozetta", "Zeta"), rows(a));
        // Long-pressing Zeta, row 1 of the filtered list, clears the filter and brings the app
        // itself back, yet Zeta stays the selected app.
        row(a, 1).findViewById(R.id.app_row).performLongClick();
        idle();
        assertEquals(Arrays.asList(SELF, "Mozetta", "Zeta"), rows(a));
        RecyclerView list = a.findViewById(R.id.app_list);
        assertEquals("Zeta", ((BaseAppAdapter) list.getAdapter()).getSelectedApps().get(0).name);
    }

    @Test
    public void selectionWhileSearchStaysAppliedTakesTheShownApps() throws Exception {
        install("com.example.zeta", "Zeta", "1.0", false, 10);
        install("com.example.moz", "Mozetta", "1.0", false, 10);
        // Touch mode lets clearFocus behave as on a device after a tap.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // as a device after a tap
        MainActivity a = startMain();
        menu(a).findItem(R.id.action_search).expandActionView();
        SearchView search = (SearchView) menu(a).findItem(R.id.action_search).getActionView();
        search.setQuery("zet", true);
        search.clearFocus(); // as the back key does when it hides the keyboard: the filter stays
        // With the search view already unfocused, the long-press keeps the filter, unlike the
        // previous test.
        row(a, 1).findViewById(R.id.app_row).performLongClick();
        assertEquals(Arrays.asList("Mozetta", "Zeta"), rows(a));
        // In selection mode a tap toggles a row. The first tap adds Mozetta and the second removes
        // it.
        row(a, 0).findViewById(R.id.app_row).performClick();
        BaseAppAdapter adapter = (BaseAppAdapter) ((RecyclerView) a.findViewById(R.id.app_list)).getAdapter();
        assertEquals(Arrays.asList("Mozetta", "Zeta"), names(adapter.getSelectedApps()));
        row(a, 0).findViewById(R.id.app_row).performClick();
        // Select all takes only the two filtered rows, so the title count is 2 and not 3.
        a.onOptionsItemSelected(menu(a).findItem(R.id.action_select_all));
        assertEquals("2", a.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Mozetta", "Zeta"), names(adapter.getSelectedApps()));
    }

    @Test
    public void appliedSearchFollowsListSwitchesAndDeletedRows() throws Exception {
        install("com.example.cam", "camera Plus", "1.0", false, 10);
        install("com.example.core", "Cam Core", "1.0", true, 10);
        File out = new File(storage, "apks");
        apkFile(new File(out, "a.apk"));
        apkFile(new File(out, "b.apk"));
        prefs().edit().putString(app.getString(R.string.key_preferences_path), out.getPath())
                .putInt(app.getString(R.string.key_for_extracted_app), 1).commit();
        MainActivity a = startMain();
        menu(a).findItem(R.id.action_search).expandActionView();
        ((SearchView) menu(a).findItem(R.id.action_search).getActionView()).setQuery("c", true);
        nav(a, R.id.nav_system_apps);
        // The query "c" stays applied across switches: the system list keeps Cam Core, and both
        // extracted rows pass because "APK Extractor" contains a c.
        assertEquals(Arrays.asList("Cam Core"), rows(a));
        nav(a, R.id.nav_extracted_apps);
        assertEquals(Arrays.asList(SELF, SELF), rows(a));
        row(a, 0).findViewById(R.id.btn_one_touch_option).performClick();
        idle();
        assertEquals(Arrays.asList(SELF), rows(a));
        row(a, 0).findViewById(R.id.app_row).performLongClick();
        // After one file is removed, the remaining row's path is the single file left in the
        // folder.
        assertEquals(out.listFiles()[0].getPath(), ((BaseAppAdapter) ((RecyclerView) a.findViewById(R.id.app_list)).getAdapter()).getSelectedApps().get(0).path);
    }

    @Test
    public void longPressStartsSelectionModeAndBackLeavesIt() throws Exception {
        install("com.example.zeta", "Zeta", "1.0", false, 10);
        apkFile(new File(storage, "ApkExtractor/A.apk"));
        prefs().edit().putString(app.getString(R.string.key_preferences_path), storage + "/ApkExtractor").commit();
        MainActivity a = startMain();
        row(a, 0).findViewById(R.id.app_row).performLongClick();
        // A long-press in Installed Apps makes the title the selection count. Extract, share and
        // select all are shown; delete and search are hidden.
        assertEquals("1", a.getSupportActionBar().getTitle());
        assertTrue(shown(a, R.id.action_extract) && shown(a, R.id.action_share) && shown(a, R.id.action_select_all));
        assertFalse(shown(a, R.id.action_delete) || shown(a, R.id.action_search));
        // In selection mode the one-touch button is hidden on the other rows too.
        assertEquals(View.GONE, row(a, 1).findViewById(R.id.btn_one_touch_option).getVisibility());
        a.onOptionsItemSelected(menu(a).findItem(R.id.action_select_all));
        assertEquals("2", a.getSupportActionBar().getTitle());
        // Back in selection mode only leaves the mode, restoring the title and menu without
        // finishing the activity.
        a.onBackPressed();
        assertEquals("Installed Apps", a.getSupportActionBar().getTitle());
        assertFalse(shown(a, R.id.action_select_all) || shown(a, R.id.action_extract));
        assertFalse(a.isFinishing());
        nav(a, R.id.nav_extracted_apps);
        row(a, 0).findViewById(R.id.app_row).performLongClick();
        // Extracted Apps offer delete and share but not extract. Tapping the only selected row
        // empties the selection and ends the mode.
        assertTrue(shown(a, R.id.action_delete) && shown(a, R.id.action_share));
        assertFalse(shown(a, R.id.action_extract));
        row(a, 0).findViewById(R.id.app_row).performClick();
        assertEquals("Extracted Apps", a.getSupportActionBar().getTitle());
        assertFalse(shown(a, R.id.action_delete));
    }

    @Test
    public void rowSheetOffersActionsAndRunsThem() throws Exception {
        install("com.example.zeta", "Zeta", "1.0", false, 10);
        MainActivity a = startMain();
        // The sheet offers five options. Index 0, App Info, opens the system details screen for
        // Zeta's package and dismisses the sheet.
        assertEquals(Arrays.asList("App Info", "Run App", "Share App", "Extract App", "Details"), pick(a, 0));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Intent info = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals(Uri.parse("package:com.example.zeta"), info.getData());
        pick(a, 4);
        Intent details = shadowOf(a).getNextStartedActivity();
        assertEquals(AppDetailsActivity.class.getName(), details.getComponent().getClassName());
        // Details sends the app's AppInfo under this extra key.
        assertEquals("com.example.zeta", ((AppInfo) details.getParcelableExtra("com.flinkapps.apkextractor.app")).packageName);
        pick(a, 1);
        // For Zeta, Run App ends only in the "Can't run this app" toast.
        assertEquals("Can't run this app", ShadowToast.getTextOfLatestToast());
    }

    /** Taps Zeta's row, then the sheet's option at index; gives the options listed. */
    private static List<Object> pick(MainActivity a, int index) {
        // Zeta is row 1 because "APK Extractor" sorts before it.
        row(a, 1).findViewById(R.id.app_row).performClick();
        // The sheet's list is looked up by type, searching the latest dialog's decor view for the
        // first ListView.
        ListView options = (ListView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof ListView);
        List<Object> items = new ArrayList<>();
        // The options are collected before the click, while the sheet's adapter is still at hand.
        for (int i = 0; i < options.getAdapter().getCount(); i++) items.add(options.getAdapter().getItem(i));
        options.performItemClick(null, index, index);
        return items;
    }

    @Test
    public void oneTouchButtonRunsTheActionNamedOnIt() {
        prefs().edit().putInt(app.getString(R.string.key_for_installed_app), 1).commit();
        MainActivity a = startMain();
        TextView button = row(a, 0).findViewById(R.id.btn_one_touch_option);
        // key_for_installed_app 1 labels the button Run App. On the app's own row it launches
        // MainActivity.
        assertEquals("Run App", button.getText().toString());
        button.performClick();
        Intent launch = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
    }

    @Test
    public void drawerExtrasStartShareFeedbackStoreAndProDialog() {
        MainActivity a = startMain();
        String pkg = a.getPackageName();
        nav(a, R.id.nav_share);
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The share text carries the Play Store link for this package. The feedback mail body
        // carries the SDK line the test expects.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("play.google.com/store/apps/details?id=" + pkg));
        nav(a, R.id.nav_feedback);
        Intent mail = shadowOf(a).getNextStartedActivity();
        assertEquals("message/rfc822", mail.getType());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Sdk : 35\n"));
        nav(a, R.id.nav_review);
        assertEquals(Uri.parse("market://details?id=" + pkg), shadowOf(a).getNextStartedActivity().getData());
        nav(a, R.id.nav_getpro);
        AlertDialog pro = (AlertDialog) ShadowDialog.getLatestDialog();
        // Review opens the market URI for this package, and Get Pro shows a dialog with that
        // title.
        assertEquals("Get Pro", ((TextView) pro.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }

    @Test
    public void backPromptsForReviewUntilReviewIsTapped() {
        MainActivity a = startMain();
        a.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
        assertFalse(prefs().getBoolean(app.getString(R.string.key_review_done), false));
        MainActivity b = startMain();
        b.onBackPressed();
        assertFalse(b.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Uri.parse("market://details?id=" + b.getPackageName()), shadowOf(b).getNextStartedActivity().getData());
        assertTrue(b.isFinishing());
        MainActivity c = startMain();
        c.onBackPressed();
        assertTrue(c.isFinishing());
    }

    @Test
    public void packageBroadcastsReloadTheList() throws Exception {
        MainActivity a = startMain();
        install("com.example.zeta", "Zeta", "1.0", false, 10);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.zeta")));
        idle();
        assertEquals(Arrays.asList(SELF, "Zeta"), rows(a));
        // The package is removed from the package manager before the broadcast, so the reload no
        // longer finds it.
        shadowOf(app.getPackageManager()).deletePackage("com.example.zeta");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.zeta")));
        idle();
        assertEquals(Arrays.asList(SELF), rows(a));
    }

    @Test
    public void permissionResultMakesDefaultFolderOrToasts() {
        MainActivity a = startMain();
        String[] perms = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.INTERNET"};
        File folder = new File(storage, app.getString(R.string.folder_name));
        // Request code 121. A single denied permission toasts and skips the folder.
        a.onRequestPermissionsResult(121, perms, new int[]{PERMISSION_DENIED, PERMISSION_GRANTED});
        assertEquals("Permission Not granted", ShadowToast.getTextOfLatestToast());
        assertFalse(folder.exists());
        a.onRequestPermissionsResult(121, perms, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        // With every permission granted, the folder named by folder_name is made under storage and
        // its absolute path is saved as the output path.
        assertTrue(folder.isDirectory());
        assertEquals(folder.getAbsolutePath(), prefs().getString(app.getString(R.string.key_preferences_path), null));
    }

    @Test
    public void bannerSitsInItsContainerAndScreenWorks() throws Exception {
        install("com.example.zeta", "Zeta", "1.0", false, 10);
        MainActivity a = startMain();
        ViewGroup container = a.findViewById(R.id.banner_ad_container);
        // The banner is added as the container's first child.
        assertTrue(container.getChildAt(0) instanceof AdView);
        nav(a, R.id.nav_all_apps);
        assertEquals(Arrays.asList(SELF, "Zeta"), rows(a));
        prefs().edit().putLong(app.getString(R.string.key_next_show_time), Long.MAX_VALUE)
                .putInt(app.getString(R.string.key_for_installed_app), 3).commit();
        MainActivity b = startMain();
        assertEquals(0, ((ViewGroup) b.findViewById(R.id.banner_ad_container)).getChildCount());
        row(b, 1).findViewById(R.id.btn_one_touch_option).performClick();
        // With no output folder saved, that one-touch extraction stops at the "No output folder is
        // set" dialog.
        assertEquals("No output folder is set", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }
}
