/*
 * Start-up screen that runs loading work and then closes itself. First it imports an old database
 * if one exists, or on first run restores a backup file; then it syncs. A proverb view may be
 * shown meanwhile and fades out after five seconds or on a tap. Two flags coordinate the end:
 * loadFinish closes the screen once the fade has been started or no proverb exists, and a fade
 * requested after loading is done closes it at once. The import and restore tasks chain into
 * startSync from their completion callbacks, and every path ends in loadFinish.
 */
package cn.privodor.happibox.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import cn.privodor.happibox.common.NetworkManager;
import cn.privodor.happibox.common.Util;
import cn.privodor.happibox.data.FileAdapter;
import cn.privodor.happibox.db.KVDbAdapter;
import cn.privodor.happibox.task.ImportOldDbTask;
import cn.privodor.happibox.task.RestoreBackupTask;
import cn.privodor.happibox.task.SyncTask;
import cn.privodor.happibox.widget.ProverbView;
import cn.privodor.happibox.widget.SyncDialog;
import cn.brivotor.recollection.R;

import java.lang.ref.WeakReference;

public class LoadActivity extends Activity {

	private Handler mHandler;
	private ProverbView mProverbView;
	private TextView tLoadingDetail;

	private KVDbAdapter mKVDbAdapter;
	private RestoreBackupTask mRestoreBackupTask;
	private ImportOldDbTask mImportOldDbTask;
	private SyncDialog mSyncDialog;

	private boolean hasLoadFinished = false;
	private boolean hasAnimationFinished = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.load_page);
		init();
		loadData();
	}

	private void init() {
		// The result is OK before any work starts, so the caller gets OK however loading ends.
		setResult(Activity.RESULT_OK);

		mHandler = new LoadActivityHandler(this);
		tLoadingDetail = (TextView) findViewById(R.id.loading_detail);
		// The adapter and the restore task get the application context; the import task and sync
		// dialog get the activity itself.
		mKVDbAdapter = KVDbAdapter.getInstance(this.getApplicationContext());
		mRestoreBackupTask = new RestoreBackupTask(this.getApplicationContext());
		mImportOldDbTask = new ImportOldDbTask(this);
		mSyncDialog = new SyncDialog(this);
		initProverbView();
	}

	private void initProverbView() {
		this.mProverbView = new ProverbView(this);
		boolean success = this.mProverbView.loadProverbFromDB();
		if (!success) {
			// Without a proverb there is nothing to wait for, so loadFinish alone can close the
			// screen.
			hasAnimationFinished = true;
			this.mProverbView = null;
		} else {
			this.addContentView(this.mProverbView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			this.mProverbView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap takes the place of the delayed fade-out below.
					mHandler.removeMessages(1);
					startAnimationIfLoadNotFinish();
				}
			});
			// Message 1, handled by LoadActivityHandler, starts the fade after 5000 ms unless a
			// tap removes it first.
			mHandler.sendEmptyMessageDelayed(1, 5000L);
		}

	}

	private void startAnimation() {
		Animation animation;
		animation = AnimationUtils.loadAnimation(this, R.anim.proverb);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				mProverbView.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationStart(Animation animation) {
				mProverbView.setVisibility(View.VISIBLE);
			}
		});
		this.mProverbView.startAnimation(animation);
	}

	/**
	 * If loading is done, closes at once and skips the fade. Otherwise the flag is set when the
	 * fade begins, not when it ends, so a later loadFinish closes the screen even mid-fade.
	 */
	public void startAnimationIfLoadNotFinish() {
		if (hasLoadFinished) {
			finish();
		} else {
			hasAnimationFinished = true;
			startAnimation();
		}
	}

	private void loadFinish() {
		hasLoadFinished = true;
		if (hasAnimationFinished) {
			finish();
		}
	}

	private void loadData() {
		boolean sync_flag = false;
		// An old database takes precedence over everything else. Otherwise a has-loaded value of
		// "0" marks the first run, and it is set to "1" whether or not a backup existed or was
		// restored.
		if (mImportOldDbTask.isExistOldDB()) {
			sync_flag = importOldDb();
		} else if (mKVDbAdapter.getHasLoaded().equals("0")) {
			if (FileAdapter.getInstance(getApplicationContext())
					.isExistBackupFile()) {
				sync_flag = restoreBackup();
			}
			mKVDbAdapter.setHasLoaded("1");
		}
		// A true flag means a started task will call startSync from its own onPostExecute, so
		// calling it here would start the sync twice.
		if (!sync_flag) {
			startSync();
		}
	}

	private void startSync() {
		// Offline, or with login sync not wanted, loading ends right away.
		if (NetworkManager.getInstance(this).isOffline()
				|| !mKVDbAdapter.shouldLoginSync()) {
			loadFinish();
		} else {
			mSyncDialog.setSyncListener(new SyncTask.SyncListener() {
				@Override
				public void onSuccess() {
					publishMessage(rString(R.string.synced));
				}

				@Override
				public void onProgressUpdate(String... msgStrings) {
					publishMessage(msgStrings[0]);
				}

				@Override
				public void onPreExecute() {
				}

				@Override
				public void onPostExecute() {
					// Only onPostExecute ends loading; onSuccess updates the text and onFail does
					// nothing.
					loadFinish();
				}

				@Override
				public void onFail(int errCode, String msg) {
				}
			});
			mSyncDialog.start(false);
		}
	}

	private String rString(int id) {
		return Util.getLocaleString(this.getApplicationContext(), id);
	}

	private boolean importOldDb() {
		mImportOldDbTask
				.setOnImportOldDbListener(new ImportOldDbTask.OnImportOldDbListener() {
					@Override
					public void onProgressUpdate(String... msgStrings) {
						publishMessage(msgStrings[0]);
					}

					@Override
					public void onPreExecute() {
						publishMessage(rString(R.string.importing_old_data));
					}

					@Override
					public void onPostExecute(boolean isSuccess) {
						if (isSuccess) {
							publishMessage(rString(R.string.imported));
						} else {
							publishMessage(rString(R.string.import_failed));
						}
						startSync();
					}
				});
		mImportOldDbTask.start(false);
		return true;
	}

	private boolean restoreBackup() {
		AsyncTask.Status state = mRestoreBackupTask.getStatus();
		// An AsyncTask can execute only once, so a finished one is replaced. A running one returns
		// false, and loadData then starts the sync itself.
		if (state == AsyncTask.Status.FINISHED) {
			mRestoreBackupTask = new RestoreBackupTask(getApplicationContext());
		} else if (state == AsyncTask.Status.RUNNING) {
			return false;
		}
		mRestoreBackupTask
				.setOnRestoreBackupListener(new RestoreBackupTask.OnRestoreBackupListener() {
					@Override
					public void onProgressUpdate(String... msgStrings) {
						publishMessage(msgStrings[0]);
					}

					@Override
					public void onPreExecute() {
						publishMessage(rString(R.string.restoring_backup));
					}

					@Override
					public void onPostExecute() {
						startSync();
					}
				});
		mRestoreBackupTask.execute();
		return true;
	}

	private void publishMessage(String text) {
		tLoadingDetail.setText(text);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed so loading cannot be left; other keys report unhandled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return false;
	}

	/**
	 * Static, so it holds no implicit reference to the activity. The weak reference lets a delayed
	 * message arriving after the activity is collected be dropped.
	 */
	static class LoadActivityHandler extends Handler {

		WeakReference<LoadActivity> mActivity;

		LoadActivityHandler(LoadActivity act) {
			mActivity = new WeakReference<LoadActivity>(act);
		}

		@Override
		public void handleMessage(Message msg) {
			final LoadActivity theActivity = mActivity.get();
			if (theActivity != null) {
				if (msg.what == 1) {
					theActivity.startAnimationIfLoadNotFinish();
				}
			}
		}
	}
}
