package cn.privodor.happibox.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.WindowManager;

import cn.privodor.happibox.common.NetworkManager;
import cn.privodor.happibox.common.Util;
import cn.privodor.happibox.data.PreferenceAdapter;
import cn.privodor.happibox.db.KVDbAdapter;
import cn.privodor.happibox.task.SyncTask;
import cn.brivotor.recollection.R;

/**
 * Runs one SyncTask in the foreground, with a spinner that shows the task's progress. A new task
 * is made for every start, because an AsyncTask runs only once. The listener set through
 * setSyncListener gets every callback of the task.
 */
public class SyncDialog {
	/**
	 * The server's "bad user_id or token" code, which MainActivity answers with a logout. SyncTask
	 * reports it as its own ERROR_CODE_LOGIN_ERROR, so it is turned back here.
	 */
	public static final int ERR_USER_TOKEN_IS_WRONG = 106;

	protected Context mContext;
	protected ProgressDialog dialog;
	protected SyncTask mSyncTask;
	protected SyncTask.SyncListener mSyncListener;
	private boolean mShowDialog = true;

	public SyncDialog(Context context) {
		mContext = context;
	}

	private String rString(int id, Object... params) {
		return Util.getLocaleString(mContext, id, params);
	}

	public void setSyncListener(SyncTask.SyncListener l) {
		mSyncListener = l;
	}

	public void start() {
		start(true);
	}

	/**
	 * With showDialog false no spinner and no toast is shown; the caller shows the progress from
	 * its own listener, as LoadActivity does.
	 */
	public void start(boolean showDialog) {
		if (mSyncTask != null && mSyncTask.getStatus() != AsyncTask.Status.FINISHED) {
			if (showDialog) {
				Util.toastShort(mContext, rString(R.string.syncing));
			}
			return;
		}
		mShowDialog = showDialog;

		// A sync that cannot start still ends with onFail and onPostExecute, so callers waiting for
		// the end of the sync go on.
		if (NetworkManager.getInstance(mContext).isOffline()) {
			notStarted(rString(R.string.please_connect_network));
			return;
		}
		if (PreferenceAdapter.getInstance(mContext).getCurrentUserID() == 0
				|| KVDbAdapter.getInstance(mContext).getUserToken() == null) {
			notStarted(rString(R.string.please_login_before_sync));
			return;
		}

		mSyncTask = new SyncTask(mContext);
		mSyncTask.setSyncListener(new SyncTask.SyncListener() {

			@Override
			public void onPreExecute() {
				if (mShowDialog) {
					showProgressDialog();
				}
				if (mSyncListener != null)
					mSyncListener.onPreExecute();
			}

			@Override
			public void onProgressUpdate(String... values) {
				if (dialog != null && dialog.isShowing() && values.length > 0) {
					dialog.setMessage(values[0]);
				}
				if (mSyncListener != null)
					mSyncListener.onProgressUpdate(values);
			}

			@Override
			public void onSuccess() {
				showNewMessage(mSyncTask.getNewMessageCount());
				if (mSyncListener != null)
					mSyncListener.onSuccess();
			}

			@Override
			public void onFail(int errCode, String errMsg) {
				if (mShowDialog) {
					Util.toastShort(mContext, errMsg);
				}
				if (mSyncListener != null)
					mSyncListener.onFail(toCallerCode(errCode), errMsg);
			}

			@Override
			public void onPostExecute() {
				dissmissProgressDialog();
				if (mSyncListener != null)
					mSyncListener.onPostExecute();
			}
		});
		mSyncTask.execute();
	}

	private void notStarted(String msg) {
		if (mShowDialog) {
			Util.toastShort(mContext, msg);
		}
		if (mSyncListener != null) {
			mSyncListener.onFail(SyncTask.ERROR_CODE_ERROR, msg);
			mSyncListener.onPostExecute();
		}
	}

	static int toCallerCode(int errCode) {
		return (errCode == SyncTask.ERROR_CODE_LOGIN_ERROR) ? ERR_USER_TOKEN_IS_WRONG : errCode;
	}

	/**
	 * Tells the user about new messages from the server, while the screen is still there.
	 */
	static void showNewMessage(Context context, int count) {
		if (count > 0 && context instanceof Activity && !((Activity) context).isFinishing()) {
			new NewMessageDialog(context, count).show();
		}
	}

	private void showNewMessage(int count) {
		showNewMessage(mContext, count);
	}

	protected void showProgressDialog() {
		if (dialog == null) {
			dialog = new ProgressDialog(mContext);
			dialog.setCancelable(false);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}
		dialog.setMessage(rString(R.string.syncing));
		try {
			// The window may already be gone when the activity is finishing.
			dialog.show();
		} catch (WindowManager.BadTokenException e) {
			e.printStackTrace();
		}
	}

	protected void dissmissProgressDialog() {
		if (dialog != null && dialog.isShowing()) {
			try {
				dialog.dismiss();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}
}
