/*
 * Lets a signed-in user change the login password by sending the old and new passwords to the
 * server. The confirm button requires all three fields and a new password that matches its
 * confirmation. It then starts one ChangePasswordTask at a time, which shows a modal spinner and
 * posts the passwords with the stored token and user id. On success the server returns a new
 * token, which replaces the stored one, and a hash of the new password is saved before the screen
 * closes. Errors, including unreadable replies, are shown by toast.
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

import cn.privodor.happibox.common.Util;
import cn.privodor.happibox.data.PreferenceAdapter;
import cn.privodor.happibox.db.KVDbAdapter;
import cn.privodor.happibox.task.APIRequest;
import cn.brivotor.recollection.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeLoginPasswordActivity extends Activity {
	private KVDbAdapter mKVDbAdapter;
	private PreferenceAdapter mPreferenceAdapter;

	private EditText tOldPassword;
	private EditText tNewPassword;
	private EditText tConfirmPassword;
	private Button bConfirmButton;
	private Button bCancelButton;
	private Button bBackButton;

	/**
	 * Replaced once FINISHED because an AsyncTask instance runs only once; reused while PENDING.
	 */
	private ChangePasswordTask mChangePasswordTask;
	private ProgressDialog mProgressDialog;;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_login_password);
		initViews();
		initProgressDialog();
		initListener();
	}

	private void initViews() {
		bBackButton = (Button) findViewById(R.id.back);
		bConfirmButton = (Button) findViewById(R.id.confirm);
		bCancelButton = (Button) findViewById(R.id.cancel);

		tOldPassword = (EditText) findViewById(R.id.old_password);
		tNewPassword = (EditText) findViewById(R.id.new_password);
		tConfirmPassword = (EditText) findViewById(R.id.confirm_password);
		mChangePasswordTask = new ChangePasswordTask();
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
		// Not cancelable, so the spinner stays until onPostExecute dismisses it.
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
				String oldPassword = tOldPassword.getText().toString();
				String newPassword = tNewPassword.getText().toString();
				String confirmPassword = tConfirmPassword.getText().toString();

				// Checks emptiness first, so a blank confirmation reports password_required rather
				// than a mismatch.
				if (oldPassword.equals("") || newPassword.equals("") || confirmPassword.equals("")) {
					Util.toastShort(ChangeLoginPasswordActivity.this, rString(R.string.password_required));
					return;
				}

				// A comparison is exact and case-sensitive: "Abc1" against "abc1" is rejected and
				// nothing is sent.
				if (!newPassword.equals(confirmPassword)) {
					Util.toastShort(ChangeLoginPasswordActivity.this, rString(R.string.passowrd_not_same));
					return;
				}

				// A RUNNING task makes the click show the submitting toast and return, so a second
				// submit cannot overlap the first.
				AsyncTask.Status ts = mChangePasswordTask.getStatus();
				if (ts == AsyncTask.Status.FINISHED) {
					mChangePasswordTask = new ChangePasswordTask();
				} else if (ts == AsyncTask.Status.RUNNING) {
					Util.toastShort(ChangeLoginPasswordActivity.this, rString(R.string.submitting));
					return;
				}
				// Parameters are stored before execute because doInBackground reads them on the
				// worker thread.
				mChangePasswordTask.initParams(oldPassword, newPassword);
				mChangePasswordTask.execute();
			}
		});

		bCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	private class ChangePasswordTask extends AsyncTask<Void, Void, JSONObject> {
		private String mOldPassword;
		private String mNewPassword;

		public void initParams(String oldPassword, String newPassword) {
			this.mOldPassword = oldPassword;
			this.mNewPassword = newPassword;
		}

		@Override
		protected void onPreExecute() {
			try {
				// BadTokenException from show() is caught so the request still runs if the window
				// is gone.
				mProgressDialog.show();
			} catch (WindowManager.BadTokenException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected JSONObject doInBackground(Void... arg0) {
			String token = mKVDbAdapter.getUserToken();
			int user_id = mPreferenceAdapter.getCurrentUserID();
			// Unlike the other change screens, this task passes the string change_login_password
			// to APIRequest rather than a URL built from Constants.HTTP_HOST.
			APIRequest req = new APIRequest(ChangeLoginPasswordActivity.this, "change_login_password");
			req.addParam("old_password", mOldPassword);
			req.addParam("new_password", mNewPassword);
			req.addParam("token", token);
			req.addParam("user_id", user_id);
			return req.getJSONResponse();
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			mProgressDialog.dismiss();
			try {
				// errCode 0 means success; a missing errCode throws JSONException and goes to the
				// submit_failed toast.
				if (result.getInt("errCode") == 0) {
					// Both lookups happen before anything is written, so if result or its token
					// field is missing, neither the stored token nor the password hash changes.
					JSONObject targetObj = result.getJSONObject("result");
					// The reply's token replaces the stored one, and later requests read it from
					// mKVDbAdapter.
					mKVDbAdapter.setUserToken(targetObj.getString("token"));
					// Only Util.md5 of the new password is stored, through setUserPasswordMd5.
					mKVDbAdapter.setUserPasswordMd5(Util.md5(mNewPassword));

					Util.toastShort(ChangeLoginPasswordActivity.this, rString(R.string.password_changed));
					finish();
				} else {
					Util.toastShort(ChangeLoginPasswordActivity.this, result.optString("errMsg"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Util.toastShort(ChangeLoginPasswordActivity.this, rString(R.string.submit_failed));
			}
		}
	}
}
