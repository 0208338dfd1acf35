/*
 * Static helpers shared by the app's screens: they build AppInfo records, sort them, format sizes
 * and dates, create themed dialogs, and launch system intents to run, share, inspect or delete
 * apps. Extraction and deletion are queued as tasks whose callbacks clear MainActivity's selection
 * when they finish. After extraction, reloadApps calls setReusable for type 3, so the next
 * ApkScanTask run skips ResultCache and rescans storage. Menu label arrays are built on first
 * request and kept in static fields, so every caller gets the same array instance.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.dorvivia.bravania.ui.AppListAdapter;
import com.dorvivia.bravania.ui.MainActivity;
import com.droidev.apkextractor.bravania.appshare.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import bravania.tasks.ApkScanTask;
import bravania.tasks.DeleteTask;
import bravania.tasks.ExtractTask;
import bravania.tasks.ResultCallback;
import bravania.tasks.TaskManager;
import bravania.tasks.TaskResult;

import bravania.model.AppInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class AppUtils {
    private static String[] contextMenuItems;
    private static String[] appMenuItems;
    private static String[] extendedMenuItems;

    public static void extractApks(Context context, ArrayList<AppInfo> apps) {
        // The builder collects the items and callback; the task only starts at enqueue().
        ExtractTask.ExtractBuilder builder = new ExtractTask.ExtractBuilder(context);
        builder.setItems(apps);
        builder.setListener(new ResultCallback<Void, Void>() {
            @Override
            public void onItem(Void item) {
            }

            @Override
            public void onComplete(TaskResult<ArrayList<Void>, Void> result) {
                // Only MainActivity holds a selection to clear; any other Context skips straight
                // to the rescan.
                if (context instanceof MainActivity) {
                    ((MainActivity) context).onSelectionCleared();
                }
                // Forces a fresh storage scan instead of passing on a cached result.
                reloadApps(context);
            }
        });
        builder.enqueue();
    }

    public static void addPackage(IconCache iconCache, PackageManager packageManager, PackageInfo packageInfo, List<AppInfo> appInfos) {
        // An empty label falls back to the package name, so the list always shows some text.
        String name = String.valueOf(packageManager.getApplicationLabel(packageInfo.applicationInfo));
        if (name.isEmpty()) {
            name = packageInfo.packageName;
        }
        String filePath = packageInfo.applicationInfo.sourceDir;

        // File.length() is 0 when the path is missing or unreadable, so such an app sorts as the
        // smallest by size.
        long fSize = new File(filePath).length();
        String packageName = packageInfo.packageName;
        AppInfo appInfo = new AppInfo(name, packageName, packageInfo.versionName, packageInfo.firstInstallTime, filePath, fSize, isSystemApp(packageInfo.applicationInfo));
        appInfos.add(appInfo);
    }

    public static boolean shouldShowPrompt(Context context, SharedPreferences preferences) {
        if (preferences == null)
            return true;

        // A missing key reads as 0, so the prompt shows the first time; after delayNextShow it
        // stays hidden for one day.
        final long mills = preferences.getLong(context.getString(R.string.key_next_show_time), 0);
        return mills <= System.currentTimeMillis();
    }

    public static void deleteApks(Activity activity, ArrayList<AppInfo> apps, AppListAdapter adapter) {
        DeleteTask.DeleteBuilder builder = new DeleteTask.DeleteBuilder(activity);
        builder.setItems(apps);
        builder.setListener(new ResultCallback<AppInfo, Void>() {
            @Override
            public void onItem(AppInfo item) {
                // Called per deleted item, so the list shrinks while the task is still running.
                // The details screen passes no adapter.
                if (adapter != null)
                    adapter.removeApp(item, false);
            }

            @Override
            public void onComplete(TaskResult<ArrayList<AppInfo>, Void> result) {
                // Deletions are removed from the adapter one by one in onItem; completion only
                // clears the selection.
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).onSelectionCleared();
                }
            }
        });
        builder.enqueue();
    }

    public static String formatDate(long timeMillis) {
        // Uses the default locale and time zone; HH gives a 24-hour hour while aaa still adds the
        // AM/PM marker.
        return new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss aaa").format(new Date(timeMillis));
    }

    public static AlertDialog.Builder createAlertDialogBuilder(Context context) {
        // The stored theme must be 0 (light) or 1 (dark), because it indexes the two-entry array
        // below; a missing key reads as 0.
        int theme = PreferenceManager.getDefaultSharedPreferences(context).getInt(context.getString(R.string.key_theme), 0);
        int[] themes = new int[]{R.style.AppThemeDialogLight, R.style.AppThemeDialogDark};
        return new AlertDialog.Builder(context, themes[theme]);
    }

    public static BottomSheetDialog createBottomSheet(Context context) {
        // Same theme rule as createAlertDialogBuilder: 0 picks the light sheet and 1 the dark one.
        int theme = PreferenceManager.getDefaultSharedPreferences(context).getInt(context.getString(R.string.key_theme), 0);
        int[] themes = new int[]{R.style.BottomSheetDialogLight, R.style.BottomSheetDialogDark};
        return new BottomSheetDialog(context, themes[theme]);
    }

    public static String[] getContextMenuItems() {
        // Built once and then shared, so a caller that changes an entry changes it for every later
        // caller.
        if (contextMenuItems == null) {
            // create new
            contextMenuItems = new String[]{"Share App", "Delete App", "Details"};
        }
        return contextMenuItems;
    }

    public static String formatSize(Context context, long fileSize) {
        // Thresholds are 1024, 1048576 and 1073741824 bytes. Fractions are kept, so 1536 bytes
        // formats as 1.5 KB and 1572864 bytes as 1.5 MB.
        if (fileSize < 1024) {
            // The cast keeps the byte case on a double, like the other branches, so each resource
            // string formats a floating-point value.
            return String.format(context.getString(R.string.app_size_b), (double) fileSize);
        } else if (fileSize < Math.pow(1024, 2)) {
            return String.format(context.getString(R.string.app_size_kib), fileSize / 1024d);
        } else if (fileSize < Math.pow(1024, 3)) {
            return String.format(context.getString(R.string.app_size_mib), fileSize / Math.pow(1024, 2));
        } else {
            return String.format(context.getString(R.string.app_size_gib), fileSize / Math.pow(1024, 3));
        }
    }

    public static String[] getAppMenuItems() {
        // Lazily created and shared, like getContextMenuItems.
        if (appMenuItems == null) {
            // create new
            appMenuItems = new String[]{"App Info", "Run App", "Share App", "Extract App", "Details"};
        }
        return appMenuItems;
    }

    public static String[] getExtendedMenuItems() {
        // Holds the same five labels as getAppMenuItems, but in a separate array of its own.
        if (extendedMenuItems == null) {
            // create new
            extendedMenuItems = new String[]{"App Info", "Run App", "Share App", "Extract App", "Details"};
        }
        return extendedMenuItems;
    }

    public static boolean isSystemApp(ApplicationInfo applicationInfo) {
        // FLAG_SYSTEM is a single bit in flags, so a mask test shows whether the package is part
        // of the system image.
        return (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    public static void runApp(Context context, AppInfo appInfo) {
        // getLaunchIntentForPackage returns null for a package with no launcher activity; any
        // exception thrown while starting becomes a short toast instead of a crash.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(appInfo.packageName);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, "Can't run this app", Toast.LENGTH_SHORT).show();
        }
    }

    public static void delayNextShow(Context context, SharedPreferences preferences) {
        // Sets the next allowed time to now plus 86400000 ms, which shouldShowPrompt compares
        // against the current clock.
        preferences.edit().putLong(context.getString(R.string.key_next_show_time), System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS).apply();
    }

    public static void showAppDetails(Context context, AppInfo appInfo) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A "package" URI opens the system settings page for that package.
        Uri uri = Uri.fromParts("package", appInfo.packageName, null);
        intent.setData(uri);
        context.startActivity(intent);
    }

    private static void reloadApps(Context context) {
        // Sets the skip-cache flag for scan type 3 and drops its cached result, so execute below
        // reaches startTask.
        TaskManager.getInstance().setReusable(3, true);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        int sortMode = preferences.getInt(context.getString(R.string.key_sort_type), 0);

        ApkScanTask.Builder builder = new ApkScanTask.Builder(context);
        builder.setSortMode(sortMode);
        // With a null callback no one receives the scan result here; if a type 3 task is already
        // tracked, startTask swaps its listener for this null.
        builder.setCallback(null);
        builder.executeCached();
    }

    public static void shareApks(Context context, ArrayList<AppInfo> appInfos) {
        Intent intent = new Intent();
        // Lets the receiving app read the content URIs without owning the files.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // One app uses ACTION_SEND with a single stream; any other count, zero included, uses
        // ACTION_SEND_MULTIPLE with a list.
        if (appInfos.size() == 1) {
            intent.setAction(Intent.ACTION_SEND);
            // The authority must match a FileProvider declared as package name plus ".provider",
            // and the file must lie under one of its configured paths or getUriForFile throws.
            Uri uri = androidx.core.content.FileProvider.getUriForFile(
                    context,
                    context.getPackageName() + ".provider",
                    new File(appInfos.get(0).path));
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        } else {
            ArrayList<Uri> uris = new ArrayList<>();
            for (AppInfo appInfo : appInfos) {
                File file = new File(appInfo.path);
                Uri uri = androidx.core.content.FileProvider.getUriForFile(
                        context,
                        context.getPackageName() + ".provider",
                        file);
                uris.add(uri);
            }
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }

        // The APK MIME type narrows the chooser to apps that accept package archives.
        intent.setType("application/vnd.android.package-archive");
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_apk_dialog_title)));
    }

    public static void sortApps(int sortMode, ArrayList<AppInfo> apps) {
        Comparator<AppInfo> comparator;
        // Mode 0 sorts by name ignoring case, 1 by size ascending, 2 by install time ascending;
        // any other value leaves the list unchanged.
        switch (sortMode) {
            case 0:
                comparator = new Comparator<AppInfo>() {
                    @Override
                    public int compare(AppInfo lhs, AppInfo rhs) {
                        // Lowercasing both names makes "alpha" and "Beta" compare as a before b,
                        // not by uppercase first.
                        return lhs.name.toLowerCase().compareTo(rhs.name.toLowerCase());
                    }
                };
                break;
            case 1:
                comparator = new Comparator<AppInfo>() {
                    @Override
                    public int compare(AppInfo lhs, AppInfo rhs) {
                        // Explicit comparisons avoid casting a long difference to int, which could
                        // overflow and flip the sign for large sizes.
                        return lhs.size < rhs.size ? -1 : (lhs.size > rhs.size ? 1 : 0);
                    }
                };
                break;
            case 2:
                comparator = new Comparator<AppInfo>() {
                    @Override
                    public int compare(AppInfo lhs, AppInfo rhs) {
                        return lhs.installTime < rhs.installTime ? -1 : (lhs.installTime > rhs.installTime ? 1 : 0);
                    }
                };
                break;
            default:
                return;
        }
        // Collections.sort is stable, so apps with equal keys keep their scan order.
        Collections.sort(apps, comparator);
    }
}
