/*
 * Tests which files the APK scan task picks up and how TaskManager uses ResultCache. Each
 * completed result is appended to a list by the callback, so index 0 is the first one delivered.
 */
package bravania.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.dorvivia.bravania.AppTestBase;
import com.droidev.apkextractor.bravania.appshare.R;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import bravania.model.AppInfo;

@SuppressWarnings({"rawtypes", "unchecked"})
public class TaskRulesTest extends AppTestBase {
    private final List<TaskResult> results = new ArrayList<>();
    private final ResultCallback callback = new ResultCallback() {
        public void onComplete(TaskResult result) { results.add(result); }
        public void onItem(Object item) { }
    };

    @Test
    public void apkScanFindsApkFilesOutsideHiddenEntries() throws Exception {
        File dir = new File(storage, "Scan");
        // Of these six, only a.apk, B.APK and sub/e.apk are expected: dot-named files and folders
        // are skipped, subfolders are searched, and the mixed-case c.Apk is not matched.
        for (String name : Arrays.asList("a.apk", "B.APK", "c.Apk", ".h.apk", ".hidden/d.apk", "sub/e.apk"))
            apkFile(new File(dir, name));
        prefs().edit().putString(app.getString(R.string.key_preferences_path), dir.getPath()).commit();
        new ApkScanTask.Builder(app).setCallback(callback).createTask();
        idle();
        List<String> found = new ArrayList<>();
        for (AppInfo info : (List<AppInfo>) results.get(0).getData())
            found.add(dir.toURI().relativize(new File(info.path).toURI()).getPath());
        // Natural order puts uppercase before lowercase, hence B.APK before a.apk.
        found.sort(null);
        assertEquals(Arrays.asList("B.APK", "a.apk", "sub/e.apk"), found);
        assertEquals(storage.getName() + "/Scan", results.get(0).getPath());
    }

    @Test
    public void taskManagerDeliversCacheUnlessFlaggedAndFlagClearsOnStart() {
        TaskResult cached = new TaskResult();
        ResultCache.getInstance().put(42, cached);
        ApkScanTask.Builder builder = new ApkScanTask.Builder(app).setType(42).setCallback(callback);
        // A cached result for type 42 is delivered at once and execute returns null.
        assertNull(TaskManager.getInstance().execute(builder));
        assertSame(cached, results.get(0));
        // Flagging the type removes its cache entry; putting it back shows that the flag, not a
        // missing entry, forces a new run.
        TaskManager.getInstance().setReusable(42, true);
        assertNull(ResultCache.getInstance().get(42));
        ResultCache.getInstance().put(42, cached);
        assertNotNull(TaskManager.getInstance().execute(builder));
        idle();
        assertEquals(2, results.size());
        assertNotSame(cached, results.get(1));
        // After that run the flag no longer applies, and the cached object is delivered again.
        assertNull(TaskManager.getInstance().execute(builder));
        assertSame(cached, results.get(2));
        // The cache is a shared singleton, so the entry is removed to keep other tests
        // independent.
        ResultCache.getInstance().remove(42);
    }
}
