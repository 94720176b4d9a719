/*
 * Lets a signed-in user move their account to a new login e-mail after re-entering the login
 * password. Only the password field is checked before submitting; the e-mail text is sent as
 * typed. A single ChangeEmailTask at a time shows a modal spinner, posts the new e-mail, password,
 * token and user id, and then inspects errCode. On success the local preferences are rewritten so
 * the new e-mail maps to the same user id and becomes the current e-mail. Any error, including an
 * unreadable reply, is reported by toast and the screen stays open.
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

public class ChangeLoginEmailActivity extends Activity {

	private KVDbAdapter mKVDbAdapter;
	private PreferenceAdapter mPreferenceAdapter;

	private EditText tLoginPassword;
	private EditText tNewLoginEmail;
	private Button bConfirmButton;
	private Button bCancelButton;
	private Button bBackButton;

	/**
	 * Replaced after each finished run because an AsyncTask instance can be executed only once.
	 */
	private ChangeEmailTask mChangeEmailTask;
	private ProgressDialog mProgressDialog;;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_login_email);
		initViews();
		initProgressDialog();
		initListener();
	}

	private void initViews() {
		bBackButton = (Button) findViewById(R.id.back);
		bConfirmButton = (Button) findViewById(R.id.confirm);
		bCancelButton = (Button) findViewById(R.id.cancel);

		tLoginPassword = (EditText) findViewById(R.id.login_password);
		tNewLoginEmail = (EditText) findViewById(R.id.new_login_email);
		mChangeEmailTask = new ChangeEmailTask();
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
		// Not cancelable, so only onPostExecute can close the spinner.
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
				String loginPassword = tLoginPassword.getText().toString();
				String newLoginEmail = tNewLoginEmail.getText().toString();

				// Only the password is required here; an empty e-mail field still passes this
				// check.
				if (loginPassword.equals("")) {
					Util.toastShort(ChangeLoginEmailActivity.this, rString(R.string.password_required));
					return;
				}

				// PENDING reuses the task, FINISHED builds a new one, and RUNNING blocks a second
				// submit.
				AsyncTask.Status ts = mChangeEmailTask.getStatus();
				if (ts == AsyncTask.Status.FINISHED) {
					mChangeEmailTask = new ChangeEmailTask();
				} else if (ts == AsyncTask.Status.RUNNING) {
					Util.toastShort(ChangeLoginEmailActivity.this, rString(R.string.submitting));
					return;
				}

				// Set before execute because doInBackground reads these fields on the worker
				// thread.
				mChangeEmailTask.initParams(loginPassword, newLoginEmail);
				mChangeEmailTask.execute();
			}
		});

		bCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	private class ChangeEmailTask extends AsyncTask<Void, Void, JSONObject> {
		private String mLoginPassword;
		private String mNewLoginEmail;

		public void initParams(String loginPassword, String newLoginEmail) {
			this.mLoginPassword = loginPassword;
			this.mNewLoginEmail = newLoginEmail;
		}

		private String API_URL() {
			StringBuilder sb = new StringBuilder();
			sb.append(Constants.HTTP_HOST);
			sb.append("vip/user_login_email.php");
			return sb.toString();
		}

		@Override
		protected void onPreExecute() {
			try {
				// Swallowing BadTokenException lets the request proceed when the activity's window
				// can no longer show a dialog.
				mProgressDialog.show();
			} catch (WindowManager.BadTokenException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected JSONObject doInBackground(Void... arg0) {
			String token = mKVDbAdapter.getUserToken();
			int user_id = mPreferenceAdapter.getCurrentUserID();

			APIRequest req = new APIRequest(ChangeLoginEmailActivity.this, API_URL());
			req.addParam("login_email", mNewLoginEmail);
			req.addParam("login_password", mLoginPassword);
			// The submit_rename mode is sent along with the credentials to the user_login_email
			// endpoint.
			req.addParam("mode", "submit_rename");
			req.addParam("token", token);
			req.addParam("user_id", user_id);
			return req.getJSONResponse();
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			mProgressDialog.dismiss();
			try {
				// errCode 0 is success. A missing or non-numeric errCode raises JSONException,
				// which falls to the submit_failed toast below.
				if (result.getInt("errCode") == 0) {
					Util.toastShort(ChangeLoginEmailActivity.this, rString(R.string.login_email_changed));
					// The new e-mail keeps the user id, which selects the user's own database.
					mPreferenceAdapter.saveUserID(mNewLoginEmail, mPreferenceAdapter.getCurrentUserID());
					// Marking the new e-mail as current comes after the e-mail-to-id mapping has
					// been saved.
					PreferenceAdapter.getInstance(ChangeLoginEmailActivity.this).saveCurrentUserEmail(mNewLoginEmail);
					finish();
				} else {
					// optString returns an empty string when errMsg is absent, so the toast may be
					// blank.
					Util.toastShort(ChangeLoginEmailActivity.this, result.optString("errMsg"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Util.toastShort(ChangeLoginEmailActivity.this, rString(R.string.submit_failed));
			}
		}
	}
}
