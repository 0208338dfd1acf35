/*
 * Loading runs in three steps. The constructor reads the installed package list on the thread that
 * builds the task; doInBackground turns the matching packages into AppInfo entries through
 * AppUtils.addPackage and sorts them; onPostExecute stores and delivers the list. It replaces
 * BaseTask's onPostExecute entirely, so it clears the TaskManager flag itself and shows no
 * Snackbar or Toast.
 */
package bravania.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import app.util.AppUtils;
import app.util.IconCache;

import bravania.model.AppInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads installed packages, keeps those matching the task type, sorts them by the sort mode, and caches
 * the result.
 */
public class LoadAppsTask extends BaseTask<Void, Integer, ArrayList<AppInfo>> {

    private final List<PackageInfo> installedPackages;
    private final ArrayList<AppInfo> apps;

    private final IconCache iconCache;
    private final int sortMode;
    private final PackageManager packageManager;


    private LoadAppsTask(LoadAppsBuilder builder) {
        super(builder.context, builder.type);
        this.iconCache = builder.iconCache;
        this.sortMode = builder.sortMode;
        this.listener = builder.listener;
        this.apps = new ArrayList<>();
        this.packageManager = context.getPackageManager();
        // The list is read here, not in doInBackground, so configureDialog can size the bar from
        // it. Because createTask constructs and executes on the caller's thread, this query runs
        // on that thread.
        this.installedPackages = packageManager.getInstalledPackages(0);
    }

    @Override
    protected void configureDialog(ProgressDialog dialog) {
        if (dialog == null)
            return;
        dialog.setTitle("Loading...");
        dialog.setMax(installedPackages.size());
    }


    @Override
    protected ArrayList<AppInfo> doInBackground(Void... params) {

        for (int i = 0; i < installedPackages.size(); i++) {
            PackageInfo pkg = installedPackages.get(i);
            // Type 0 keeps every package, 1 only non-system apps, 2 only system apps
            if (taskType == 0
                    || (taskType == 1 && !AppUtils.isSystemApp(pkg.applicationInfo))
                    || (taskType == 2 && AppUtils.isSystemApp(pkg.applicationInfo)))
                AppUtils.addPackage(iconCache, packageManager, pkg, apps);

            // Publishes the index rather than a count, so with 100 packages the bar ends at 99 of
            // 100.
            publishProgress(i);
        }

        AppUtils.sortApps(sortMode, apps);

        return apps;
    }

    @Override
    protected void onPostExecute(ArrayList<AppInfo> s) {
        TaskManager.getInstance().clearFlag(taskType);
        // The list is wrapped with the task type as its extra and cached under that type. It is
        // then handed to the listener while the dialog is still showing.
        TaskResult<ArrayList<AppInfo>, Integer> cacheData = new TaskResult<>();
        cacheData.setData(s);
        cacheData.setExtra(taskType);

        ResultCache.getInstance().put(taskType, cacheData);

        if (listener != null)
            listener.onComplete(cacheData);

        try {
            // Only isFinishing is checked here, and any exception from dismissing is logged
            // instead of thrown.
            if (progressDialog != null && progressDialog.isShowing() && context instanceof Activity && !((Activity) context).isFinishing())
                progressDialog.dismiss();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static class LoadAppsBuilder extends TaskBuilder {
        private IconCache iconCache;
        private int sortMode;
        private final Context context;

        /**
         * No type is set here, so a builder without setType keeps the field default of 0, which
         * keeps every package. sortMode likewise defaults to 0.
         */
        public LoadAppsBuilder(Context context) {
            this.context = context;
        }

        @Override
        public BaseTask createTask() {
            return (BaseTask) new LoadAppsTask(this).execute();
        }

        public BaseTask enqueue() {
            return TaskManager.getInstance().execute(this);
        }

        /**
         * Must be set before createTask, because it is passed to every addPackage call.
         */
        public LoadAppsBuilder setIconCache(@NonNull IconCache iconCache) {
            this.iconCache = iconCache;
            return this;
        }

        public LoadAppsBuilder setSortMode(int sortMode) {
            this.sortMode = sortMode;
            return this;
        }

        public LoadAppsBuilder setType(int type) {
            this.type = type;
            return this;
        }

        public LoadAppsBuilder setListener(ResultCallback listener) {
            this.listener = listener;
            return this;
        }
    }
}
