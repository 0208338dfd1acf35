/*
 * Runs a background job through AsyncTask. When a listener is attached and the context is an
 * Activity, it also shows a non-cancelable horizontal progress dialog, and each subclass sets that
 * dialog's title and maximum in configureDialog. TaskManager is called with this task at start and
 * with its type at the end. Each subclass pairs with a TaskBuilder that holds the type and
 * listener and starts the task from createTask.
 */
package bravania.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.droidev.apkextractor.bravania.appshare.R;
import com.google.android.material.snackbar.Snackbar;

public abstract class BaseTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    protected Context context;
    protected int taskType;
    protected ResultCallback listener;
    protected ProgressDialog progressDialog;


    public BaseTask(Context context, int taskType) {
        this.context = context;
        this.taskType = taskType;
    }


    public int getTaskType() {
        return taskType;
    }

    /**
     * When a listener is already set, the swap holds the old listener's lock, which is the same
     * object DeleteTask locks around onItem. A dialog is built only if none exists and the new
     * listener is non-null, so a second listener never opens a second dialog.
     */
    public void setListener(ResultCallback listener) {
        if (this.listener != null)
            synchronized (this.listener) {
                this.listener = listener;
                if (progressDialog == null && listener != null)
                    showProgressDialog();
            }
        else {
            this.listener = listener;
            if (progressDialog == null && listener != null)
                showProgressDialog();
        }

    }

    @Override
    protected void onPostExecute(Result s) {
        TaskManager.getInstance().clearFlag(taskType);
        // Dismisses only a dialog that is still showing, and only while its Activity is neither
        // finishing nor destroyed (as on rotation).
        if (progressDialog != null && progressDialog.isShowing() && context instanceof Activity && !((Activity) context).isFinishing() && !((Activity) context).isDestroyed())
            progressDialog.dismiss();
        // Only a String result reaches the user: a long Snackbar on the view with id root inside
        // an Activity, a short Toast elsewhere. A null result shows nothing.
        if (s instanceof String) {
            String message = (String) s;
            if (context instanceof Activity)
                Snackbar.make(((Activity) context).findViewById(R.id.root), message, Snackbar.LENGTH_LONG).show();
            else Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPreExecute() {
        TaskManager.getInstance().clearFlagFor(this);
        if (listener != null)
            showProgressDialog();
    }

    /**
     * Moves the bar only for an Integer first value; for example, publishProgress(3) shows 3 of
     * the maximum. Without a dialog, updates are dropped.
     */
    @Override
    protected void onProgressUpdate(Progress... values) {
        if (progressDialog != null) {
            if (values!=null&&values.length>0&&values[0] instanceof Integer)
                progressDialog.setProgress((Integer) values[0]);
        }
    }

    /**
     * A non-Activity context gets no dialog. The field is assigned before configureDialog runs,
     * and a finishing Activity keeps the built dialog unshown.
     */
    private void showProgressDialog() {
        if (context instanceof Activity) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);

            configureDialog(progressDialog);

            if (!((Activity) context).isFinishing())
                progressDialog.show();
        }
    }

    protected abstract void configureDialog(ProgressDialog dialog);


    public abstract static class TaskBuilder {
        protected int type;
        protected ResultCallback listener;


        public abstract BaseTask createTask();


        public int getType() {
            return type;
        }

        public ResultCallback getListener() {
            return listener;
        }
    }
}
