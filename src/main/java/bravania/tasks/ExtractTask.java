/*
 * Copies the APK of each selected app into the output folder stored in preferences, after checking
 * at enqueue time that the folder is valid and has room. ExtractBuilder.enqueue runs checkStorage,
 * which on failure shows a dialog and returns null; the warning's Proceed button then starts the
 * same builder through TaskManager without checking again. doInBackground resolves or creates the
 * folder, copies each file through FileChannels and returns a summary. onPostExecute then notifies
 * the listener and clears the selection in MainActivity.
 */
package bravania.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import app.util.AppUtils;

import com.dorvivia.bravania.ui.MainActivity;
import com.dorvivia.bravania.ui.SettingActivity;
import com.droidev.apkextractor.bravania.appshare.R;

import bravania.model.AppInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class ExtractTask extends BaseTask<Void, Integer, String> {

    private final ArrayList<AppInfo> items;


    private ExtractTask(ExtractBuilder builder) {
        super(builder.context, builder.type);
        this.items = builder.items;
        this.listener = builder.listener;
    }

    // Checks that the configured output path is valid and has room for all selected apps.
    private static boolean checkStorage(@NonNull final ExtractBuilder builder) {
        // The sizes of all items are summed, so the whole batch is compared against free space
        // rather than one app at a time.
        long extractedSize = 0;
        for (AppInfo info : builder.items)
            extractedSize += info.size;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(builder.context);
        String path = preferences.getString(builder.context.getString(R.string.key_preferences_path), null);

        if (!TextUtils.isEmpty(path)) {
            try {
                StatFs statFs = new StatFs(path);
                // Before API 18 StatFs has only int getters, so the block size is widened to long
                // before multiplying. For example, 4096-byte blocks times 1,000,000 free blocks is
                // 4,096,000,000 bytes, which is more than an int holds.
                long available = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ? (statFs.getBlockSize() * (long) statFs.getAvailableBlocks())
                        : (statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong());

                if (extractedSize > available) {
                    showWarning(builder, "Not enough storage space left on device\nApps size : " + AppUtils.formatSize(builder.context, extractedSize) +
                            "\nAvailable size : " + AppUtils.formatSize(builder.context, available));
                    return false;
                }
                return true;
            } catch (IllegalArgumentException e) {
                showPathError(builder.context, R.string.error_invalid_path);
            }
        } else showPathError(builder.context, R.string.error_path_null);
        return false;
    }

    /**
     * Set path dismisses the dialog and opens SettingActivity, while Close only dismisses. Neither
     * button retries the extraction.
     */
    private static void showPathError(@NonNull final Context context, @StringRes int title) {
        AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(context);
        builder.setMessage(title);
        builder.setPositiveButton(R.string.set_path, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                context.startActivity(new Intent(context, SettingActivity.class));
            }
        });
        builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * OK dismisses without extracting. Proceed hands the builder straight to TaskManager and skips
     * checkStorage, so the copy runs even though space looked short.
     */
    private static void showWarning(@NonNull final ExtractBuilder builder, String message) {
        AlertDialog.Builder dialogBuilder = AppUtils.createAlertDialogBuilder(builder.context);
        dialogBuilder.setTitle(R.string.warning);
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        dialogBuilder.setNegativeButton(R.string.proceed, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                TaskManager.getInstance().execute(builder);
            }
        });

        dialogBuilder.create().show();
    }


    @Override
    protected void configureDialog(ProgressDialog dialog) {
        // Reads the field rather than the argument. BaseTask assigns the field before calling
        // here, so both refer to the same dialog.
        if (progressDialog == null)
            return;
        progressDialog.setTitle("Extracting...");
        progressDialog.setMax(items.size());
    }


    @Override
    protected String doInBackground(Void... params) {

        // Extraction needs mounted external storage with a writable root; otherwise one of the two
        // messages below is returned and nothing is copied.
        if (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            File file = Environment.getExternalStorageDirectory();
            if (file != null && file.canWrite()) {
                File dirPath = null;
                int length = items.size();

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                String path = preferences.getString(context.getString(R.string.key_preferences_path), null);

                try {
                    // With no stored path, a folder named by folder_name is made at the storage
                    // root and its absolute path is saved with commit, which writes synchronously,
                    // so later runs and checkStorage find it. A stored path uses mkdirs, so
                    // missing parent folders are created as well.
                    if (TextUtils.isEmpty(path)) {
                        dirPath = new File(file, context.getString(R.string.folder_name));
                        if (!dirPath.exists())
                            dirPath.mkdir();
                        preferences.edit().putString(context.getString(R.string.key_preferences_path), dirPath.getAbsolutePath()).commit();
                    } else {
                        dirPath = new File(path);
                        if (!dirPath.exists())
                            dirPath.mkdirs();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


                int copied = 0;
                String copiedName = null;
                // A missing source file is skipped and not counted, and progress is published only
                // after a copy succeeds, so the bar can stop short of its maximum. An exception on
                // one item is logged and the loop moves on.
                for (int i = 0; i < length; i++) {
                    try {
                        AppInfo item = items.get(i);

                        // An app named Maps at version 1.2 becomes Maps_v_1.2.apk. A separator in
                        // the name becomes "_", so the file stays in the folder.
                        // FileOutputStream replaces an existing file of that name.
                        File outputFile = new File(dirPath, item.name.replace(File.separatorChar, '_') + "_v_" + item.version + ".apk");
                        File inputFile = new File(item.path);

                        if (inputFile.exists()) {

                            try (FileChannel in = new FileInputStream(inputFile).getChannel();
                                 FileChannel out = new FileOutputStream(outputFile).getChannel()) {
                                // Transfers up to in.size() bytes into the output starting at
                                // position 0. try-with-resources closes both channels even when
                                // the copy throws.
                                out.transferFrom(in, 0, in.size());
                            }
                            copied++;
                            copiedName = item.name;
                            publishProgress(i + 1);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Counts the files copied, and names the folder they were copied to.
                return copied == 0 ? "No File Extracted" : copied > 1 ? copied + " Files extracted in : " + dirPath : "\"" + copiedName + "\" extracted in : " + dirPath;

            } else return "External Storage not found";
        } else return "Please , Mount your external storage";


    }

    @Override
    protected void onPostExecute(String s) {
        // The base call dismisses the dialog and shows the summary. Then the listener gets
        // onComplete with no data, and a MainActivity context drops its selection.
        super.onPostExecute(s);
        if (listener != null)
            listener.onComplete(null);
        if (context instanceof MainActivity)
            ((MainActivity) context).onSelectionCleared();
    }

    public static class ExtractBuilder extends TaskBuilder {
        private ArrayList<AppInfo> items;
        private final Context context;


        public ExtractBuilder(Context context) {
            this.context = context;
            // Type 5 is the default, and setType can replace it.
            setType(5);
        }

        @Override
        public BaseTask createTask() {
            return (BaseTask) new ExtractTask(this).execute();
        }

        public ExtractBuilder setItems(@NonNull ArrayList<AppInfo> items) {
            this.items = items;
            return this;
        }

        /**
         * Returns null when the check fails, even if the user later starts the task from the
         * warning's Proceed button.
         */
        public BaseTask enqueue() {
            if (checkStorage(this))
                return TaskManager.getInstance().execute(this);

            return null;
        }

        public ExtractBuilder setType(int type) {
            this.type = type;
            return this;
        }

        public ExtractBuilder setListener(ResultCallback listener) {
            this.listener = listener;
            return this;
        }


    }

}
