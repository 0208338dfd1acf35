/*
 * Robolectric tests check which apps the main screen lists at start, and that a row's icon keeps a
 * usable bitmap after the application's icon cache is emptied.
 */
package com.dorvivia.bravania.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.dorvivia.bravania.AppTestBase;
import com.dorvivia.bravania.app.MyApplication;
import com.droidev.apkextractor.bravania.appshare.R;

import org.junit.Test;

import app.util.IconCache;

import java.util.Arrays;

public class MainActivityTest extends AppTestBase {

    @Test
    public void startListsInstalledNonSystemApps() throws Exception {
        install("com.example.zeta", "Zeta", "1.0", false, 10);
        install("com.example.alpha", "alpha", "2.0", false, 20);
        install("com.example.core", "Core", "3.0", true, 30);
        // Sort type 1 gives Zeta, alpha, then the app itself, which is descending by name with
        // case ignored. The system app Core is left out of Installed Apps.
        prefs().edit().putInt(app.getString(R.string.key_sort_type), 1).commit();
        MainActivity activity = startMain();
        assertEquals("Installed Apps", activity.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Zeta", "alpha", "APK Extractor"), rows(activity));
    }

    @Test
    public void rowIconOutlivesItsEvictionFromTheCache() {
        IconCache cache = ((MyApplication) app).getIconCache();
        // The icon is cached under the app's own package, so row 0, the app itself, takes its
        // drawable from this entry.
        cache.put(app.getPackageName(), app.getDrawable(R.mipmap.ic_launcher));
        MainActivity activity = startMain();
        ImageView icon = row(activity, 0).findViewById(R.id.app_icon);
        cache.evictAll();
        // After evictAll the row's bitmap must still be unrecycled, so the row cannot depend on
        // the cache keeping its entry alive.
        assertFalse(((BitmapDrawable) icon.getDrawable()).getBitmap().isRecycled());
    }
}
