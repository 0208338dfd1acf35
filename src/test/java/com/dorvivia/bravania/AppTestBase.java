/*
 * Sets up a Robolectric environment for the app and gives the tests shared helpers. setUpApp runs
 * before each test: it makes background tasks run on the calling thread, marks external storage
 * mounted, and keeps the application and storage root in fields. install and apkFile create real
 * files, so code that reads sizes or parses APKs sees real data. idle runs posted main-thread
 * work, which tests call after starting anything asynchronous, and the view helpers lay out the
 * list and read text from the screen.
 */
package com.dorvivia.bravania;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvivia.bravania.ui.MainActivity;
import com.droidev.apkextractor.bravania.appshare.R;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import bravania.model.AppInfo;

/** Runs the app's tasks in step with the test and gives it installed packages and real files. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    protected File storage;

    @Before
    public void setUpApp() {
        // AsyncTask work then runs inline when executed; whatever it posts back to the main looper
        // still waits for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        storage = Environment.getExternalStorageDirectory();
        // Marks storage mounted so code that checks the storage state finds it usable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Installs a package whose APK is a real file of the given size. */
    protected PackageInfo install(String packageName, String label, String version, boolean system, int bytes) throws IOException {
        File apk = new File(app.getCacheDir(), packageName + ".apk");
        // A file of zeros of the requested length, so the package's APK size reads back as exactly
        // that many bytes.
        Files.write(apk.toPath(), new byte[bytes]);
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.sourceDir = apk.getAbsolutePath();
        // nonLocalizedLabel gives the label directly, with no string resource.
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(app.getPackageManager()).installPackage(info);
        return info;
    }

    /** A real APK (the app's own resources.apk) copied to the given file. */
    protected static File apkFile(File file) throws IOException {
        file.getParentFile().mkdirs();
        // The source path is relative to the working directory, and Files.copy throws if the
        // target already exists.
        Files.copy(new File("target/resources.apk").toPath(), file.toPath());
        return file;
    }

    protected MainActivity startMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The names in the list's rows, in the order shown. */
    protected static List<String> rows(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.app_list);
        // The 100000-pixel height lets every row be laid out as a child; only laid-out rows are
        // counted.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 100000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.app_name)).getText().toString());
        return names;
    }

    /** The list's row at index i, laid out. */
    protected static View row(MainActivity activity, int i) {
        // Laying out first makes the child at index i exist.
        rows(activity);
        return ((RecyclerView) activity.findViewById(R.id.app_list)).getChildAt(i);
    }

    /** Text of the newest snackbar on screen. */
    protected static String snackbar(View view) {
        if (view.getId() == com.google.android.material.R.id.snackbar_text)
            return ((TextView) view).getText().toString();
        String text = null;
        // Every child is searched and the last match kept, so the most recently added snackbar
        // wins; null means none is shown.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String t = snackbar(((ViewGroup) view).getChildAt(i));
                if (t != null) text = t;
            }
        return text;
    }

    /** The apps' names, in order. */
    protected static List<String> names(List<AppInfo> apps) {
        List<String> names = new ArrayList<>();
        for (AppInfo info : apps) names.add(info.name);
        return names;
    }

    /** Text of the activity's TextView with the given id. */
    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The app's default shared preferences. */
    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }
}
