/*
 * Builds the account-settings screen: it fills the summary texts from the local stores, then wires
 * each row to open another screen or to change a stored setting. onCreate runs the setup in a
 * fixed order: views, then listeners, then the auto-login box, the usage counts and the Baidu
 * netdisk status. Later clicks read the same KVDbAdapter, PreferenceAdapter and UserPrefDbAdapter
 * singletons. The netdisk row checks access on a background task and only starts browser
 * authorization when access is missing. Changing the lock password or the login email needs VIP
 * status; changing the login password does not.
 */
package cn.privodor.happibox.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.privodor.happibox.common.Constants;
import cn.privodor.happibox.common.NetworkManager;
import cn.privodor.happibox.common.Util;
import cn.privodor.happibox.data.PreferenceAdapter;
import cn.privodor.happibox.db.BookDbAdapter;
import cn.privodor.happibox.db.ContentDbAdapter;
import cn.privodor.happibox.db.KVDbAdapter;
import cn.privodor.happibox.db.MediaDbAdapter;
import cn.privodor.happibox.db.UserPrefDbAdapter;
import cn.privodor.happibox.widget.RequireVipDialog;
import cn.privodor.happibox.widget.SyncDialog;
import cn.brivotor.recollection.R;

public class AccountActivity extends Activity {
	private Button bBackButton;
	private Button bLogout;
	private Button bAutoLogin;
	private Button bChangeLoginPassword;
	private Button bChangeLoginEmail;
	private Button bBindNetDisk;
	private Button bUsagePercent;
	private Button bVipFunction;
	private Button bChangeLockPassword;
	CheckBox cAutoLogin;

	/**
	 * Passed to startActivityForResult when the browser is opened for Baidu authorization in
	 * bindBaiduNetDisk.
	 */
	public static final int REQUEST_CODE_BAIDU_AUTH = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_management);
		// initViews must run first, because every later step uses the fields it fills.
		initViews();
		initListeners();
		// Runs after initListeners, so if the stored value differs from the box's starting state,
		// the change listener fires and writes that same value back to KVDbAdapter.
		setCheckBox();
		setUsagePercent();
		setBaiduNetdisk();
	}

	private void initViews() {
		bBackButton = (Button) findViewById(R.id.back_button);
		bAutoLogin = (Button) findViewById(R.id.auto_login);
		bChangeLoginPassword = (Button) findViewById(R.id.change_login_password);
		bChangeLockPassword = (Button) findViewById(R.id.set_lock_password);
		bChangeLoginEmail = (Button) findViewById(R.id.rename_login_email);
		bBindNetDisk = (Button) findViewById(R.id.baidu_netdisk);
		bUsagePercent = (Button) findViewById(R.id.usage_percent);
		bLogout = (Button) findViewById(R.id.logout);
		bVipFunction = (Button) findViewById(R.id.vip_function);
		cAutoLogin = (CheckBox) findViewById(R.id.auto_login_check);

		TextView vipDesc = (TextView) findViewById(R.id.vip_function_desc);
		// When VIP, the VIP end date read from KVDbAdapter fills the placeholder in the
		// description; otherwise a fixed prompt is shown.
		boolean isVip = KVDbAdapter.getInstance(this).getIsVip();
		if (isVip) {
			vipDesc.setText(rString(R.string.is_vip_to_time, KVDbAdapter.getInstance(this).getVipEndDate()));
		} else {
			vipDesc.setText(rString(R.string.not_vip_start_vip_now));
		}
	}

	private void setCheckBox() {
		cAutoLogin.setChecked(KVDbAdapter.getInstance(getApplicationContext()).shouldAutoLogin());
	}

	private String rString(int id, Object... params) {
		// Formats the localized resource string with the given arguments through Util, using the
		// application context.
		return Util.getLocaleString(getApplicationContext(), id, params);
	}

	private void setUsagePercent() {
		// All three counts are for the user id stored in PreferenceAdapter; the book count is the
		// size of the full list that selectOwnBooks returns.
		int userID = PreferenceAdapter.getInstance(getApplicationContext())
				.getCurrentUserID();
		int bookCount = BookDbAdapter.getInstance(getApplicationContext())
				.selectOwnBooks(userID).size();
		int contentCount = ContentDbAdapter.getInstance(getApplicationContext())
				.selectOwnContentCount(userID);
		int mediaCount = MediaDbAdapter.getInstance(getApplicationContext())
				.selectOwnMediaCount(userID);

		TextView tUsagePercentDesc = (TextView) findViewById(R.id.usage_percent_desc);
		// The string takes three arguments, in the order books, contents, media.
		tUsagePercentDesc.setText(rString(R.string.usage_amount_desc, bookCount, contentCount, mediaCount));

	}

	private void setBaiduNetdisk() {
		TextView tBaiduNetDiskDesc = (TextView) findViewById(R.id.baidu_netdisk_desc);
		String accessToken = UserPrefDbAdapter.getInstance(getApplicationContext())
				.getBaiduStorageAccessToken();
		// A null token and an empty token both count as unbound.
		if (accessToken != null && !accessToken.equals("")) {
			tBaiduNetDiskDesc.setText(rString(R.string.baidu_netdisk_binded));
		} else {
			tBaiduNetDiskDesc.setText(rString(R.string.baidu_netdisk_unbind));
		}
	}

	private void initListeners() {
		bBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		bVipFunction.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(AccountActivity.this, VipActivity.class));
			}
		});

		bChangeLoginPassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goToChangeLoginPasswordActivity();
			}
		});

		bChangeLockPassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goToChangeLockPasswordActivity();
			}
		});

		bChangeLoginEmail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goToChangeLoginEmailActivity();
			}
		});

		bAutoLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the row only flips the box; saving happens in the checkbox listener
				// below.
				cAutoLogin.setChecked(!cAutoLogin.isChecked());
			}
		});

		cAutoLogin
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// The setting is stored as the string "1" or "0", not as a boolean.
						if (isChecked) {
							KVDbAdapter.getInstance(getApplicationContext())
									.setUserAutoLogin("1");
						} else {
							KVDbAdapter.getInstance(getApplicationContext())
									.setUserAutoLogin("0");
						}

					}
				});

		bUsagePercent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(AccountActivity.this, UsageActivity.class));
			}
		});

		bLogout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				logout();
			}
		});

		bBindNetDisk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// When offline, a toast is shown and no task starts.
				if (NetworkManager.getInstance(AccountActivity.this).isOffline()) {
					Util.toastShort(AccountActivity.this, rString(R.string.please_connect_network));
				} else {
					new CheckBaiduNetDiskTask().execute();
				}
			}
		});
	}

	/**
	 * Checks netdisk access off the main thread, then on the main thread either reports access or
	 * starts binding; the pre-execute and progress hooks do nothing.
	 */
	private class CheckBaiduNetDiskTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			// The result is reduced to the strings "ok" or "ng" for onPostExecute.
			return (UserPrefDbAdapter.getInstance(getApplicationContext()).isBaiduStorageAccess()) ? "ok" : "ng";
		}

		@Override
		protected void onProgressUpdate(String... progress) {}

		@Override
		protected void onPreExecute() {}

		@Override
		protected void onPostExecute(String res) {
			// Any result other than "ok" (compared without regard to case) leads to binding.
			if (res.equalsIgnoreCase("ok")) {
				Util.toastShort(AccountActivity.this, rString(R.string.baidu_netdisk_avaiable));
			} else {
				bindBaiduNetDisk();
			}
		}
	}

	private void bindBaiduNetDisk() {
		int userID = PreferenceAdapter.getInstance(this).getCurrentUserID();
		String token = KVDbAdapter.getInstance(getApplicationContext()).getUserToken();
		// The user id and the login token go in the query string; only the token goes through
		// Uri.encode.
		Uri uri = Uri.parse(Constants.HTTP_HOST
				+ "baidu/authorize.php?display=touch&user_id=" + String.valueOf(userID) + "&token=" + Uri.encode(token));

		// Launching web browser
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		try {
			startActivityForResult(intent, REQUEST_CODE_BAIDU_AUTH);
		} catch (ActivityNotFoundException ex) {
			// When no app can handle the view intent, a toast is shown and the method returns
			// before the follow-up dialog is built.
			ex.printStackTrace();
			Util.toastShort(AccountActivity.this, rString(R.string.browse_not_found));
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Shown right after the browser opens and cannot be dismissed with Back, so the user must
		// choose to sync or to skip syncing.
		builder.setMessage(rString(R.string.after_bind_baidu_netdisk))
				.setCancelable(false)
				.setPositiveButton(rString(R.string.sync), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						SyncDialog syncDialog = new SyncDialog(AccountActivity.this);
						syncDialog.start();
					}
				})
				.setNegativeButton(rString(R.string.do_no_sync), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void logout() {
		Intent data = new Intent();
		// The "logout" action and RESULT_OK go back to the activity that started this one, which
		// decides what to do with them.
		data.setAction("logout");
		setResult(RESULT_OK, data);
		finish();
	}

	private void goToChangeLoginPasswordActivity() {
		Intent intent = new Intent();
		intent.setClass(this, ChangeLoginPasswordActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	private void goToChangeLockPasswordActivity() {
		// Without VIP, a RequireVipDialog is shown in place of the screen change; the email method
		// below uses the same check.
		boolean isVip = KVDbAdapter.getInstance(this).getIsVip();
		if (!isVip) {
			RequireVipDialog requireVipDialog = new RequireVipDialog(this, rString(R.string.require_vip));
			requireVipDialog.show();
		} else {
			Intent intent = new Intent();
			intent.setClass(this, ChangeLockPasswordActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
	}

	private void goToChangeLoginEmailActivity() {
		boolean isVip = KVDbAdapter.getInstance(this).getIsVip();
		if (!isVip) {
			RequireVipDialog requireVipDialog = new RequireVipDialog(this, rString(R.string.require_vip));
			requireVipDialog.show();
		} else {
			Intent intent = new Intent();
			intent.setClass(this, ChangeLoginEmailActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
	}
}
