/*
 * Decides at launch between the introduction, the full login form, a password-only screen for the
 * remembered account, and going straight in. Entering the app starts LoadActivity for a result; on
 * RESULT_OK MainActivity is started, and this activity finishes whatever the result. Both screens
 * share tLoginPassword, but tLoginEmail and cAutoLogin are set only on the full form, and their
 * being null is what later code uses to tell which screen is showing. An online login falls back
 * to the offline check when the server can't be reached, and each kind of task is kept from
 * running twice at once.
 */
package cn.privodor.happibox.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cn.privodor.happibox.common.NetworkManager;
import cn.privodor.happibox.common.Util;
import cn.privodor.happibox.data.PreferenceAdapter;
import cn.privodor.happibox.db.KVDbAdapter;
import cn.privodor.happibox.task.OfflineLoginTask;
import cn.privodor.happibox.task.OnlineLoginTask;
import cn.privodor.happibox.widget.IntroduceView;
import cn.brivotor.recollection.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The launcher and login gate. On first use it shows the introduction pages. A remembered account
 * with auto login goes straight in; a remembered account without it is asked for its lock or
 * login password, checked on the device. Otherwise the login form logs in against the server, or
 * on the device when there is no network. Entering the app runs LoadActivity, then MainActivity.
 */
public class StartActivity extends ActivityBase {

	/**
	 * Request codes that onActivityResult uses to tell the registration result apart from the load
	 * result.
	 */
	public static final int REQUEST_CODE_REGISTER = 1;
	public static final int REQUEST_CODE_LOAD = 2;

	private PreferenceAdapter mPreferenceAdapter;
	/**
	 * Made on first use and reused for later online logins.
	 */
	private ProgressDialog mDialog;

	private EditText tLoginEmail;
	private EditText tLoginPassword;
	private CheckBox cAutoLogin;

	/**
	 * Kept so a second tap while a task is RUNNING is ignored; an AsyncTask runs only once, so
	 * each attempt makes a new one.
	 */
	private OnlineLoginTask mOnlineLoginTask;
	private OfflineLoginTask mOfflineLoginTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPreferenceAdapter = PreferenceAdapter.getInstance(getApplicationContext());

		// The flag is cleared only when startUse is tapped, so leaving from the introduction shows
		// it again on the next launch.
		if (mPreferenceAdapter.getFirstUse()) {
			showIntroduce();
		} else {
			showStart();
		}
	}

	private void showIntroduce() {
		IntroduceView introduceView = new IntroduceView(this);
		setContentView(introduceView);
		introduceView.startUse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPreferenceAdapter.setFirstUse(false);
				showStart();
			}
		});
	}

	/**
	 * The KV store belongs to the current user, so auto login is read only once an account is
	 * remembered.
	 */
	private void showStart() {
		String email = mPreferenceAdapter.getCurrentUserEmail();
		// An empty email means no account is remembered, so only the full form can log in.
		if (email.equals("")) {
			showLoginForm(null);
		} else if (KVDbAdapter.getInstance(getApplicationContext()).shouldAutoLogin()) {
			enterApp();
		} else {
			showOfflineLogin(email);
		}
	}

	private void showOfflineLogin(final String email) {
		setContentView(R.layout.offline_login);
		// Cleared so loginSucceeded leaves the stored auto-login choice alone and
		// onNeedOnlineLogin knows this is the password-only screen.
		tLoginEmail = null;
		cAutoLogin = null;
		tLoginPassword = (EditText) findViewById(R.id.login_password_input);
		TextView tAccount = (TextView) findViewById(R.id.account);
		Button bLogin = (Button) findViewById(R.id.login_button);
		Button bSwitchUser = (Button) findViewById(R.id.switch_user);
		Button bForgetPwd = (Button) findViewById(R.id.forget_pwd_button);

		tAccount.setText(rString(R.string.current_account, email));

		bLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String password = tLoginPassword.getText().toString();
				// Only emptiness is checked here; OfflineLoginTask checks the password itself.
				if (password.length() < 1) {
					Util.toastShort(StartActivity.this, rString(R.string.please_input_password));
				} else {
					offlineLogin(email, password);
				}
			}
		});

		bSwitchUser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Null leaves the email field empty, for logging in as another account.
				showLoginForm(null);
			}
		});

		bForgetPwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToForgetPasswordActivity();
			}
		});
	}

	private void showLoginForm(String email) {
		setContentView(R.layout.login);
		tLoginEmail = (EditText) findViewById(R.id.login_email_input);
		tLoginPassword = (EditText) findViewById(R.id.login_password_input);
		cAutoLogin = (CheckBox) findViewById(R.id.auto_login_button);
		Button bLogin = (Button) findViewById(R.id.login_button);
		Button bRegister = (Button) findViewById(R.id.register_button);
		Button bForgetPwd = (Button) findViewById(R.id.forget_pwd_button);

		// An email is passed when the offline check found the account unknown on this device, so
		// the user only has to retype the password.
		if (email != null) {
			tLoginEmail.setText(email);
		}

		bLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitLogin();
			}
		});

		bRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(StartActivity.this, RegisterActivity.class);
				startActivityForResult(intent, REQUEST_CODE_REGISTER);
			}
		});

		bForgetPwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToForgetPasswordActivity();
			}
		});
	}

	private void goToForgetPasswordActivity() {
		Intent intent = new Intent(this, ForgetPasswordActivity.class);
		startActivity(intent);
	}

	private void submitLogin() {
		String email = tLoginEmail.getText().toString().trim();
		String password = tLoginPassword.getText().toString();
		if (email.length() < 1) {
			Util.toastShort(this, rString(R.string.please_input_email));
			return;
		}
		String strPattern = "^[_\\.0-9a-zA-Z-]+@([0-9a-zA-Z][0-9a-zA-Z-]*\\.)+[a-zA-Z]{2,6}$";
		Pattern p = Pattern.compile(strPattern);
		Matcher m = p.matcher(email);
		if (!m.matches()) {
			Util.toastShort(this, rString(R.string.email_format_wrong));
		} else if (password.length() < 1) {
			Util.toastShort(this, rString(R.string.please_input_password));
		} else {
			// Refreshed first so the choice rests on the current network, not on an answer cached
			// up to MAX_AGE_MS earlier.
			NetworkManager.getInstance(this).refreshNetworkInfo();
			if (NetworkManager.getInstance(this).isOffline()) {
				offlineLogin(email, password);
			} else {
				onlineLogin(email, password);
			}
		}
	}

	private void onlineLogin(final String email, final String password) {
		if (mOnlineLoginTask != null
				&& mOnlineLoginTask.getStatus() == AsyncTask.Status.RUNNING) {
			return;
		}
		mOnlineLoginTask = new OnlineLoginTask(getApplicationContext(), email, password);
		mOnlineLoginTask.setOnlineLoginListener(new OnlineLoginTask.OnlineLoginListener() {

			@Override
			public void onSuccess() {
				dismissProgressDialog();
				loginSucceeded();
			}

			@Override
			public void onLoginError(int errCode, String errMsg) {
				dismissProgressDialog();
				if (errCode < 0) {
					// The server cannot be reached: an account remembered on this device can
					// still log in with the password stored for it.
					offlineLogin(email, password);
				} else if (errMsg != null && !errMsg.equals("")) {
					// A server message is shown as it is; without one the generic
					// wrong-email-or-password text is used.
					Util.toastShort(StartActivity.this, errMsg);
				} else {
					Util.toastShort(StartActivity.this,
							rString(R.string.login_email_or_password_wrong));
				}
			}

			@Override
			public void onConnectionFail() {
				dismissProgressDialog();
				// A failed connection gets the same fallback as an unreachable server, so a
				// remembered account can still get in.
				offlineLogin(email, password);
			}
		});
		// Only the online login shows the spinner; it can't be cancelled, so every listener
		// callback dismisses it first.
		showProgressDialog();
		mOnlineLoginTask.execute();
	}

	private void offlineLogin(final String email, final String password) {
		if (mOfflineLoginTask != null
				&& mOfflineLoginTask.getStatus() == AsyncTask.Status.RUNNING) {
			return;
		}
		mOfflineLoginTask = new OfflineLoginTask(getApplicationContext(), email, password);
		mOfflineLoginTask.setOfflineLoginListener(new OfflineLoginTask.OfflineLoginListener() {

			@Override
			public void onSuccess() {
				loginSucceeded();
			}

			@Override
			public void onNeedOnlineLogin() {
				// This account was never logged in on this device.
				if (NetworkManager.getInstance(StartActivity.this).isOffline()) {
					Util.toastShort(StartActivity.this, rString(R.string.please_connect_network));
				} else if (tLoginEmail == null) {
					showLoginForm(email);
				} else {
					// On the full form we only get here after the online login failed to connect,
					// so the failure is reported.
					Util.toastShort(StartActivity.this, rString(R.string.connection_failed));
				}
			}

			@Override
			public void onLoginError() {
				// Only a toast is shown; the same screen stays open for another try.
				Util.toastShort(StartActivity.this, rString(R.string.password_wrong));
			}
		});
		mOfflineLoginTask.execute();
	}

	/**
	 * Both login tasks have made the account current by now, so the auto-login choice of the form
	 * goes into this user's own store.
	 */
	private void loginSucceeded() {
		Util.toastShort(this, rString(R.string.logined));
		// On the password-only screen there is no checkbox, and the stored auto-login choice is
		// left as it was.
		if (cAutoLogin != null) {
			KVDbAdapter.getInstance(getApplicationContext()).setUserAutoLogin(
					cAutoLogin.isChecked() ? "1" : "0");
		}
		enterApp();
	}

	private void enterApp() {
		Intent intent = new Intent(this, LoadActivity.class);
		// Started for a result so this activity stays beneath LoadActivity and decides what
		// follows when it returns; the zero transitions avoid an animation between the screens.
		startActivityForResult(intent, REQUEST_CODE_LOAD);
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CODE_REGISTER:
			// Registration returns the new email under login_email; tLoginEmail is checked because
			// only the full form has these fields. The password is cleared and focused for the new
			// account.
			if (resultCode == Activity.RESULT_OK && data != null && tLoginEmail != null) {
				tLoginEmail.setText(data.getStringExtra("login_email"));
				tLoginPassword.setText("");
				tLoginPassword.requestFocus();
			}
			break;
		case REQUEST_CODE_LOAD:
			if (resultCode == Activity.RESULT_OK) {
				Intent intent = new Intent(this, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				overridePendingTransition(0, 0);
			}
			// Finishes for any load result, so backing out of loading leaves the app rather than
			// returning to the login screen.
			finish();
			break;
		}
	}

	private void showProgressDialog() {
		if (mDialog == null) {
			mDialog = new ProgressDialog(this);
			mDialog.setCancelable(false);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}
		mDialog.setMessage(rString(R.string.logining));
		// show throws BadTokenException once this activity's window is gone; it is caught so the
		// login itself still runs.
		try {
			mDialog.show();
		} catch (WindowManager.BadTokenException e) {
			e.printStackTrace();
		}
	}

	private void dismissProgressDialog() {
		// The isShowing check skips dismissing a dialog that was never shown or is already closed.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}
}
