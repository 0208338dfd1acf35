/*
 * Robolectric tests for the settings screen. They check that integer choices already in
 * preferences show as labels, and that picking a row's dialog item stores its index and relabels
 * the row. They also check that the row and the switch each flip the automatic-extraction flag.
 * The output-folder row is driven through DirectoryChooserActivity and back, and back finishes
 * with MainActivity as the up parent. Each test builds a fresh activity with start(), and pick()
 * drives one dialog from click to assertion.
 */
package com.dorvivia.bravania.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.NavUtils;

import com.dorvivia.bravania.AppTestBase;
import com.droidev.apkextractor.bravania.appshare.R;
import com.facebook.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

public class SettingActivityTest extends AppTestBase {

    private SettingActivity start() {
        // setup() takes the activity through create, start and resume, so its views exist and can
        // be clicked right away.
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    /** Picks an item from the row's dialog: stored as index, label shown. */
    private void pick(SettingActivity a, int row, int which, String key, int label, String shown) {
        a.findViewById(row).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
        // Lets work queued by the selection run before the stored value and the label are read.
        idle();
        // The default of -1 makes a missing key fail, rather than pass when the expected index is
        // 0.
        assertEquals(which, prefs().getInt(key, -1));
        assertEquals(shown, text(a, label));
    }

    @Test
    public void showsStoredChoicesAndStoresPicks() {
        // Seeds stored indexes, for example sort_type 2 must show "Install time" and
        // for_installed_app 3 "Extract App"; theme is left unset, so "Light" is the default label.
        prefs().edit().putInt("sort_type", 2).putInt("for_installed_app", 3).putInt("for_extracted_app", 1)
                .putInt("for_system_app", 4).putBoolean("automatic_extraction", true).commit();
        SettingActivity a = start();
        assertEquals("Light", text(a, R.id.text_theme));
        assertEquals("Install time", text(a, R.id.text_sort_type));
        assertEquals("Extract App", text(a, R.id.text_for_installed_app));
        assertEquals("Delete App", text(a, R.id.text_for_extracted_app));
        assertEquals("Details", text(a, R.id.text_for_system_app));
        assertTrue(((SwitchCompat) a.findViewById(R.id.switch_extract)).isChecked());
        // The ad view is expected as the second child of the content layout.
        assertTrue(((ViewGroup) a.findViewById(R.id.layout_content)).getChildAt(1) instanceof AdView);
        pick(a, R.id.layout_sort, 1, "sort_type", R.id.text_sort_type, "Size");
        pick(a, R.id.layout_for_installed_app, 0, "for_installed_app", R.id.text_for_installed_app, "App Info");
        pick(a, R.id.layout_for_extracted_app, 2, "for_extracted_app", R.id.text_for_extracted_app, "Details");
        pick(a, R.id.layout_for_system_app, 1, "for_system_app", R.id.text_for_system_app, "Run App");
        // Clicking the row flips the seeded true to false; clicking the switch itself then flips
        // it back, so both controls drive the same preference.
        a.findViewById(R.id.layout_automatic_extract).performClick();
        assertFalse(prefs().getBoolean("automatic_extraction", true));
        a.findViewById(R.id.switch_extract).performClick();
        assertTrue(prefs().getBoolean("automatic_extraction", false));
        pick(a, R.id.layout_theme, 1, "theme", R.id.text_theme, "Dark");
    }

    @Test
    public void outputFolderRowOpensChooserAndShowsItsResult() {
        SettingActivity a = start();
        // The default output folder is ApkExtractor inside the test storage.
        File def = new File(storage, "ApkExtractor");
        assertEquals(def.getAbsolutePath(), text(a, R.id.text_saved_path));
        // Creating one subfolder gives the chooser's list an entry at position 0 to pick.
        new File(def, "sub").mkdir();
        a.findViewById(R.id.layout_saved_path).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(def.getAbsolutePath(), i.getStringExtra("startDir"));
        DirectoryChooserActivity c = Robolectric.buildActivity(DirectoryChooserActivity.class, i).setup().get();
        ((ListView) c.findViewById(R.id.list)).performItemClick(null, 0, 0);
        shadowOf(c).clickMenuItem(R.id.action_choose);
        // The chooser was built on its own, so its result code and intent are handed back to the
        // settings activity by hand.
        shadowOf(a).receiveResult(i, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        assertEquals(new File(def, "sub").getAbsolutePath(), text(a, R.id.text_saved_path));
    }

    @Test
    public void backGoesUpToMain() {
        SettingActivity a = start();
        a.onBackPressed();
        // Robolectric does not record navigateUpTo's intent; the up target is the manifest's parent.
        assertTrue(a.isFinishing());
        assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityIntent(a).getComponent().getClassName());
    }
}
