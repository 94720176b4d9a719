/*
 * Runs BackupAdapter.restore() on a background thread. It relays restore's percentage progress,
 * and the start and end of the run, to an optional listener on the UI thread.
 */
package cn.privodor.happibox.task;

import android.content.Context;
import android.os.AsyncTask;

import cn.privodor.happibox.data.BackupAdapter;

public class RestoreBackupTask extends AsyncTask<Void, String, Void> {

    private OnRestoreBackupListener mOnRestoreBackupListener;
    private BackupAdapter mBackupAdapter;
    private Context mContext;

    public interface OnRestoreBackupListener {
        void onPreExecute();

        void onProgressUpdate(String... msg);

        void onPostExecute();
    }

    public RestoreBackupTask(Context context) {
        mContext = context;
        mBackupAdapter = BackupAdapter.getInstance(mContext);
    }

    @Override
    protected void onPreExecute() {
        if (mOnRestoreBackupListener != null) {
            mOnRestoreBackupListener.onPreExecute();
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The progress listener is installed on the BackupAdapter instance right before restore
        // runs. Each percent string it reports passes through publishProgress, which delivers it
        // to onProgressUpdate on the UI thread.
        mBackupAdapter.setOnProgressPercentListener(new BackupAdapter.OnProgressPercentListener() {
            @Override
            public void onProgressUpdate(String percent) {
                RestoreBackupTask.this.publishProgress(percent);
            }
        });
        mBackupAdapter.restore();
        return null;
    }

    @Override
    protected void onProgressUpdate(String... msg) {
        if (mOnRestoreBackupListener != null) {
            // Only the first value is forwarded; publishProgress above always passes exactly one.
            mOnRestoreBackupListener.onProgressUpdate(msg[0]);
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        if (mOnRestoreBackupListener != null) {
            mOnRestoreBackupListener.onPostExecute();
        }
    }

    public void setOnRestoreBackupListener(OnRestoreBackupListener listener) {
        mOnRestoreBackupListener = listener;
    }
}
