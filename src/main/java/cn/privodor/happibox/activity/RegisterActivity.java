/*
 * Collects an email address and a password typed twice, checks them locally, asks the user to
 * confirm the address, and then sends a "register_user" request on a background task.
 * submitRegister checks the network and the fields, showEmailConfirmDialog waits for confirmation,
 * and startRegisterTask runs RegisterTask. RegisterTask blocks the submit button and shows a
 * spinner while the request runs. On success, closing the message dialog returns the email to the
 * caller with RESULT_OK.
 */
package cn.privodor.happibox.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import cn.privodor.happibox.common.NetworkManager;
import cn.privodor.happibox.common.Util;
import cn.privodor.happibox.task.APIRequest;
import cn.privodor.happibox.widget.EmailConfirmDialog;
import cn.privodor.happibox.widget.MsgDialog;
import cn.brivotor.recollection.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class RegisterActivity extends Activity {

	private EditText tLoginEmail;
	private EditText tLoginPassword;
	private EditText tConfirmPassowrd;

	private Button bSubmit;
	private Button bCancel;

	/**
	 * An AsyncTask runs only once, so startRegisterTask replaces this instance after it has
	 * finished.
	 */
	private RegisterTask mRegisterTask;

	private MsgDialog mDialog;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		init(savedInstanceState);
		setListener();
	}

	private void init(Bundle savedInstanceState) {
		tLoginEmail = (EditText) findViewById(R.id.register_email_input);
		tLoginPassword = (EditText) findViewById(R.id.register_password_input);
		tConfirmPassowrd = (EditText) findViewById(R.id.register_password_confirm);
		bSubmit = (Button) findViewById(R.id.register_submit_button);
		bCancel = (Button) findViewById(R.id.register_cancel_button);
		mRegisterTask = new RegisterTask();
	}

	private void setListener(){
		bSubmit.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				submitRegister();
			}
		});

		bCancel.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * One MsgDialog is reused, and its dismiss listener is replaced on every call, so only the
	 * last message decides what happens when it closes. Only a success message finishes the
	 * activity and passes "login_email" back.
	 */
	private void showMsg(String msg, final boolean success_flag) {
		if (mDialog == null) {
			mDialog = new MsgDialog(this, R.style.dialog);
		}
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
			public void onDismiss(DialogInterface dialog) {
				if (success_flag) {
					Intent data = new Intent();
					data.putExtra("login_email", tLoginEmail.getText().toString());
					setResult(Activity.RESULT_OK, data);
					RegisterActivity.this.finish();
				}
			}
		});
		if (success_flag) {
			mDialog.showSuccess(msg);
		} else {
			mDialog.showFail(msg);
		}
	}

	private void showSuccess(String msg) {
		showMsg(msg, true);
	}

	private void showFail(String msg) {
		showMsg(msg, false);
	}

	/**
	 * Holds the email and password set by setExcuteParams until doInBackground sends them. The UI
	 * callbacks run on the main thread and touch bSubmit and the dialogs.
	 */
	private class RegisterTask extends AsyncTask<Void, String, JSONObject> {
		private String mLoginEmail;
		private String mLoginPassword;
		private ProgressDialog dialog;

		@Override
		protected JSONObject doInBackground(Void... params) {
			APIRequest request = new APIRequest(RegisterActivity.this, "register_user");
			request.addParam("login_email", mLoginEmail);
			request.addParam("login_password", mLoginPassword);
			request.addParam("verifycode", "YOUR_VERIFY_CODE");
			request.addParam("no_default_book", "1");

			return request.getJSONResponse();
		}

		/**
		 * Must be called before execute, because doInBackground reads these fields.
		 */
		public void setExcuteParams(String loginEmail, String loginPassword) {
			mLoginEmail = loginEmail;
			mLoginPassword = loginPassword;
		}

		/**
		 * Making the button unclickable blocks a second submission while the request runs. A
		 * BadTokenException from show(), raised when the window is no longer valid, is only
		 * printed.
		 */
		protected void onPreExecute() {
			bSubmit.setClickable(false);
			dialog = new ProgressDialog(RegisterActivity.this);
			dialog.setCancelable(false);
			dialog.setMessage(rString(R.string.submitting));
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			try {
				dialog.show();
			} catch(WindowManager.BadTokenException e) {
				e.printStackTrace();
			}
		}

		protected void onProgressUpdate(String... progress) {}

		/**
		 * errCode below 0 shows a generic failure, above 0 shows the server's errMsg, and 0 shows
		 * result.message as success. optInt returns 0 when errCode is absent, so a reply without
		 * it takes the success branch.
		 */
		protected void onPostExecute(JSONObject result) {
			dialog.dismiss();
			if(result.optInt("errCode")<0){
				showFail(rString(R.string.submit_failed));
			}else if(result.optInt("errCode")>0){
				showFail(result.optString("errMsg"));
			}else{
				showSuccess(result.optJSONObject("result").optString("message"));
			}
			bSubmit.setClickable(true);
		}
	}

	private void submitRegister() {
		// Refreshes the network state before reading isOffline, so the check reflects the current
		// connection.
		NetworkManager.getInstance(this).refreshNetworkInfo();
		if(NetworkManager.getInstance(this).isOffline()){
			showFail(rString(R.string.no_network));
		}else {
			final String email ,password ,confirm;
			email = tLoginEmail.getText().toString();
			password = tLoginPassword.getText().toString();
			confirm =  tConfirmPassowrd.getText().toString();
			if (email.length() < 1) {
				showFail(rString(R.string.please_input_email));
			} else {
				String strPattern = "^[_\\.0-9a-zA-Z-]+@([0-9a-zA-Z][0-9a-zA-Z-]*\\.)+[a-zA-Z]{2,6}$";
				Pattern p = Pattern.compile(strPattern);
				Matcher m = p.matcher(email);
				if (!m.matches()) {
					showFail(rString(R.string.email_format_wrong));
				} else if (password.length() < 1) {
					showFail(rString(R.string.please_input_login_password));
				} else if (confirm.length() < 1) {
					showFail(rString(R.string.please_inpunt_password_again));
				} else if (!confirm.equals(password)) {
					showFail(rString(R.string.passowrd_not_same));
				} else {
					showEmailConfirmDialog(email, password);
				}
			}
		}
	}



	private void showEmailConfirmDialog(final String email, final String password) {
		EmailConfirmDialog emailConfirmDialog = new EmailConfirmDialog(this);
		emailConfirmDialog.setEmail(email);
		emailConfirmDialog.setOnClickConfirmListener(new EmailConfirmDialog.OnClickConfirmListener() {
			@Override
			public void onClickConfirm() {
				startRegisterTask(email, password);
			}
		});
		emailConfirmDialog.show();
	}

	private String rString(int id) {
		return Util.getLocaleString(getApplicationContext(), id);
	}

	private void startRegisterTask(String email, String password) {
		// A FINISHED task is replaced with a new one, a RUNNING task only gets a toast and a
		// return, and a PENDING task is used as it is.
		AsyncTask.Status status = mRegisterTask.getStatus();
		if (status == AsyncTask.Status.FINISHED) {
			mRegisterTask = new RegisterTask();
		} else if (mRegisterTask.getStatus() == AsyncTask.Status.RUNNING) {
			Util.toastShort(RegisterActivity.this, rString(R.string.submitting));
			return;
		}
		mRegisterTask.setExcuteParams(email, password);
		mRegisterTask.execute();
	}
}
