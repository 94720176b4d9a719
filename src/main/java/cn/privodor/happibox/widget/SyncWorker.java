/*
 * Starts a SyncTask in the background and passes each of its callbacks to the listener from
 * setSyncListener, also showing the new-message dialog on success through SyncDialog's shared
 * helper. Error codes go through SyncDialog.toCallerCode, so a login error reaches the listener as
 * 106. Unlike SyncDialog, a start refused for being offline or logged out sends no callback, so a
 * listener must not wait for onPostExecute after such a start.
 */
package cn.privodor.happibox.widget;

import android.content.Context;
import android.os.AsyncTask;

import cn.privodor.happibox.common.NetworkManager;
import cn.privodor.happibox.common.Util;
import cn.privodor.happibox.data.PreferenceAdapter;
import cn.privodor.happibox.db.KVDbAdapter;
import cn.privodor.happibox.task.SyncTask;

/**
 * The silent background sync of the main screen: no spinner and no toast. It does nothing while
 * a sync of its own runs, while offline, or with no user logged in.
 */
public class SyncWorker {
	private Context mContext;
	private SyncTask mSyncTask;
	private SyncTask.SyncListener mSyncListener;

	public SyncWorker(Context ctx) {
		mContext = ctx;
	}

	public void setSyncListener(SyncTask.SyncListener l) {
		mSyncListener = l;
	}

	public boolean isWorking() {
		// Before the first start mSyncTask is null, so this is false; afterwards it stays true
		// until the latest task reaches FINISHED.
		return mSyncTask != null && mSyncTask.getStatus() != AsyncTask.Status.FINISHED;
	}

	public void start() {
		if (isWorking()) {
			return;
		}
		if (NetworkManager.getInstance(mContext).isOffline()) {
			Util.logD("SyncWorker: offline, no sync");
			return;
		}
		if (PreferenceAdapter.getInstance(mContext).getCurrentUserID() == 0
				|| KVDbAdapter.getInstance(mContext).getUserToken() == null) {
			Util.logD("SyncWorker: no user, no sync");
			return;
		}

		// A fresh task is made on each start, since an AsyncTask can execute only once.
		final SyncTask task = new SyncTask(mContext);
		task.setSyncListener(new SyncTask.SyncListener() {

			@Override
			public void onPreExecute() {
				if (mSyncListener != null)
					mSyncListener.onPreExecute();
			}

			@Override
			public void onProgressUpdate(String... values) {
				if (mSyncListener != null)
					mSyncListener.onProgressUpdate(values);
			}

			@Override
			public void onSuccess() {
				SyncDialog.showNewMessage(mContext, task.getNewMessageCount());
				if (mSyncListener != null)
					mSyncListener.onSuccess();
			}

			@Override
			public void onFail(int errCode, String errMsg) {
				Util.logE("SyncWorker: sync failed " + errCode + " " + errMsg);
				if (mSyncListener != null)
					mSyncListener.onFail(SyncDialog.toCallerCode(errCode), errMsg);
			}

			@Override
			public void onPostExecute() {
				if (mSyncListener != null)
					mSyncListener.onPostExecute();
			}
		});
		mSyncTask = task;
		task.execute();
	}
}
