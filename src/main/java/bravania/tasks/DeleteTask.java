/*
 * Deletes the file at each selected app's path on a background thread, hands each item to the
 * listener and advances the dialog. It then returns a summary that BaseTask shows. DeleteBuilder
 * defaults to type 4 and starts the task through TaskManager, or directly from createTask.
 */
package bravania.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import bravania.model.AppInfo;

import java.io.File;
import java.util.ArrayList;

public class DeleteTask extends BaseTask<Void, Integer, String> {

    private final ArrayList<AppInfo> items;


    private DeleteTask(DeleteBuilder builder) {
        super(builder.context, builder.type);
        this.items = builder.items;
        this.listener = builder.listener;
    }

    @Override
    protected void configureDialog(ProgressDialog dialog) {
        if (dialog == null)
            return;
        dialog.setTitle("Deleting...");
        dialog.setMax(items.size());
    }


    @Override
    protected String doInBackground(Void... params) {
        try {
            int length = items.size();

            Log.e("TAG", "doInBackground: " + length);

            // Each item counts toward the summary whether or not its file existed or was removed,
            // since the result of delete is not checked. publishProgress(i + 1) leaves the bar at
            // the list size after the last item.
            for (int i = 0; i < length; i++) {
                AppInfo info = items.get(i);
                Log.e("TAG", "doInBackground: " + info.name);
                File apkFile = new File(info.path);

                if (apkFile.exists()) {
                    apkFile.delete();
                }

                if (listener != null)
                    synchronized (listener) {
                        listener.onItem(info);
                    }

                publishProgress(i + 1);
            }

            // With 0 items the summary is "No File Deleted"; with one app named Maps it is "Maps
            // has been deleted"; with 3 items it is "3 Files have been deleted". An exception
            // returns null, which BaseTask does not display.
            return length == 0 ? "No File Deleted" : length > 1 ? length + " Files have been deleted" : items.get(0).name + " has been deleted";

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        // The base call dismisses the dialog and shows the summary before the listener hears of
        // completion, and it receives no result data.
        super.onPostExecute(s);
        if (listener != null)
            listener.onComplete(null);
    }


    public static class DeleteBuilder extends TaskBuilder {
        private ArrayList<AppInfo> items;
        private final Context context;


        public DeleteBuilder(Context context) {
            this.context = context;
            setType(4);
        }

        @Override
        public BaseTask createTask() {
            return (BaseTask) new DeleteTask(this).execute();
        }

        public DeleteBuilder setItems(@NonNull ArrayList<AppInfo> items) {
            this.items = items;
            return this;
        }

        public BaseTask enqueue() {
            return TaskManager.getInstance().execute(this);
        }

        public DeleteBuilder setType(int type) {
            this.type = type;
            return this;
        }

        public DeleteBuilder setListener(ResultCallback listener) {
            this.listener = listener;
            return this;
        }
    }

}
