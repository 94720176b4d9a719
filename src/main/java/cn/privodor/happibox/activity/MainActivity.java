/*
 * Hosts the main screen, which shows one of two views of the same entries, a daily list or a
 * calendar, with buttons for the menu, new entries and book selection. On creation it builds the
 * views and listeners, applies remote config from MobclickAgent, and posts a sync message to
 * MainHandler, whose SyncWorker syncs in the background and then refreshes both pages. A shake
 * while online, or startSync, runs the visible SyncDialog instead. onActivityResult handles
 * results from the editor, config and background-image flows and uses hasRefresh so the following
 * onResume does not refresh the lists a second time.
 */
package cn.privodor.happibox.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.privodor.happibox.common.Constants;
import cn.privodor.happibox.common.NetworkManager;
import cn.privodor.happibox.common.Util;
import cn.privodor.happibox.data.FileAdapter;
import cn.privodor.happibox.data.PreferenceAdapter;
import cn.privodor.happibox.db.KVDbAdapter;
import cn.privodor.happibox.db.UserPrefDbAdapter;
import cn.privodor.happibox.model.Book;
import cn.privodor.happibox.model.Content;
import cn.privodor.happibox.task.SyncTask;
import cn.privodor.happibox.widget.CalendarPage;
import cn.privodor.happibox.widget.DailyPage;
import cn.privodor.happibox.widget.HelpDialog;
import cn.privodor.happibox.widget.InputDialog;
import cn.privodor.happibox.widget.MenuDialog;
import cn.privodor.happibox.widget.NoticeMessageDialog;
import cn.privodor.happibox.widget.SelectBookDialog;
import cn.privodor.happibox.widget.SyncDialog;
import cn.privodor.happibox.widget.SyncWorker;
import cn.brivotor.recollection.R;

import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.List;

public class MainActivity extends Activity {

	public DailyPage mDailyPage;
	public CalendarPage mCalendarPage;
	private MainHandler mHandler;
	private SyncDialog mSyncDialog;
	private InputManager mInputManager;

	/**
	 * Set when the lists were just filled (after init, or after an edit result), so the next
	 * onResume skips listRefresh once and then clears the flag.
	 */
	private boolean hasRefresh = false;

	private RelativeLayout mainContain;

	private TextView bookButton;
	private Button menuButton, inputButton;

	public static final int REQUEST_CODE_IMPORT_BG_IMG = 101;
	public static final int REQUEST_CODE_CROP_BG_IMG = 102;

	/**
	 * Error type passed to SyncListener.onFail when the stored token is rejected; both sync
	 * listeners respond by logging out.
	 */
	public static final int ERR_USER_TOKEN_IS_WRONG = 106;

	public static final int DIALOG_IMPORT_MENU = 1501;
	public static final int DIALOG_INSERT_CONTENT_MENU = 1502;
	public static final int DIALOG_LONG_CLICK_MENU = 1503;

	private SensorManager sensorManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept for the accelerometer listener, which onResume registers and onStop unregisters.
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

		init();
		setListener();
		setUmengConfig();
		// The first background sync is queued here and not run inline, so it only starts after
		// onCreate returns and the handler processes the message.
		mHandler.sendEmptyMessage(MainHandler.MSG_SYNC);

		Util.cancelAllNotification(this);
		AlarmReceiver.setNextAlarm(this);
	}

	private void init() {
		setContentView(R.layout.main);
		// The handler must exist before setListener and the sensor listener post to it.
		mHandler = new MainHandler(this);

		mainContain = (RelativeLayout) findViewById(R.id.main_contain);
		bookButton = (TextView) findViewById(R.id.theme_button);

		menuButton = (Button) findViewById(R.id.menu_button);
		inputButton = (Button) findViewById(R.id.input_button);

		mDailyPage = (DailyPage) findViewById(R.id.daily_page);
		mCalendarPage = (CalendarPage) findViewById(R.id.calendar_page);
		mSyncDialog = new SyncDialog(this);
		mInputManager = new InputManager(this);

		hasRefresh = true;

		setShowPage();
		reloadTheme();
	}

	/**
	 * Reads the stored page name: only "calendar" selects the calendar, and any other value falls
	 * back to the list.
	 */
	private void setShowPage() {
		String default_show_page = UserPrefDbAdapter.getInstance(
				getApplicationContext()).getDefaultShowPage();
		if (default_show_page.equals("calendar")) {
			showCalendarPage();
		} else {
			showListPage();
		}
	}

	/**
	 * A positive resource id from KVDbAdapter is used directly. -1 means the user's own image at
	 * the FileAdapter path, loaded as a bitmap. Any other value (for example 0) leaves the current
	 * background as it is.
	 */
	public void reloadTheme() {
		int resid = KVDbAdapter.getInstance(this).loadTheme(this);
		if (resid > 0) {
			mainContain.setBackgroundResource(resid);
		} else if (resid == -1) {
			String bgFilePath = FileAdapter.getInstance(
					getApplicationContext()).getBgImagePath();
			mainContain.setBackgroundDrawable(new BitmapDrawable(bgFilePath));
		}
	}

	/**
	 * Runs after a crop succeeds. The theme switches to "bg_my" only if the cropped file was
	 * actually written, and reloadTheme then takes its -1 path to show that file.
	 */
	private void saveUserBgImage() {
		File file = new File(FileAdapter.getInstance(getApplicationContext())
				.getBgImagePath());
		if (file.exists()) {
			KVDbAdapter.getInstance(getApplicationContext()).setThemeBg(
					"bg_my");
			reloadTheme();
		}

	}

	/**
	 * First step of the custom background flow: the picked image returns as
	 * REQUEST_CODE_IMPORT_BG_IMG and goes on to cropThemeImage. If no picker app exists, nothing
	 * happens.
	 */
	public void importThemeImage() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		try {
			startActivityForResult(intent, REQUEST_CODE_IMPORT_BG_IMG);
		} catch (ActivityNotFoundException e) {
		}
	}

	private void cropThemeImage(Uri uri) {

		String bgFilePath = FileAdapter.getInstance(getApplicationContext())
				.getBgImagePath();
		try {

			// 调用系统的裁剪功能
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(uri, "image/*");
			intent.putExtra("crop", "true");
			// Aspect ratio and output size both equal the container's measured size, so a 1080 x
			// 1920 container gives a 1080 x 1920 crop that fills the background without scaling.
			intent.putExtra("aspectX", mainContain.getMeasuredWidth());
			intent.putExtra("aspectY", mainContain.getMeasuredHeight());
			intent.putExtra("outputX", mainContain.getMeasuredWidth());
			intent.putExtra("outputY", mainContain.getMeasuredHeight());
			intent.putExtra("scale", true);
			// With return-data false the cropper writes to EXTRA_OUTPUT, the same path that
			// saveUserBgImage and reloadTheme read later.
			intent.putExtra("return-data", false);
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(new File(bgFilePath)));
			startActivityForResult(intent, REQUEST_CODE_CROP_BG_IMG);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			Util.toastShort(this, rString(R.string.crop_tool_not_found));
		}
	}

	private void setListener() {
		mCalendarPage
				.setOnCalendarLongPress(new CalendarPage.OnCalendarLongPress() {

					@Override
					public void onCellLongPress(final Calendar createTime) {
						mInputManager
								.addNewContent(InputManager.InputType.INPUT_TYPE_EDIT_TEXT,
										createTime);
					}
				});

		menuButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MenuDialog menuDialog = new MenuDialog(MainActivity.this,
						R.style.dialog, MainActivity.this);
				menuDialog.show();
			}
		});

		inputButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A new text entry from the button is dated on the calendar's selected day when
				// the calendar is shown; with the list shown, null is passed.
				mInputManager
						.addNewContent(
								InputManager.InputType.INPUT_TYPE_EDIT_TEXT,
								(mCalendarPage.getVisibility() == View.VISIBLE) ? mCalendarPage
										.getSelectedDate() : null);
			}
		});
		// A long press offers every kind of new entry: photo, voice, video, place, import.
		inputButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				new InputDialog(MainActivity.this, R.style.dialog, mInputManager).show();
				return true;
			}
		});

		bookButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// While the help flag is "0", the help dialog appears first, and the book dialog
				// opens only if that dialog reports "1".
				if ("0".equals(KVDbAdapter.getInstance(MainActivity.this)
						.getHelpSelectBook())) {
					HelpDialog helpDialog = new HelpDialog(MainActivity.this,
							R.layout.help_select_book, "help_select_book");
					helpDialog
							.setOnHelpDialogResultListener(new HelpDialog.OnHelpDialogResultListener() {

								@Override
								public void onHelpDialogResult(String result) {
									if (result != null && result.equals("1")) {
										showSelectBookDialog();
									}
								}
							});
					helpDialog.show();
				} else {
					showSelectBookDialog();
				}
			}
		});

		mSyncDialog.setSyncListener(new SyncTask.SyncListener() {

			@Override
			public void onSuccess() {
				Util.toastShort(MainActivity.this, rString(R.string.synced));
			}

			@Override
			public void onProgressUpdate(String... msg) {
			}

			@Override
			public void onPreExecute() {
			}

			// Both pages refresh after any run of the dialog sync, whether or not it succeeded.
			@Override
			public void onPostExecute() {
				mDailyPage.listRefresh();
				mCalendarPage.listRefresh();
			}

			@Override
			public void onFail(int type_id, String errorMsg) {
				if (type_id == ERR_USER_TOKEN_IS_WRONG) {
					logout();
				}
			}
		});
	}

	/**
	 * Reads online config from MobclickAgent: "auto_update" equal to "true" triggers an update
	 * check; a notice that is non-empty and not "no" is shown in a dialog; an "http_host" that
	 * starts with "http" replaces Constants.HTTP_HOST, which later request URLs such as
	 * MessageActivity's are built from.
	 */
	private void setUmengConfig() {
		MobclickAgent.onError(this);
		MobclickAgent.updateOnlineConfig(this);
		String autoupdate = MobclickAgent.getConfigParams(this, "auto_update");
		if (autoupdate != null && autoupdate.equals("true")) {
			UmengUpdateAgent.update(this);
		}

		String notice_message = MobclickAgent.getConfigParams(this,
				"notice_message");
		if (notice_message != null && !notice_message.equals("")
				&& !notice_message.equals("no")) {
			NoticeMessageDialog noticeMessageDialog = new NoticeMessageDialog(
					this, notice_message);
			noticeMessageDialog.show();
		}

		String http_host = MobclickAgent
				.getConfigParams(this, "http_host");
		if (http_host != null && http_host.startsWith("http")) {
			Constants.HTTP_HOST = http_host;
		}
	}

	/**
	 * Clearing the saved email before going to StartActivity means the user is treated as signed
	 * out; finish removes this screen from the back stack.
	 */
	public void logout() {
		PreferenceAdapter.getInstance(getApplicationContext()).saveCurrentUserEmail("");

		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.setClass(this, StartActivity.class);
		startActivity(intent);
		overridePendingTransition(0, 0);

		finish();
	}

	/**
	 * The two pages are kept mutually exclusive by showListPage and showCalendarPage, so an
	 * invisible list means the calendar is the one showing.
	 */
	public void gotoToday() {
		if (mDailyPage.getVisibility() == View.INVISIBLE)
			mCalendarPage.gotoToday();
		else
			mDailyPage.gotoToday();
	}

	/**
	 * The picker starts on today; the chosen date is handled by dateSetListener.
	 */
	public void gotoOneDay() {
		Calendar now = Calendar.getInstance();
		DatePickerDialog datePickerDialog;
		datePickerDialog = new DatePickerDialog(MainActivity.this,
				dateSetListener, now.get(Calendar.YEAR),
				now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));

		datePickerDialog.show();
	}

	public void goToSearchActivity() {
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.setClass(this, SearchActivity.class);
		startActivity(intent);
		overridePendingTransition(0, 0);
	}

	/**
	 * Acts only on a real switch and then saves the choice as "timeline", so setShowPage restores
	 * the same page on the next launch.
	 */
	public void showListPage() {
		if (!(mDailyPage.getVisibility() == View.VISIBLE)) {
			mDailyPage.setVisibility(View.VISIBLE);
			mCalendarPage.setVisibility(View.INVISIBLE);
			UserPrefDbAdapter.getInstance(MainActivity.this).setDefaultShowPage(
					"timeline");
		}
	}

	public void showCalendarPage() {
		if (!(mCalendarPage.getVisibility() == View.VISIBLE)) {
			mDailyPage.setVisibility(View.INVISIBLE);
			mCalendarPage.setVisibility(View.VISIBLE);
			UserPrefDbAdapter.getInstance(MainActivity.this).setDefaultShowPage(
					"calendar");
		}
	}

	private void showSelectBookDialog() {
		SelectBookDialog selectBookDialog = new SelectBookDialog(
				MainActivity.this);
		selectBookDialog.show();
		selectBookDialog
				.setOnSelectedBookChangedListener(new SelectBookDialog.OnSelectedBookChangedListener() {

					@Override
					public void onStop() {
					}

					@Override
					public void onStart() {
					}

					@Override
					public void onSingleSelectedBookChanged(Book Book) {
						mCalendarPage.listRefresh();
						mDailyPage.listRefresh();
					}

					@Override
					public void onSelectedBookChanged(List<String> listofBooks) {
						mCalendarPage.listRefresh();
						mDailyPage.listRefresh();
					}
				});
	}

	/**
	 * Sync requested by the user or by a shake. If the background SyncWorker is still running,
	 * only a toast is shown, so two syncs don't run at once through these paths.
	 */
	public void startSync() {
		if (mHandler.isSyncing()) {
			Util.toastShort(this, rString(R.string.syncing));
		} else {
			mSyncDialog.start();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// hasRefresh true means the lists are already current, so this one refresh is skipped and
		// the flag is reset for later resumes.
		if (!hasRefresh)
			listRefresh();
		else
			hasRefresh = false;

		if (sensorManager != null) {
			sensorManager.registerListener(sensorEventListener,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (sensorManager != null) {
			// The listener stays registered from onPause until onStop, so shakes are still
			// detected while the screen is partly covered.
			sensorManager.unregisterListener(sensorEventListener);
		}
	}

	public void listRefresh() {
		mDailyPage.listRefresh();
		mCalendarPage.listRefresh();
	}

	// Shaking the device while online triggers a sync
	private SensorEventListener sensorEventListener = new SensorEventListener() {

		@Override
		public void onSensorChanged(SensorEvent arg0) {
			float[] values = arg0.values;
			float x = values[0];
			float y = values[1];
			float z = values[2];
			// Each axis is checked on its own against this threshold. A reading of x = -20 counts
			// as a shake because |-20| = 20 > 19, while 19 itself does not.
			final int medumValue = 19;

			if (Math.abs(x) > medumValue || Math.abs(y) > medumValue
					|| Math.abs(z) > medumValue) {
				// Shakes while offline are ignored, and repeated shakes are collapsed by the
				// handler's removeMessages.
				if (!NetworkManager.getInstance(getApplicationContext()).isOffline()) {
					Message msg = new Message();
					msg.what = MainHandler.SENSOR_SHAKE;
					mHandler.sendMessage(msg);
				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Util.logD("MainActivity.onActivityResult");
		// Cancelled or failed results return here before anything else, so they trigger neither a
		// sync nor a refresh.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		// Checked for every OK result, before the request code is looked at, so any change that
		// InputManager reports is queued for background sync.
		if (mInputManager.shouldModifySync()) {
			mHandler.sendEmptyMessage(MainHandler.MSG_SYNC);
		}

		switch (requestCode) {
		case REQUEST_CODE_IMPORT_BG_IMG:
			Uri mediaUri = data.getData();
			cropThemeImage(mediaUri);
			break;
		case REQUEST_CODE_CROP_BG_IMG:
			saveUserBgImage();
			break;
		// ConfigActivity reports a logout request through the result Intent's action string.
		case ConfigActivity.REQUEST_CODE_CONFIG:
			String action = data.getAction();
			if ("logout".equals(action)) {
				logout();
			}
			break;
		case EditContentActivity.REQUEST_CODE_IMPORT_VOICE:
		case EditContentActivity.REQUEST_CODE_IMPORT_MUSIC:
		case EditContentActivity.REQUEST_CODE_IMPORT_PHOTO:
		case EditContentActivity.REQUEST_CODE_IMPORT_VIDEO:
		case EditContentActivity.REQUEST_CODE_EDIT_PHOTO:
		case EditContentActivity.REQUEST_CODE_EDIT_VIDEO:
		case EditContentActivity.REQUEST_CODE_EDIT_VOICE:
		case EditContentActivity.REQUEST_CODE_EDIT_LOCATION:
		case EditContentActivity.REQUEST_CODE_EDIT_TEXT:
			// After an edit, the lists are reloaded and then scrolled to the returned entry on
			// whichever page is visible.
			listRefresh();
			if (data != null) {
				Content c = (Content) data.getSerializableExtra("content");
				if (c != null) {
					if (mDailyPage.getVisibility() == View.VISIBLE) {
						mDailyPage.gotoOneContent(c);
					} else if ((mCalendarPage.getVisibility() == View.VISIBLE)) {
						mCalendarPage.gotoOneContent(c);
					}
				}
			}
			// onActivityResult runs before onResume, so this flag stops onResume from refreshing
			// the lists again right after.
			hasRefresh = true;
			break;

		}
	}

	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// Starts from the current time and replaces only year, month and day. monthOfYear is
			// zero-based just like Calendar.MONTH, so it is set without an offset.
			Calendar selectedDay = Calendar.getInstance();
			selectedDay.set(Calendar.YEAR, year);
			selectedDay.set(Calendar.MONTH, monthOfYear);
			selectedDay.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			if (mDailyPage.getVisibility() == View.INVISIBLE)
				mCalendarPage.gotoOneDay(selectedDay);
			else
				mDailyPage.gotoOneDay(selectedDay);
			// The toast shows the chosen date in the pattern held by the yyyyMM string resource.
			String dateString = Util.getDateTimeString(selectedDay,
					rString(R.string.yyyyMM));
			Util.toastShort(MainActivity.this, dateString);
		}
	};

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Time of the last back press in milliseconds, or 0 if back has not yet been pressed.
	 */
	long exitTime = 0;

	@Override
	public boolean onKeyDown(int keyCode, final KeyEvent event) {

		boolean exit = false;
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			MenuDialog menuDialog = new MenuDialog(MainActivity.this,
					R.style.dialog, MainActivity.this);
			menuDialog.show();
			exit = true;
		}

		else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Double-back exit: a press at 10000 ms followed by one at 12500 ms (2500 < 4000)
			// closes the app. A second press at 15000 ms (5000 ms later) only restarts the window
			// and shows the hint again.
			if (exitTime != 0) {
				long nowTime = System.currentTimeMillis();

				if (nowTime - exitTime < 4000) {
					finish();
					try {
						System.exit(0);
					} catch (UnsatisfiedLinkError e) {
						e.printStackTrace();
					}
				} else {
					exitTime = System.currentTimeMillis();
					Toast toast = Toast.makeText(this,
							rString(R.string.back_key_again_to_exit),
							Toast.LENGTH_SHORT);
					toast.show();
				}
			} else {
				exitTime = System.currentTimeMillis();
				Toast toast = Toast.makeText(this,
						rString(R.string.back_key_again_to_exit),
						Toast.LENGTH_SHORT);
				toast.show();
			}
		}
		// Only the menu key is reported as consumed. Back presses, and all other keys, return
		// false.
		return exit;
	}

	private String rString(int id) {
		return Util.getLocaleString(getApplicationContext(), id);
	}

	/**
	 * Static and holding only a WeakReference, so queued messages do not keep a destroyed activity
	 * reachable. Every message checks the reference and does nothing once the activity is gone.
	 */
	static class MainHandler extends Handler {

		public static final int MSG_SYNC = 1;
		public static final int SENSOR_SHAKE = 2;

		private SyncWorker mSyncWorker;
		WeakReference<MainActivity> mActivity;

		public boolean isSyncing() {
			return mSyncWorker != null && mSyncWorker.isWorking();
		}

		MainHandler(MainActivity activity) {
			mActivity = new WeakReference<MainActivity>(activity);

			// The worker's listener refreshes the lists after each run, and it logs out on a token
			// error, but only while the activity is still reachable.
			mSyncWorker = new SyncWorker(mActivity.get());
			mSyncWorker.setSyncListener(new SyncTask.SyncListener() {

				@Override
				public void onSuccess() {

				}

				@Override
				public void onProgressUpdate(String... msg) {
				}

				@Override
				public void onPreExecute() {
				}

				@Override
				public void onPostExecute() {
					if (mActivity.get() != null) {
						mActivity.get().listRefresh();
					}
				}

				@Override
				public void onFail(int type_id, String errorMsg) {
					if (type_id == ERR_USER_TOKEN_IS_WRONG
							&& mActivity.get() != null)
						mActivity.get().logout();
				}
			});
		}

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MSG_SYNC:
				if (mActivity.get() != null)
					mSyncWorker.start();
				// Clears any further MSG_SYNC already queued, so a burst of requests starts the
				// worker once.
				super.removeMessages(MSG_SYNC);
				break;
			case SENSOR_SHAKE:
				MainActivity mainActivity = mActivity.get();
				if (mainActivity != null)
					mainActivity.startSync();
				// Shakes arrive in bursts of sensor events, so the pending duplicates are dropped
				// and one burst leads to one startSync call.
				super.removeMessages(SENSOR_SHAKE);
				break;

			}

			super.handleMessage(msg);
		}

	}

}
