/*
 * Lets a signed-in user set a new lock password, which the server accepts only together with the
 * login password. The confirm button checks that both fields are filled, then starts one
 * ChangeLockPasswordTask at a time. The task's onPreExecute shows a modal spinner. Its
 * doInBackground posts both passwords with the stored token and user id. Its onPostExecute closes
 * the spinner and reads errCode. On success only a hash of the new lock password is kept locally
 * and the screen closes; on failure the server's errMsg is shown.
 */
package cn.privodor.happibox.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import cn.privodor.happibox.common.Constants;
import cn.privodor.happibox.common.Util;
import cn.privodor.happibox.data.PreferenceAdapter;
import cn.privodor.happibox.db.KVDbAdapter;
import cn.privodor.happibox.task.APIRequest;
import cn.brivotor.recollection.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeLockPasswordActivity extends Activity {
	private KVDbAdapter mKVDbAdapter;
	private PreferenceAdapter mPreferenceAdapter;

	private EditText tLoginPassword;
	private EditText tLockPassword;
	private Button bConfirmButton;
	private Button bCancelButton;
	private Button bBackButton;

	/**
	 * An AsyncTask instance can be executed only once, so this field is replaced after each
	 * finished run and reused only while still PENDING.
	 */
	private ChangeLockPasswordTask mChangeLockPasswordTask;
	private ProgressDialog mProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_lock_password);
		initViews();
		initProgressDialog();
		initListener();
	}

	private void initViews() {
		bBackButton = (Button) findViewById(R.id.back);
		bConfirmButton = (Button) findViewById(R.id.confirm);
		bCancelButton = (Button) findViewById(R.id.cancel);

		tLoginPassword = (EditText) findViewById(R.id.login_passowrd);
		tLockPassword = (EditText) findViewById(R.id.lock_password);
		// Created up front so that the first confirm click finds a PENDING task and can run it
		// directly.
		mChangeLockPasswordTask = new ChangeLockPasswordTask();
		mKVDbAdapter = KVDbAdapter.getInstance(this);
		mPreferenceAdapter = PreferenceAdapter.getInstance(this);
	}

	private String rString(int res_id) {
		return Util.getLocaleString(getApplicationContext(), res_id);
	}

	private void initProgressDialog() {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setTitle(rString(R.string.info));
		mProgressDialog.setMessage(rString(R.string.submitting));
		mProgressDialog.setIndeterminate(false);
		// Not cancelable, so the spinner stays up until onPostExecute dismisses it; the user
		// cannot close it with the back key while the request is in flight.
		mProgressDialog.setCancelable(false);
	}

	private void initListener() {
		bBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		bConfirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String login_password = tLoginPassword.getText().toString();
				String lock_password = tLockPassword.getText().toString();

				if (login_password.equals("") || lock_password.equals("")) {
					Util.toastShort(ChangeLockPasswordActivity.this, rString(R.string.password_required));
					return;
				}

				// PENDING reuses the current task, FINISHED swaps in a fresh one, and RUNNING
				// rejects the click, so at most one request is outstanding.
				AsyncTask.Status ts = mChangeLockPasswordTask.getStatus();
				if (ts == AsyncTask.Status.FINISHED) {
					mChangeLockPasswordTask = new ChangeLockPasswordTask();
				} else if (ts == AsyncTask.Status.RUNNING) {
					Util.toastShort(ChangeLockPasswordActivity.this, rString(R.string.submitting));
					return;
				}

				// Parameters must be set before execute, because doInBackground reads these fields
				// later on the worker thread.
				mChangeLockPasswordTask.initParams(login_password, lock_password);
				mChangeLockPasswordTask.execute();
			}
		});

		bCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	private class ChangeLockPasswordTask extends AsyncTask<Void, Void, JSONObject> {
		private String mLoginPassword;
		private String mLockPassword;

		public void initParams(String login_password, String lock_password) {
			this.mLoginPassword = login_password;
			this.mLockPassword = lock_password;
		}

		private String API_URL() {
			StringBuilder sb = new StringBuilder();
			sb.append(Constants.HTTP_HOST);
			sb.append("vip/user_lock_password.php");
			return sb.toString();
		}

		@Override
		protected void onPreExecute() {
			try {
				// show() throws BadTokenException if the activity's window is no longer valid;
				// catching it lets the request still run without the spinner.
				mProgressDialog.show();
			} catch (WindowManager.BadTokenException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected JSONObject doInBackground(Void... arg0) {
			// Runs on a worker thread, and the token and user id are read at send time rather than
			// when the screen opened.
			String token = mKVDbAdapter.getUserToken();
			int user_id = mPreferenceAdapter.getCurrentUserID();

			APIRequest req = new APIRequest(ChangeLockPasswordActivity.this, API_URL());
			req.addParam("login_password", mLoginPassword);
			req.addParam("lock_password", mLockPassword);
			req.addParam("mode", "submit_reset");
			req.addParam("token", token);
			req.addParam("user_id", user_id);
			return req.getJSONResponse();
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			mProgressDialog.dismiss();
			try {
				// errCode 0 means success. If errCode is missing or not numeric, a JSONException
				// is only printed, and the screen stays open with no message.
				if (result.getInt("errCode") == 0) {
					// The key-value store keeps Util.md5 of the lock password under
					// lock_password_md5, not the password itself.
					mKVDbAdapter.setValue("lock_password_md5", Util.md5(mLockPassword));
					Util.toastShort(ChangeLockPasswordActivity.this, rString(R.string.password_changed));
					finish();
				} else {
					Util.toastShort(ChangeLockPasswordActivity.this, result.optString("errMsg"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
