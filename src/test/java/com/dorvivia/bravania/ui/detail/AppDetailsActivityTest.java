/*
 * Robolectric tests for the app details screen. open() wraps an AppInfo and an item type in the
 * launch intent and runs the activity, and sections() encodes which of three sections are visible
 * as a three-digit string. The tests cover several cases: an installed app with its package facts,
 * a system app, a package the package manager doesn't know, and the extract, share and delete
 * buttons.
 */
package com.dorvivia.bravania.ui.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;
import android.view.View;
import android.view.ViewGroup;

import com.dorvivia.bravania.AppTestBase;
import com.droidev.apkextractor.bravania.appshare.R;
import com.facebook.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

import bravania.model.AppInfo;

public class AppDetailsActivityTest extends AppTestBase {
    private AppDetailsActivity open(String name, String pkg, String path, boolean system, int type) {
        // AppInfo carries version name "1.5" and size 2048; the screen shows that size, so 2048 /
        // 1024 gives "2.0 KB" even though the installed file is 10 bytes.
        Intent i = new Intent(app, AppDetailsActivity.class).putExtra("com.flinkapps.apkextractor.itemtype", type)
                .putExtra("com.flinkapps.apkextractor.app", new AppInfo(name, pkg, "1.5", 0, path, 2048, system));
        AppDetailsActivity a = Robolectric.buildActivity(AppDetailsActivity.class, i).setup().get();
        // Lets loading work queued during setup finish before the views are read.
        idle();
        return a;
    }

    /** Visibility of the installed, system and extracted sections as "1"/"0". */
    private static String sections(AppDetailsActivity a) {
        // Digits follow installed, system and extracted order; for example "100" means only the
        // installed section is visible.
        String s = "";
        for (int id : new int[]{R.id.layout_installed_app, R.id.layout_system_app, R.id.layout_extract_app})
            s += a.findViewById(id).getVisibility() == View.VISIBLE ? "1" : "0";
        return s;
    }

    @Test
    public void installedAppShowsPackageFactsAndItsSection() throws Exception {
        PackageInfo p = install("com.example.tool", "Tool", "1.5", false, 10);
        ActivityInfo main = new ActivityInfo();
        main.name = "com.example.tool.Main";
        main.packageName = p.packageName;
        main.applicationInfo = p.applicationInfo;
        // The package is enriched with one activity, one permission and version code 42, then
        // reinstalled so the manager returns these facts.
        p.activities = new ActivityInfo[]{main};
        PermissionInfo perm = new PermissionInfo();
        perm.name = "com.example.tool.READ";
        p.permissions = new PermissionInfo[]{perm};
        p.setLongVersionCode(42);
        shadowOf(app.getPackageManager()).installPackage(p);
        AppDetailsActivity a = open("Tool", p.packageName, p.applicationInfo.sourceDir, false, 1);
        assertEquals("2.0 KB", text(a, R.id.text_size));
        assertEquals("42", text(a, R.id.text_version_code));
        assertEquals("1.5", text(a, R.id.text_version_name));
        assertEquals(p.packageName, text(a, R.id.text_package_name));
        assertEquals("com.example.tool.Main", text(a, R.id.text_activity));
        assertTrue(text(a, R.id.text_permission).contains("com.example.tool.READ"));
        // No services are set on the package, so the screen falls back to "Not available".
        assertEquals("Not available", text(a, R.id.text_service));
        assertEquals("100", sections(a));
        assertTrue(((ViewGroup) a.findViewById(R.id.bottom_layout)).getChildAt(0) instanceof AdView);
        // The same package opened as system with type 0 and an empty path shows only the system
        // section.
        assertEquals("010", sections(open("Core", p.packageName, "", true, 0)));
    }

    @Test
    public void missingPackageShowsSnackbar() {
        // The package was never installed, so the details can't be read: the size stays empty and
        // type 3 shows only the extracted section.
        AppDetailsActivity a = open("Gone", "com.example.gone", "/nowhere.apk", false, 3);
        assertEquals("Package information not found", snackbar(a.getWindow().getDecorView()));
        assertEquals("", text(a, R.id.text_size));
        assertEquals("001", sections(a));
    }

    @Test
    public void buttonsExtractShareAndDelete() throws Exception {
        String src = install("com.example.tool", "Tool", "1.5", false, 300).applicationInfo.sourceDir;
        File out = new File(storage, "out");
        out.mkdirs();
        // Gives the output folder StatFs figures of 100 blocks total, free and available, so space
        // queries on that path return set values.
        ShadowStatFs.registerStats(out, 100, 100, 100);
        // Points extraction at the out folder.
        prefs().edit().putString("preferences_path", out.getPath()).commit();
        AppDetailsActivity a = open("Tool", "com.example.tool", src, false, 1);
        View section = a.findViewById(R.id.layout_installed_app);
        section.findViewById(R.id.btn_extract).performClick();
        idle();
        // The copy name is built from the name and version, "Tool" + "_v_" + "1.5" + ".apk"; its
        // 300 bytes match the installed source.
        File copy = new File(out, "Tool_v_1.5.apk");
        assertEquals(300, copy.length());
        section.findViewById(R.id.btn_share).performClick();
        // Share starts a chooser that wraps an ACTION_SEND intent.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // The extracted copy is reopened as type 3, so its delete button is the one that removes
        // the file and reports by name.
        AppDetailsActivity e = open("Tool_v_1.5", "com.example.tool", copy.getPath(), false, 3);
        e.findViewById(R.id.btn_delete_app).performClick();
        idle();
        assertFalse(copy.exists());
        assertEquals("Tool_v_1.5 has been deleted", snackbar(e.getWindow().getDecorView()));
    }
}
