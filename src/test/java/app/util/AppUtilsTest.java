/*
 * Checks AppUtils sorting on a three-app list and size formatting on a set of byte counts.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import com.dorvivia.bravania.AppTestBase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import bravania.model.AppInfo;

public class AppUtilsTest extends AppTestBase {

    private static List<String> sorted(int mode, ArrayList<AppInfo> apps) {
        // sortApps reorders the list in place, so each call starts from the order the previous
        // call left.
        AppUtils.sortApps(mode, apps);
        return names(apps);
    }

    @Test
    public void sortAppsByNameSizeOrInstallTime() {
        ArrayList<AppInfo> apps = new ArrayList<>(Arrays.asList(
                new AppInfo("gamma", "g", "1", 2, "/g", 3_000_000_000L, false),
                new AppInfo("Beta", "b", "1", 3, "/b", 10, false),
                new AppInfo("alpha", "a", "1", 1, "/a", 20, false)));
        assertEquals(Arrays.asList("alpha", "Beta", "gamma"), sorted(0, apps));
        assertEquals(Arrays.asList("Beta", "alpha", "gamma"), sorted(1, apps));
        assertEquals(Arrays.asList("alpha", "gamma", "Beta"), sorted(2, apps));
        // Mode 7 runs on the install-time order left by mode 2, and the test expects that order
        // unchanged.
        assertEquals(Arrays.asList("alpha", "gamma", "Beta"), sorted(7, apps));
    }

    @Test
    public void formatSizeThresholds() {
        assertEquals("1023.0 B", AppUtils.formatSize(app, 1023));
        // Units step at powers of 1024: 1536 is 1.5 KB, 1572864 is 1.5 × 1024², 1073741824 is
        // 1024³.
        assertEquals("1.0 KB", AppUtils.formatSize(app, 1024));
        assertEquals("1.5 KB", AppUtils.formatSize(app, 1536));
        assertEquals("1.5 MB", AppUtils.formatSize(app, 1572864));
        assertEquals("1.0 GB", AppUtils.formatSize(app, 1073741824));
    }
}
