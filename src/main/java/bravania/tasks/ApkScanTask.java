/*
 * Walks storage for .apk archives on a background thread and turns each readable one into a
 * non-system AppInfo, sorted with AppUtils.sortApps. onPreExecute picks the root, which is the
 * saved preference path if it exists and external storage otherwise, before doInBackground scans
 * it. Progress goes out as two-letter-prefixed strings that onProgressUpdate applies to the
 * progress dialog. onPostExecute clears the TaskManager flag for type 3, wraps the list with a
 * short path label in a TaskResult and hands it to the listener. The Builder fixes type 3, which
 * keys TaskManager's tasks and flags and the ResultCache entry.
 */
package bravania.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.util.AppUtils;

import com.droidev.apkextractor.bravania.appshare.R;

import bravania.model.AppInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Task to scan apk files asynchronously
 */
public class ApkScanTask extends BaseTask<Void, String, ArrayList<AppInfo>> {

    /**
     * Set in onPreExecute, which runs before doInBackground reads it.
     */
    private File directory;
    private final int sortMode;
    private final ArrayList<AppInfo> apps;
    private final PackageManager packageManager;

    /**
     * A builder class to initialize the task easily
     */
    public static class Builder extends TaskBuilder {
        private final Context context;
        private int sortMode;

        public Builder(Context context) {
            this.context = context;
            // Type 3 matches the key that AppUtils.reloadApps passes to setReusable.
            setType(3);
        }

        @Override
        public BaseTask createTask() {
            // execute() starts the asynchronous run and returns the task itself, which the cast
            // exposes as a BaseTask.
            return (BaseTask) new ApkScanTask(this).execute();
        }

        public BaseTask executeCached() {
            // Goes through TaskManager, which may pass a cached type 3 result to the listener and
            // return null instead of starting a scan.
            return TaskManager.getInstance().execute(this);
        }

        public Builder setSortMode(int sortMode) {
            this.sortMode = sortMode;
            return this;
        }

        public Builder setType(int type) {
            this.type = type;
            return this;
        }

        public Builder setCallback(ResultCallback callback) {
            this.listener = callback;
            return this;
        }
    }

    private ApkScanTask(Builder builder) {
        super(builder.context, builder.type);

        this.sortMode = builder.sortMode;
        this.listener = builder.listener;
        this.apps = new ArrayList<>();
        packageManager = context.getPackageManager();
    }

    /**
     * Recursively scans files and directories for apk files
     *
     * @param appInfos Totals apk metadata collection
     * @param dir      Next directory to scan
     */
    private void scanDirectory(List<AppInfo> appInfos, File dir) {
        File[] files = dir.listFiles();
        // listFiles returns null for an unreadable path or a non-directory; that counts as empty,
        // so nothing is published for it.
        int length = files == null ? 0 : files.length;

        if (length > 0) {
            // "d:" shows the current directory, and "m:" sets the dialog maximum to this
            // directory's entry count.
            publishProgress("d:" + dir.getAbsolutePath());
            publishProgress("m:" + length);

            for (int index = 0; index < length; index++) {
                File file = files[index];

                if (!file.isHidden()) {
                    // check each file/dir
                    if (file.isDirectory()) {
                        // Recursion goes depth first, so a subdirectory's "d:" and "m:" messages
                        // replace the parent's while it is scanned.
                        scanDirectory(appInfos, file);
                    } else if (file.getName().endsWith(".apk") || file.getName().endsWith(".APK")) {
                        String filePath = file.getAbsolutePath();

                        // found apk files
                        PackageInfo pInfo = packageManager.getPackageArchiveInfo(filePath, 0);
                        // getPackageArchiveInfo returns null for an archive it cannot parse, and
                        // such files are skipped.
                        if (pInfo != null) {
                            // we found apk file. point the app info at it before loading the label
                            pInfo.applicationInfo.sourceDir = filePath;
                            pInfo.applicationInfo.publicSourceDir = filePath;

                            appInfos.add(new AppInfo(
                                    pInfo.applicationInfo.loadLabel(packageManager).toString(),
                                    pInfo.packageName,
                                    pInfo.versionName,
                                    pInfo.firstInstallTime,
                                    filePath,
                                    file.length(),
                                    false)
                            );
                        }
                    }
                }
                // Published for every entry, hidden ones included, so a directory of 5 entries
                // sends p:0 through p:4 against a max of 5.
                publishProgress("p:" + index);
            }
        }
    }

    @Override
    protected void configureDialog(ProgressDialog dialog) {
        // No dialog means nothing to set up.
        if (dialog == null)
            return;

        dialog.setTitle("Scanning Storage...");
        dialog.setMessage("Scanning Storage...");
    }

    @Override
    protected ArrayList<AppInfo> doInBackground(Void... params) {
        scanDirectory(apps, directory);
        // Sorting happens off the UI thread, so the listener gets an ordered list.
        AppUtils.sortApps(sortMode, apps);
        return apps;
    }

    @Override
    protected void onPostExecute(ArrayList<AppInfo> data) {
        // Removing the flag set by reloadApps makes the next executeCached check ResultCache
        // again.
        TaskManager.getInstance().clearFlag(taskType);

        TaskResult<ArrayList<AppInfo>, Integer> result = new TaskResult<>();
        result.setData(data);
        // The extra carries the task type 3 so the receiver can tell which task produced the
        // result.
        result.setExtra(3);

        if (directory != null) {
            // Only the last two path parts are kept, so /storage/emulated/0 becomes "emulated/0";
            // a root with no parent uses just its own name.
            result.setPath(directory.getParentFile() != null ? directory.getParentFile().getName() + "/" +
                    directory.getName() : directory.getName());
        }

        if (listener != null) {
            listener.onComplete(result);
        }

        // Same rule as BaseTask: a finished or destroyed Activity's dialog window is gone.
        if (progressDialog != null && progressDialog.isShowing() && context instanceof Activity
                && !((Activity) context).isFinishing() && !((Activity) context).isDestroyed()) {
            // Dismissed after the listener has received the result.
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        if (progressDialog == null)
            return;

        // Only the first value is read; each publishProgress call here passes exactly one string.
        final String data = values[0];

        // The length check needs at least one character after the prefix, so "p:3" gives token
        // "p:" and message "3", while a bare "d:" is ignored.
        if (!TextUtils.isEmpty(data) && data.length() > 2) {
            final String token = data.substring(0, 2);
            final String message = data.substring(2);

            if (token.equals("d:")) {
                progressDialog.setMessage(message);
            } else if (token.equals("p:")) {
                progressDialog.setProgress(Integer.parseInt(message));
            } else if (token.equals("m:")) {
                progressDialog.setMax(Integer.parseInt(message));
            }
        }
    }

    @Override
    protected void onPreExecute() {
        // External storage is the default root when no saved path is set or the saved one is
        // missing.
        directory = Environment.getExternalStorageDirectory();

        final String path = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.key_preferences_path), null);

        if (!TextUtils.isEmpty(path)) {
            File dir = new File(path);
            if (dir.exists()) {
                directory = dir;
            }
        }

        // Called last, so whatever the base class prepares sees the chosen directory already set.
        super.onPreExecute();
    }
}
