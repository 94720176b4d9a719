/*
 * Runs the screen for writing one diary-style entry: a title, a description, a date, the book it
 * belongs to, and a list of attached media. On creation, initWidget binds views and shared
 * database adapters, and setListener wires the handlers. initContent then restores state, creates
 * a draft row (mode 1) or loads an existing row (mode 2), and showContent, showMediaList and
 * handleMediaFrom fill the screen. Media come back from other activities through onActivityResult,
 * which routes each request code to a handler that files the data under the selected book, inserts
 * a Media row and reloads the list from the database. Saving rewrites the content row; cancelling
 * a new entry deletes its draft.
 */
package cn.privodor.happibox.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import cn.privodor.happibox.common.Chinese;
import cn.privodor.happibox.common.Util;
import cn.privodor.happibox.data.FileAdapter;
import cn.privodor.happibox.data.PreferenceAdapter;
import cn.privodor.happibox.db.BookDbAdapter;
import cn.privodor.happibox.db.ContentDbAdapter;
import cn.privodor.happibox.db.KVDbAdapter;
import cn.privodor.happibox.db.MediaDbAdapter;
import cn.privodor.happibox.db.UserPrefDbAdapter;
import cn.privodor.happibox.lib.ImageSimpleAdapter;
import cn.privodor.happibox.map.BaiduMapActivity;
import cn.privodor.happibox.model.Book;
import cn.privodor.happibox.model.Content;
import cn.privodor.happibox.model.Media;
import cn.privodor.happibox.widget.DatetimePickerDialog;
import cn.privodor.happibox.widget.EditMediaDialog;
import cn.privodor.happibox.widget.Emoji;
import cn.privodor.happibox.widget.EmojiEditText;
import cn.privodor.happibox.widget.HelpDialog;
import cn.privodor.happibox.widget.ImgPopupWindow;
import cn.privodor.happibox.widget.RequireVipDialog;
import cn.privodor.happibox.widget.SelectBookDialog;
import cn.privodor.happibox.widget.SelectEmojiDialog;
import cn.privodor.happibox.widget.SelectSingleBookDialog;
import cn.brivotor.recollection.R;

import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechError;
import com.iflytek.ui.RecognizerDialog;
import com.iflytek.ui.RecognizerDialogListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditContentActivity extends Activity {
	// request
	public static final int REQUEST_CODE_IMPORT_VOICE = 1100;
	/**
	 * Codes from 1100 up are passed to startActivityForResult and matched in onActivityResult. The
	 * import, take, record and location codes are also accepted by inputMedia, so a media_from
	 * intent extra holding one of them starts that input as soon as the screen opens.
	 */
	public static final int REQUEST_CODE_IMPORT_MUSIC = 1101;
	public static final int REQUEST_CODE_IMPORT_PHOTO = 1102;
	public static final int REQUEST_CODE_IMPORT_VIDEO = 1103;
	public static final int REQUEST_CODE_TAKE_PHOTO = 1104;
	public static final int REQUEST_CODE_TAKE_VIDEO = 1105;
	public static final int REQUEST_CODE_RECORD_VOICE = 1106;
	public static final int REQUEST_CODE_GET_LOCATION = 1107;
	public static final int REQUEST_CODE_EDIT_PHOTO = 1108;
	public static final int REQUEST_CODE_EDIT_VIDEO = 1109;
	public static final int REQUEST_CODE_EDIT_VOICE = 1110;
	public static final int REQUEST_CODE_EDIT_MUSIC = 1111;
	public static final int REQUEST_CODE_EDIT_LOCATION = 1112;
	public static final int REQUEST_CODE_EDIT_TEXT = 1113;
	public static final int REQUEST_CODE_EDIT_STORY = 1114;
	public static final int REQUEST_CODE_SELECT_LABEL = 1115;
	public static final int REQUEST_CODE_SHARE_WEIBO = 1120;

	/**
	 * Ids for showDialog. The platform builds each dialog once through onCreateDialog and reuses
	 * it on later calls, so values read at creation, such as mContentDate for the picker, are
	 * those of its first showing.
	 */
	private static final int DIALOG_DATE_PICK = 1;
	private static final int DIALOG_CANCEL_CONFIRM = 2;
	private static final int DIALOG_LONG_CLICK_MENU = 3;

	/**
	 * Callback for the end of editing: saveAndExit calls OnFinish after the row is written, and
	 * cancelAndExit calls OnCancel before a new draft is deleted; both are skipped while
	 * mOnCloseListener is null.
	 */
	public interface OnCloseListener {
		void OnFinish(Content content);

		void OnCancel(Content content);
	}

	private BookDbAdapter mBookDbAdapter;
	private ContentDbAdapter mContentDbAdapter;
	private MediaDbAdapter mMediaDbAdapter;
	private FileAdapter mFileAdapter;
	private PreferenceAdapter mPreferenceAdapter;
	/**
	 * Read once in initWidget from preferences; stamped on the new content, used to generate
	 * content and media UUIDs, and passed to every usage-limit check.
	 */
	private Integer mUserID;
	private ImageSimpleAdapter mMediaListAdapter;
	private ImgPopupWindow mMaskPopupWindow;
	private EditMediaDialog mEditMediaDialog;

	private Button bContentDate;
	private ImageButton bAddEmoji;
	private ImageButton bAddFile;
	private ImageButton bAddLabel;
	private ImageButton bVoiceInputTitle;
	private ImageButton bVoiceInputDescription;
	private EmojiEditText mDescriptionText;
	private EmojiEditText mTitleText;
	private Button bCancel;
	private Button bOK;

	/**
	 * Index i of the import menu built in getImportMenuDialog starts IMPORT_MENU_HANDLERS[i], so
	 * this array and that menu's three labels must stay in the same order and length.
	 */
	private final Integer[] IMPORT_MENU_HANDLERS = { REQUEST_CODE_IMPORT_PHOTO, // photo
			REQUEST_CODE_IMPORT_VOICE, // voice
			REQUEST_CODE_TAKE_PHOTO // take photo
	};
	private CheckBox mBookCheckBox;
	private TextView mBookName;
	private ListView mMediaListView;

	/**
	 * Row last clicked or long-clicked; getCurrentMedia reads it later, when a dialog opened by
	 * that click chooses edit or delete.
	 */
	private int mMediaListPosition = 0;
	private SelectSingleBookDialog mSelectSingleBookDialog;
	private Content mContent;
	/**
	 * Book that the content is saved to and that new media files are filed under (see getMediaFile
	 * calls). For a new draft it is the default writable book; it is replaced by the content's own
	 * book in showContent or by a pick in the book dialog.
	 */
	private String mSelectedBookUUID;
	private String mContentUUID;
	/**
	 * Backing rows of mMediaListAdapter, which keeps this same list object, so loadMediaListFromDB
	 * clears and refills it rather than assigning a new list.
	 */
	private List<Map<String, Object>> mMediaListItem = new ArrayList<Map<String, Object>>();
	private EditContentActivity.OnCloseListener mOnCloseListener = null;

	// 1 = new content, 2 = edit existing content
	private Integer mMode = 1;

	/**
	 * Request code taken from the media_from intent extra; 0 means none, and any other value
	 * starts that input once after the screen is shown.
	 */
	private int mMediaFrom = 0;

	/**
	 * Date and time of the entry. It starts as today, can be replaced by the intent's datetime
	 * extra and then by the loaded content's time, and saveContentToDB may reset its hour and
	 * minute from a leading time in the title.
	 */
	private Calendar mContentDate = Util.getTodayCalendar();
	private List<Media> mMediaList = null;
	private AlertDialog mImportMenuDialog;
	/**
	 * File URI handed to the camera for a photo. It is kept in the saved state because
	 * onActivityResult builds the photo result from this value rather than from the camera's
	 * returned intent.
	 */
	private Uri mMediaUri;
	/**
	 * One recognizer dialog serves both voice buttons; each click installs a new listener, so
	 * results go into the field whose button was pressed.
	 */
	private RecognizerDialog isrDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_content);
		init(savedInstanceState);
	}

	/**
	 * Order matters: views must be found before listeners are attached and before initContent
	 * writes into the text fields. If initContent returns false, for example when a usage limit
	 * blocks a new draft, the activity ends at once with RESULT_CANCELED.
	 */
	private void init(Bundle savedInstanceState) {
		initWidget();
		setListener();
		if (!initContent(savedInstanceState)) {
			setResult(RESULT_CANCELED);
			finish();
		} else {
			showContent(savedInstanceState);
			showMediaList();
			handleMediaFrom();
		}
	}

	/**
	 * After a pick, the title hint is cleared. The old hint holds a time, and saveContentToDB
	 * falls back to the hint for an empty title and parses a leading HH:mm into the hour and
	 * minute, which would overwrite the picked time.
	 */
	private DatetimePickerDialog.OnDateTimeChangedListener dateSetListener = new DatetimePickerDialog.OnDateTimeChangedListener() {
		@Override
		public void onDateTimeChanged(Calendar cal) {
			mContentDate = Util.copyCalendar(cal);
			showContentDate();
			mTitleText.setHint("");
		}
	};

	private InputManager mInput;

	/**
	 * Gets the shared database, file and preference adapters, the current user id, the views and
	 * the reusable dialogs. The media adapter maps each row key to the view id at the same array
	 * index, for example type_icon to R.id.type_icon.
	 */
	private void initWidget() {
		mBookDbAdapter = BookDbAdapter.getInstance(this);
		mContentDbAdapter = ContentDbAdapter.getInstance(this);
		mMediaDbAdapter = MediaDbAdapter.getInstance(this);
		mFileAdapter = FileAdapter.getInstance(this);
		mPreferenceAdapter = PreferenceAdapter.getInstance(this);
		mUserID = mPreferenceAdapter.getCurrentUserID();

		mInput = new InputManager(this);

		bContentDate = (Button) findViewById(R.id.set_date_button);
		bCancel = (Button) findViewById(R.id.cancel_button);
		bOK = (Button) findViewById(R.id.save_button);
		mTitleText = (EmojiEditText) findViewById(R.id.title_text);
		mDescriptionText = (EmojiEditText) findViewById(R.id.description_text);

		mBookCheckBox = (CheckBox) findViewById(R.id.choose_book_check);
		mBookName = (TextView) findViewById(R.id.choose_book_text);

		mMediaListView = (ListView) findViewById(R.id.media_listview);

		bAddFile = (ImageButton) findViewById(R.id.add_file);
		bAddEmoji = (ImageButton) findViewById(R.id.add_emoji);
		bAddLabel = (ImageButton) findViewById(R.id.add_label);
		bVoiceInputTitle = (ImageButton) findViewById(R.id.voice_input_title);
		bVoiceInputDescription = (ImageButton) findViewById(R.id.voice_input_description);

		mSelectSingleBookDialog = new SelectSingleBookDialog(this);
		mMaskPopupWindow = new ImgPopupWindow(this, mMediaListView);
		mEditMediaDialog = new EditMediaDialog(this, R.style.dialog);

		mMediaListAdapter = new ImageSimpleAdapter(this, mMediaListItem, R.layout.media_list_item, new String[] {
				"type_icon", "type_text", "preview_image", "description_text" }, new int[] { R.id.type_icon,
				R.id.type_text, R.id.preview_image, R.id.description_text });
		mMediaListView.setAdapter(mMediaListAdapter);

		isrDialog = new RecognizerDialog(this, "appid=YOUR_APP_ID");
		isrDialog.setEngine("sms", null, null);

	}

	private void setListener() {
		bContentDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_DATE_PICK);
			}
		});

		bOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveAndExit();
			}
		});
		bCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				willCancelAndExit();
			}
		});

		// The checkbox tracks whether the book dialog is showing. onStart and onStop change it
		// only when its state differs, so its change listener below runs only for a real change.
		mSelectSingleBookDialog.setOnSelectedBookChangedListener(new SelectBookDialog.OnSelectedBookChangedListener() {
			@Override
			public void onSelectedBookChanged(List<String> listofBooks) {
			}

			@Override
			public void onSingleSelectedBookChanged(Book book) {
				// A pick only changes mSelectedBookUUID and the label; the content row gets the
				// book on save, while media already added keep the book they were filed under by
				// newMedia.
				mSelectedBookUUID = book.getBookUUID();
				mBookName.setText(book.getBookName());
				mSelectSingleBookDialog.dismiss();

			}

			@Override
			public void onStart() {
				if (!mBookCheckBox.isChecked()) {
					mBookCheckBox.setChecked(true);
				}
			}

			@Override
			public void onStop() {
				if (mBookCheckBox.isChecked()) {
					mBookCheckBox.setChecked(false);
				}
			}
		});

		mBookCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mSelectSingleBookDialog.setCheckedBookUUID(mSelectedBookUUID);
					mSelectSingleBookDialog.show();
				} else {
					mSelectSingleBookDialog.dismiss();
				}
			}
		});

		// Returning true consumes the long click, so the item click listener does not also open
		// the edit dialog for the same touch.
		mMediaListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				mMediaListPosition = position;
				showDialog(DIALOG_LONG_CLICK_MENU);
				return true;
			}
		});

		mMediaListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mMediaListPosition = position;
				mEditMediaDialog.show(getCurrentMedia());
			}
		});

		// Calls Util.setListViewHeightBasedOnChildren after every layout pass of the list, as
		// showMediaList does after each reload.
		mMediaListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Util.setListViewHeightBasedOnChildren(mMediaListView, false);
			}
		});

		// The position is checked against mMediaList first; when the list is not loaded or the
		// index is out of range, the click does nothing.
		mMediaListAdapter.setOnImgTypeClickListener(new ImageSimpleAdapter.OnImgTypeClickListener() {
			@Override
			public void OnItemClick(View v, final int position) {
				if (mMediaList != null && position < mMediaList.size() && position >= 0) {
					Media media = mMediaList.get(position);
					mInput.viewMediaFile(media, mMaskPopupWindow);
				}
			}
		});

		// After a media edit is finished, the list is reloaded from the database so the rows show
		// the saved description.
		mEditMediaDialog.setOnEditMediaDialogCloseListener(new EditMediaDialog.OnEditMediaDialogCloseListener() {
			@Override
			public void OnFinish(Media editedmedia) {
				showMediaList();
			}

			@Override
			public void OnCancel(Media media) {
			}
		});

		bAddFile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleImportMenu();
			}
		});

		bAddEmoji.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Emoji insertion is open only when the VIP flag in KVDbAdapter is set; otherwise
				// a dialog explains the requirement.
				if (!KVDbAdapter.getInstance(EditContentActivity.this).getIsVip()) {
					RequireVipDialog requireVipDialog = new RequireVipDialog(EditContentActivity.this,
							rString(R.string.require_vip_emoji));
					requireVipDialog.show();
				} else {
					SelectEmojiDialog dialog = new SelectEmojiDialog(EditContentActivity.this, R.style.dialog);
					dialog.setOnEmojiSelectedListener(new SelectEmojiDialog.OnEmojiSelectedListener() {
						@Override
						public void onEmojiSelected(Emoji.EmojiIcon icon) {
							// The icon's name is inserted as text at the caret, the text is set
							// again from its own string, and the caret moves past the name: with
							// the caret at 5 and a name of length 4, it ends at 9.
							int index = mDescriptionText.getSelectionStart();
							Editable editable = mDescriptionText.getText();
							editable.insert(index, icon.getName());
							mDescriptionText.setText(mDescriptionText.getText().toString());
							mDescriptionText.setSelection(index + icon.getName().length());
						}
					});
					dialog.show();
				}
			}
		});

		bAddLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!KVDbAdapter.getInstance(EditContentActivity.this).getIsVip()) {
					RequireVipDialog requireVipDialog = new RequireVipDialog(EditContentActivity.this,
							rString(R.string.require_vip));
					requireVipDialog.show();
				} else {
					// Sends the whole current title in select mode; onActivityResult replaces the
					// title with the returned full title under REQUEST_CODE_SELECT_LABEL.
					Intent intent = new Intent(EditContentActivity.this, SelectLabelActivity.class);
					intent.putExtra(SelectLabelActivity.EXTRA_FULL_TITLE, mTitleText.getText().toString());
					intent.putExtra(SelectLabelActivity.EXTRA_MODE, SelectLabelActivity.MODE_SELECT);
					try {
						startActivityForResult(intent, REQUEST_CODE_SELECT_LABEL);
					} catch (ActivityNotFoundException e) {
						Util.reportError(EditContentActivity.this, e.getMessage());
					}
				}
			}
		});

		bVoiceInputTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				RecognizerDialogListener recoListener = new RecognizerDialogListener() {
					@Override
					public void onResults(ArrayList<RecognizerResult> results, boolean isLast) {
						// Only the first result is used. For the title, the full-width full stop
						// "。" is removed before insertion, while the description handler below
						// keeps it.
						insertChineseToEditText(mTitleText, results.get(0).text.replace("。", ""));
					}

					@Override
					public void onEnd(SpeechError error) {
					}
				};

				isrDialog.setListener(recoListener);
				isrDialog.show();
			}
		});

		bVoiceInputDescription.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				RecognizerDialogListener recoListener = new RecognizerDialogListener() {
					@Override
					public void onResults(ArrayList<RecognizerResult> results, boolean isLast) {
						insertChineseToEditText(mDescriptionText, results.get(0).text);
					}

					@Override
					public void onEnd(SpeechError error) {
					}
				};

				isrDialog.setListener(recoListener);
				isrDialog.show();

			}
		});
	}

	/**
	 * Inserts at the selection start and does not replace any selected range; the text first goes
	 * through chinese().
	 */
	static void insertChineseToEditText(EditText t, String s) {
		int index = t.getSelectionStart();
		Editable editable = t.getText();
		editable.insert(index, chinese(s));
	}

	static String chinese(String s) {
		return Chinese.getInstance().chinese(s);
	}

	/**
	 * There are three paths. With saved state, every field is restored from the bundle without
	 * reading the database. Without it, mode 1 creates a draft, and mode 2 loads the row; if the
	 * row is not found, it falls back to a new draft and switches to mode 1. Any other mode leaves
	 * ok false, which ends the activity. media_from is not read back, so after recreation
	 * mMediaFrom stays 0 and the first media input is not started again.
	 */
	private boolean initContent(Bundle savedInstanceState) {
		boolean ok = false;
		if (savedInstanceState != null) {
			mMode = savedInstanceState.getInt("mode");
			mSelectedBookUUID = savedInstanceState.getString("book_uuid");
			mContentUUID = savedInstanceState.getString("content_uuid");
			mContentDate = (Calendar) savedInstanceState.getSerializable("datetime");
			mContent = (Content) savedInstanceState.getSerializable("contentx");
			mMediaUri = savedInstanceState.getParcelable("uri");

			mTitleText.setText(savedInstanceState.getString("title"));
			mDescriptionText.setText(savedInstanceState.getString("description"));
			ok = true;
		} else {
			getIntentParams();
			if (mMode == 1) {
				ok = newDraftContent();
			} else if (mMode == 2) {
				loadContentFromDB();
				if (mContent == null) {
					ok = newDraftContent();
					mMode = 1;
				} else {
					ok = true;
				}
			}
		}
		return ok;
	}

	/**
	 * Runs before newDraftContent so that a shared subject and text are already in the fields when
	 * the draft row is built from them; mode defaults to 1 and media_from to 0.
	 */
	public void getIntentParams() {
		Intent intent = getIntent();
		if (intent != null) {
			mMode = intent.getIntExtra("mode", 1);
			mContentUUID = intent.getStringExtra("content_uuid");
			mMediaFrom = intent.getIntExtra("media_from", 0);
			Calendar datetime = (Calendar) intent.getSerializableExtra("datetime");
			if (datetime != null) {
				mContentDate = datetime;
			}
			if (intent.hasExtra(Intent.EXTRA_SUBJECT)) {
				mTitleText.setText(intent.getStringExtra(Intent.EXTRA_SUBJECT));
			}
			if (intent.hasExtra(Intent.EXTRA_TEXT)) {
				mDescriptionText.setText(intent.getStringExtra(Intent.EXTRA_TEXT));
			}
		}
	}

	/**
	 * Returns null when the position is outside mMediaList, for example after the list shrank
	 * since the click.
	 */
	private Media getCurrentMedia() {
		return mMediaListPosition >= 0 && mMediaListPosition < mMediaList.size() ? mMediaList.get(mMediaListPosition)
				: null;
	}

	/**
	 * Checks the monthly limit, then the total limit; either one shows a dialog and returns false.
	 * Otherwise it makes a new UUID and uses the default book. When the title-starts-with-time
	 * preference is "1", the title gets the current time as a prefix: at 09:30 it becomes "09:30 "
	 * plus any shared subject. The draft row is inserted at once, so media added under
	 * mContentUUID belong to an existing row, and cancelAndExit in mode 1 removes it again.
	 */
	public boolean newDraftContent() {
		boolean ok = false;
		if (mContentDbAdapter.isContentUsageMonthlyLimit(mUserID)) {
			RequireVipDialog requireVipDialog = new RequireVipDialog(this,
					rString(R.string.monthly_content_limit_reached));
			requireVipDialog.show();
		} else if (mContentDbAdapter.isContentUsageTotalLimit(mUserID)) {
			RequireVipDialog requireVipDialog = new RequireVipDialog(this, rString(R.string.total_content_limit_reached));
			requireVipDialog.show();
		} else {
			mContentUUID = Util.generateContentUUID(mUserID);

			mSelectedBookUUID = getDefaultBookUUID();

			String titlePrefix = "";
			if (UserPrefDbAdapter.getInstance(getApplicationContext()).getTitleStartWithTime().equals("1")) {
				SimpleDateFormat df = new SimpleDateFormat("HH:mm ", Locale.getDefault());
				titlePrefix = df.format(Calendar.getInstance().getTime());
				mDescriptionText.requestFocus();
			}
			// saved as a draft (3), not deleted (0); it keeps text shared from another app, which
			// getIntentParams put into the fields and showContent would otherwise overwrite
			mContent = new Content(mContentUUID, mContentDate, mSelectedBookUUID, titlePrefix + mTitleText.getText(),
					mDescriptionText.getText().toString(), 0, 0, "{}", mUserID,
					Calendar.getInstance(), mUserID, Calendar.getInstance(), 3, 0);
			mContentDbAdapter.insertContent(mContent);
			Util.logD("new draft content:" + mContentUUID);
			ok = true;
		}
		return ok;
	}

	/**
	 * Leaves mContent null when no row has this UUID; initContent handles that case.
	 */
	public void loadContentFromDB() {
		mContent = mContentDbAdapter.selectContentByUUID(mContentUUID);
	}

	private String getDefaultBookUUID() {
		return mBookDbAdapter.selectDefaultWritableBook(mUserID).getBookUUID();
	}

	/**
	 * Keys here must match those read in initContent; the title and description are stored as
	 * plain strings and set back on the fields there.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("mode", mMode);
		outState.putString("book_uuid", mSelectedBookUUID);
		outState.putString("content_uuid", mContentUUID);
		outState.putSerializable("datetime", mContentDate);
		outState.putString("title", mTitleText.getText().toString());
		outState.putString("description", mDescriptionText.getText().toString());
		outState.putInt("media_from", mMediaFrom);
		outState.putSerializable("contentx", mContent);
		outState.putParcelable("uri", mMediaUri);
	}

	/**
	 * Picks the date-only format for an all-day date and the date-time format otherwise, both from
	 * localized string resources.
	 */
	private void showContentDate() {
		SimpleDateFormat df = new SimpleDateFormat(Util.getLocaleString(getApplicationContext(),
				Util.isAllDay(mContentDate) ? R.string.date_format : R.string.datetime_format), Locale.getDefault());
		bContentDate.setText(df.format(mContentDate.getTime()));
	}

	/**
	 * After a restore, only the date label needs redrawing, because initContent already refilled
	 * the fields. Otherwise the content's time, title, description and book are shown. If the
	 * entry is dated today, the title hint shows HH:mm: the current time for an all-day entry, the
	 * entry's own time otherwise.
	 */
	public void showContent(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			showContentDate();
		} else {
			if (mContent != null) {
				mContentDate = Util.copyCalendar(mContent.getContentTime());
				showContentDate();
				String title = mContent.getTitle();
				mTitleText.setText(title);
				Calendar now = Calendar.getInstance();
				if (mContentDate.get(Calendar.YEAR) == now.get(Calendar.YEAR)
						&& mContentDate.get(Calendar.MONTH) == now.get(Calendar.MONTH)
						&& mContentDate.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH)) {
					SimpleDateFormat df = new SimpleDateFormat("HH:mm", Locale.getDefault());

					if (Util.isAllDay(mContentDate)) {
						mTitleText.setHint(df.format(now.getTime()));
					} else {
						mTitleText.setHint(df.format(mContentDate.getTime()));
					}
				}

				// With the preference "0", a title that is only a time, such as "08:15", moves
				// into the hint and the field is emptied. If the user types nothing,
				// saveContentToDB takes "08:15" from the hint, sets the time to 08:15 and stores
				// an empty title.
				if (UserPrefDbAdapter.getInstance(getApplicationContext()).getTitleStartWithTime().equals("0")) {
					Pattern pattern = Pattern.compile("^(\\d{2,2}\\:\\d{2,2})$");
					Matcher matcher = pattern.matcher(title);
					if (matcher.matches()) {
						mTitleText.setHint(matcher.group(1));
						mTitleText.setText("");

					}
				}

				String text = mContent.getDescription();
				mDescriptionText.setText(text);

				mSelectedBookUUID = mContent.getBookUUID();
				// The book label and the dialog's checked book are set only when the book row
				// still exists; mSelectedBookUUID takes the content's value either way.
				Book book = mBookDbAdapter.selectBookByUUID(mSelectedBookUUID);
				if (book != null) {
					mSelectSingleBookDialog.setCheckedBookUUID(book.getBookUUID());
					mBookName.setText(book.getBookName());
				}
			}
		}
	}

	/**
	 * Reloads rows from the database, tells the adapter, then recomputes the list height so all
	 * rows fit.
	 */
	private void showMediaList() {
		loadMediaListFromDB();
		mMediaListAdapter.notifyDataSetChanged();
		Util.setListViewHeightBasedOnChildren(mMediaListView, false);
	}

	/**
	 * Rebuilds the adapter rows from the database each time, one row for each item of mMediaList,
	 * so list positions match its indices. Photos and locations without a thumbnail URL show no
	 * preview.
	 */
	private void loadMediaListFromDB() {
		mMediaList = mMediaDbAdapter.selectMediaListByContentUUID(mContentUUID);
		mMediaListItem.clear();
		for (Media media : mMediaList) {
			Map<String, Object> hash = new HashMap<String, Object>();
			int type = media.getMediaType();
			hash.put("type_icon", Util.getMediaIcon(type));
			hash.put("type_text", Util.getMediaIconText(this, type));
			hash.put("description_text", media.getDescription());
			// media types: 1 picture, 2 video, 3 voice, 4 location, 5 music
			if (type == 4 || type == 1) {
				String url = media.getThumbnailURL();
				hash.put("preview_image", url == null || url.equals("") ? "invisible" : Uri.parse(url).getPath());
			} else if (type == 3) {
				hash.put("preview_image", R.drawable.audio_icon_s);
			} else if (type == 5) {
				hash.put("preview_image", R.drawable.music_icon_s);
			} else if (type == 2) {
				hash.put("preview_image", R.drawable.video_icon_s);
			} else {
				hash.put("preview_image", "invisible");
			}
			mMediaListItem.add(hash);
		}
	}

	/**
	 * Runs only after content and list are shown, so a launch with media_from opens the chosen
	 * input over a ready screen.
	 */
	private void handleMediaFrom() {
		if (mMediaFrom != 0) {
			inputMedia(mMediaFrom);
		}
	}

	/**
	 * Limits are checked before any input starts: the monthly limit first, then the total limit.
	 * An unknown code does nothing. For video capture, a help dialog appears while the KV help
	 * flag is "0", and the camera opens only if that dialog returns "1".
	 */
	private void inputMedia(Integer requestCode) {
		if (mMediaDbAdapter.isMediaUsageMonthlyLimit(mUserID)) {
			RequireVipDialog requireVipDialog = new RequireVipDialog(this,
					rString(R.string.monthly_media_limit_reached));
			requireVipDialog.show();
		} else if (mMediaDbAdapter.isMediaUsageTotalLimit(mUserID)) {
			RequireVipDialog requireVipDialog = new RequireVipDialog(this,
					rString(R.string.total_media_limit_reached));
			requireVipDialog.show();
		} else {
			switch (requestCode) {
			case REQUEST_CODE_IMPORT_VOICE:
				handleImportVoice();
				break;
			case REQUEST_CODE_IMPORT_MUSIC:
				handleImportMusic();
				break;
			case REQUEST_CODE_IMPORT_PHOTO:
				handleImportPhoto();
				break;
			case REQUEST_CODE_IMPORT_VIDEO:
				handleImportVideo();
				break;
			case REQUEST_CODE_TAKE_PHOTO:
				handleTakePhoto();
				break;
			case REQUEST_CODE_TAKE_VIDEO:
				if ("0".equals(KVDbAdapter.getInstance(this).getHelpRecordVideo())) {
					HelpDialog helpDialog = new HelpDialog(this, R.layout.help_record_video, "help_record_video");
					helpDialog.setOnHelpDialogResultListener(new HelpDialog.OnHelpDialogResultListener() {
						@Override
						public void onHelpDialogResult(String extra) {
							if (extra != null && extra.equals("1")) {
								handleTakeVideo();
							}
						}
					});
					helpDialog.show();
				} else {
					handleTakeVideo();
				}
				break;
			case REQUEST_CODE_RECORD_VOICE:
				handleRecordVoice();
				break;
			case REQUEST_CODE_GET_LOCATION:
				handleGetLocation();
				break;
			}
		}
	}

	/**
	 * When no temp path is available, nothing happens. mMediaUri is stored before the camera
	 * starts because the result handler reads the photo from it.
	 */
	private void handleTakePhoto() {
		String file_path = mFileAdapter.getTempFilePath("jpg");
		if (file_path != null) {
			File mediaFile = new File(file_path);

			mMediaUri = Uri.fromFile(mediaFile);
			Util.logD("create file for taking photo: " + mMediaUri);
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mMediaUri);
			try {
				startActivityForResult(takePictureIntent, REQUEST_CODE_TAKE_PHOTO);
			} catch (ActivityNotFoundException e) {
				Util.toastShort(getApplicationContext(), rString(R.string.camera_not_found));
			}
		}
	}

	/**
	 * Every photo, whether imported or taken, passes through EditPhotoActivity; only its
	 * REQUEST_CODE_EDIT_PHOTO result is stored, by handleCropResult.
	 */
	private void handleCropPhoto(Uri uri) {
		Intent intent = new Intent(this, EditPhotoActivity.class);
		intent.setData(uri);
		startActivityForResult(intent, REQUEST_CODE_EDIT_PHOTO);
	}

	private void handleGetLocation() {
		startActivityForResult(BaiduMapActivity.class, REQUEST_CODE_GET_LOCATION);
	}

	private void handleTakeVideo() {
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		// 1 requests high quality; the size limit is 100 MB, given in bytes.
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1); // 0 for low
																// resolution
		intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 104857600); // 100MB
		// No output URI is passed, so the captured video's location comes back as the data of the
		// result intent, which handleMediaResult copies.
		try {
			startActivityForResult(intent, REQUEST_CODE_TAKE_VIDEO);
		} catch (ActivityNotFoundException e) {
			Util.toastShort(getApplicationContext(), rString(R.string.camera_not_found));
		}
	}

	private void handleRecordVoice() {
		startActivityForResult(RecordVoiceActivity.class, REQUEST_CODE_RECORD_VOICE);
	}

	private void handleImportMenu() {
		getImportMenuDialog().show();
	}

	private void handleImportMusic() {
		Intent intent = importMediaIntent("audio/*");
		try {
			startActivityForResult(intent, REQUEST_CODE_IMPORT_MUSIC);
		} catch (ActivityNotFoundException e) {
		}
	}

	private void handleImportVoice() {
		Intent intent = importMediaIntent("audio/*");
		try {
			startActivityForResult(intent, REQUEST_CODE_IMPORT_VOICE);
		} catch (ActivityNotFoundException e) {
		}
	}

	private void handleImportVideo() {
		Intent intent = importMediaIntent("video/*");
		try {
			startActivityForResult(intent, REQUEST_CODE_IMPORT_VIDEO);
		} catch (ActivityNotFoundException e) {
		}
	}

	private void handleImportPhoto() {
		Intent intent = importMediaIntent("image/*");
		try {
			startActivityForResult(intent, REQUEST_CODE_IMPORT_PHOTO);
		} catch (ActivityNotFoundException e) {
		}
	}

	/**
	 * ACTION_GET_CONTENT with CATEGORY_OPENABLE asks only for items that can be opened as a
	 * stream, which the copy and type checks later rely on.
	 */
	public Intent importMediaIntent(String mimeType) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType(mimeType);
		return intent;
	}

	private void startActivityForResult(Class<?> class_name, int requestCode) {
		Intent intent = newIntent(class_name);
		startActivityForResult(intent, requestCode);
	}

	private Intent newIntent(Class<?> class_name) {
		return new Intent(this, class_name);
	}

	/**
	 * Only RESULT_OK is handled. Imported voice is stored as type 3, music as 5 and video as 2.
	 * Photos first go to the photo editor, a map result becomes a location, and an edited photo is
	 * stored. Other codes are ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent result) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_SELECT_LABEL:
				if (result.hasExtra(SelectLabelActivity.EXTRA_FULL_TITLE)) {
					mTitleText.setText(result.getStringExtra(SelectLabelActivity.EXTRA_FULL_TITLE));
				}
				break;
			case REQUEST_CODE_IMPORT_VOICE:
				handleMediaResult(resultCode, result, 3, true);
				break;
			case REQUEST_CODE_IMPORT_MUSIC:
				handleMediaResult(resultCode, result, 5, true);
				break;
			case REQUEST_CODE_IMPORT_PHOTO:
				handlePhotoResult(resultCode, result, true);
				break;
			case REQUEST_CODE_IMPORT_VIDEO:
				handleMediaResult(resultCode, result, 2, true);
				break;
			case REQUEST_CODE_TAKE_PHOTO:
				// The camera wrote to mMediaUri, so a new intent carrying that URI stands in for
				// the returned one.
				result = new Intent();
				result.setData(mMediaUri);
				handlePhotoResult(resultCode, result, false);
				break;
			case REQUEST_CODE_TAKE_VIDEO:
				handleMediaResult(resultCode, result, 2, false);
				break;
			case REQUEST_CODE_RECORD_VOICE:
				handleMediaResult(resultCode, result, 3, false);
				break;
			case REQUEST_CODE_GET_LOCATION:
				handleBaiduMapResult(resultCode, result);
				break;
			case REQUEST_CODE_EDIT_PHOTO:
				handleCropResult(resultCode, result, false);
				break;

			}
		}
	}

	/**
	 * For imports, the MIME type is checked: a known non-image type shows a warning and stops,
	 * while a null type is let through. It returns true once the URI is handed to the editor,
	 * before anything is stored.
	 */
	private boolean handlePhotoResult(int result_code, Intent result, boolean from_import) {
		boolean ok = false;
		if (result != null) {
			Uri uri = result.getData();
			if (uri != null) {
				if (from_import) {
					try {
						String type = getContentResolver().getType(uri);
						if (type != null && !type.startsWith("image")) {
							Util.toastShort(this, rString(R.string.import_picture_again));
							return ok;
						}
					} catch (IllegalStateException e) {
						e.printStackTrace();
						return ok;
					}
				}
				handleCropPhoto(uri);
				ok = true;
			}
		}
		return ok;
	}

	/**
	 * Chain of steps: new media UUID, target jpg in the selected book, move of the edited file,
	 * thumbnail, type-1 Media, then width and height in its JSON params, insert, and list reload.
	 * Any failing step before the insert returns false and stores nothing.
	 */
	private boolean handleCropResult(int result_code, Intent result, boolean from_import) {
		boolean ok = false;
		if (result == null) {
			return ok;
		}
		Uri inUri = result.getData();
		if (inUri == null) {
			return ok;
		}
		String guid = Util.generateMediaUUID(mUserID);
		File outfile = mFileAdapter.getMediaFile(mSelectedBookUUID, guid, "jpg");
		if (outfile == null) {
			return ok;
		}
		Uri outUri = Uri.fromFile(outfile);
		boolean success_flag = mFileAdapter.move(inUri, outUri);
		if (!success_flag) {
			return ok;
		}
		String thumbnail_url = newThumbnail(guid, outUri);
		Media media = newMedia(guid, 1, outUri.toString(), thumbnail_url, "");
		try {
			BitmapFactory.Options options = Util.getImageOptions(this, outUri);
			if (options != null) {
				JSONObject json = media.getJSONParams();
				json.put("width", options.outWidth);
				json.put("height", options.outHeight);
				media.setJSONParams(json);
			}
		} catch (JSONException e) {
			Util.logE("json error,maybe key is null :" + e.getMessage());
		}
		mMediaDbAdapter.insertMedia(media);
		showMediaList();
		ok = true;

		return ok;
	}

	/**
	 * The map activity returns an image URI as data, plus a two-int geopoint, city and district.
	 * The description joins city and district with missing parts as empty, so city "A" and a null
	 * district give "A". The JSON params keep city, district, the geopoint as a two-element array,
	 * and the image size.
	 */
	private boolean handleBaiduMapResult(int result_code, Intent result) {
		boolean ok = false;
		Uri inUri = result.getData();
		if (inUri == null) {
			Util.logE("output file is null");
			return ok;
		}
		int[] geopoint = result.getIntArrayExtra("geopoint");
		String city = result.getStringExtra("city");
		String district = result.getStringExtra("district");
		if (geopoint == null || geopoint.length != 2) {
			return ok;
		}
		String guid = Util.generateMediaUUID(mUserID);
		File outfile = mFileAdapter.getMediaFile(mSelectedBookUUID, guid, "jpg");
		if (outfile == null) {
			return ok;
		}
		Uri outUri = Uri.fromFile(outfile);
		boolean success_flag = mFileAdapter.move(inUri, outUri);
		if (!success_flag) {
			return ok;
		}
		String thumbnail_url = newThumbnail(guid, outUri);
		Media media = newMedia(guid, 4, outUri.toString(), thumbnail_url,
				String.format("%s%s", (city != null ? city : ""), (district != null ? district : "")));
		try {
			JSONObject json = media.getJSONParams();
			if (city != null) {
				json.put("city", city);
			}
			if (district != null) {
				json.put("district", district);
			}

			JSONArray jsonArray = new JSONArray();
			jsonArray.put(geopoint[0]);
			jsonArray.put(geopoint[1]);

			json.put("geopoint", jsonArray);

			BitmapFactory.Options options = Util.getImageOptions(this, outUri);
			if (options != null) {
				json.put("width", options.outWidth);
				json.put("height", options.outHeight);
			}
			media.setJSONParams(json);
		} catch (JSONException e) {
			Util.logE("json error,maybe key is null :" + e.getMessage());
		}
		mMediaDbAdapter.insertMedia(media);
		showMediaList();
		ok = true;
		return ok;
	}

	/**
	 * Works out the type string handed to getMediaFile. For an imported file URI, it is "/" plus
	 * the extension: /x/a.m4a gives "/m4a". For other imported URIs, it is the resolver's MIME
	 * type, such as audio/mpeg, and video imports must start with "video". Captured or recorded
	 * media get 3gp, mp3 or mp4 by media type, and any other type returns false.
	 */
	private boolean handleMediaResult(int result_code, Intent result, int media_type, boolean from_import) {
		boolean ok = false;
		if (result == null) {
			return ok;
		}
		Uri inUri = result.getData();
		if (inUri == null) {
			return ok;
		}
		String type = "";
		if (from_import) {
			if (inUri.getScheme().equalsIgnoreCase("file")) {
				Pattern pattern = Pattern.compile(".+\\.(\\w+)$");
				Matcher matches = pattern.matcher(inUri.getPath());
				if (matches.matches()) {
					type = "/" + matches.group(1);
				}
			} else {
				type = getContentResolver().getType(inUri);
				if (media_type == 2) {
					if (type != null && !type.startsWith("video")) {
						Util.toastShort(this, rString(R.string.import_video_again));
						return ok;
					}
				}
				type = type != null ? type : "";
			}
		} else {
			if (media_type == 3) {
				type = "3gp";
			} else if (media_type == 5) {
				type = "mp3";
			} else if (media_type == 2) {
				type = "mp4";
			} else {
				return ok;
			}
		}
		String guid = Util.generateMediaUUID(mUserID);
		File outfile = mFileAdapter.getMediaFile(mSelectedBookUUID, guid, type);
		// The returned URI of the copy replaces the source; null means the copy failed and no row
		// is inserted.
		inUri = Util.copyMediaFile(this, inUri, outfile);

		if (inUri == null) {
			Util.toastShort(getApplicationContext(), rString(R.string.import_failed));
			return ok;
		} else {
			Util.logD("new media file:" + inUri.toString());
		}

		Media media = newMedia(guid, media_type, inUri.toString(), "", "");
		mMediaDbAdapter.insertMedia(media);
		showMediaList();
		ok = true;
		return ok;
	}

	/**
	 * Returns "" when no thumbnail could be made or no target file exists, null when moving it
	 * fails, and the file URI string otherwise. The thumbnail is filed under the same UUID with
	 * type thumb_jpg.
	 */
	private String newThumbnail(String guid, Uri uri) {
		String thumbnail_url = null;
		Uri tmpUri = Util.saveThumbnail(this, uri);
		if (tmpUri == null) {
			thumbnail_url = "";
		} else {
			File thumbnail = mFileAdapter.getMediaFile(mSelectedBookUUID, guid, "thumb_jpg");
			if (thumbnail == null) {
				thumbnail_url = "";
			} else {
				Uri outUri = Uri.fromFile(thumbnail);
				boolean success = mFileAdapter.move(tmpUri, outUri);
				Util.logD("new thumbnail,  url = " + outUri.getPath());
				thumbnail_url = success ? outUri.toString() : null;
			}
		}
		return thumbnail_url;
	}

	/**
	 * Ties the media to the current content and the selected book at this moment, with JSON params
	 * starting as "{}".
	 */
	private Media newMedia(String uuid, int type, String filename, String thumbnail, String description) {
		return new Media(uuid, mContentUUID, mSelectedBookUUID, filename, thumbnail, type, description, "{}",
				mUserID);
	}

	/**
	 * For a new draft, the row and its file go at once through InputManager. When editing existing
	 * content, the row is kept with flags set and is replaced.
	 */
	protected void deleteMedia(Media media) {
		if (mMode == 1) {
			new InputManager(this).deleteMediaAndFile(media);
		} else {
			// mark as deleted and needing sync
			media.setDeleteFlag(1);
			media.setSyncFlag(1);
			mMediaDbAdapter.replaceMedia(media);
		}
	}

	/**
	 * In edit mode, a media row not yet flagged for sync is marked for it before the row is
	 * replaced; a new draft leaves the flag as is.
	 */
	protected void editMedia(Media media) {
		if (mMode == 2 && media.getSyncFlag() == 0) {
			media.setSyncFlag(1);
		}
		mMediaDbAdapter.replaceMedia(media);
	}

	/**
	 * True if any of book, date, title or description differs from the loaded or draft row; media
	 * changes are not compared here.
	 */
	boolean hasContentChanged() {
		return !(mContent.getBookUUID().equals(mSelectedBookUUID) && mContent.getContentTime().equals(mContentDate)
				&& mContent.getTitle().equals(mTitleText.getText().toString()) && mContent.getDescription().equals(
				mDescriptionText.getText().toString()));
	}

	/**
	 * An empty title falls back to the hint. A leading time of one or two digits each sets the
	 * entry's hour and minute and zeroes the seconds, and the rest becomes the title: "9:05
	 * Breakfast" gives 09:05:00 on the entry date with title "Breakfast". The row is then replaced
	 * with delete flag 0 and sync flag 1.
	 */
	private void saveContentToDB() {
		String title = mTitleText.getText().toString();
		if (title.equals("")) {
			title = mTitleText.getHint().toString();
		}
		Pattern pattern = Pattern.compile("^(\\d{1,2})\\:(\\d{1,2})\\s*(.*)$");
		Matcher matcher = pattern.matcher(title);
		if (matcher.matches()) {
			try {
				mContentDate.set(Calendar.HOUR_OF_DAY, Integer.parseInt(matcher.group(1)));
				mContentDate.set(Calendar.MINUTE, Integer.parseInt(matcher.group(2)));
				mContentDate.set(Calendar.SECOND, 0);
				title = matcher.group(3);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		mContent.setContentTime(mContentDate);
		mContent.setTitle(title);
		mContent.setDescription(mDescriptionText.getText().toString());
		mContent.setDeleteFlag(0);
		mContent.setSyncFlag(1);
		mContent.setBookUUID(mSelectedBookUUID);
		mContentDbAdapter.replaceContent(mContent);
	}

	/**
	 * When the description is over the limit, nothing is saved and the screen stays open.
	 * Otherwise the row is written and returned to the caller as the "content" extra with
	 * RESULT_OK.
	 */
	public void saveAndExit() {
		if (exceedTextLimit()) {
			RequireVipDialog requireVipDialog = new RequireVipDialog(this,
					rString(R.string.text_per_content_limit_reached));
			requireVipDialog.show();
		} else {
			saveContentToDB();
			if (mOnCloseListener != null) {
				mOnCloseListener.OnFinish(mContent);
			}
			if (mContent != null) {
				Intent intent = new Intent();
				intent.putExtra("content", mContent);
				setResult(RESULT_OK, intent);
			} else {
				setResult(RESULT_OK);
			}
			finish();
		}
	}

	/**
	 * Compares the description length in chars with the per-content limit from KVDbAdapter: a
	 * limit of 500 and 501 chars gives true.
	 */
	public boolean exceedTextLimit() {
		int limit = KVDbAdapter.getInstance(this).getTextPerContent();
		return (mDescriptionText.getText().length() > limit);
	}

	/**
	 * Only mode 1 deletes the row, which is the draft inserted by newDraftContent. In mode 2,
	 * media added, edited or deleted are already written and stay.
	 */
	public void cancelAndExit() {
		if (mOnCloseListener != null) {
			mOnCloseListener.OnCancel(mContent);
		}
		if (mMode == 1) {
			new InputManager(this).deleteContent(mContent);
		}
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * A new entry closes without asking only when its fields are unchanged and it has no media. An
	 * existing entry asks only when its fields changed, since its media changes are already
	 * written.
	 */
	public void willCancelAndExit() {
		if (mMode == 1) {
			if (!hasContentChanged() && (mMediaList.size() <= 0)) {
				cancelAndExit();
			} else {
				showDialog(DIALOG_CANCEL_CONFIRM);
			}
		} else {
			if (hasContentChanged()) {
				showDialog(DIALOG_CANCEL_CONFIRM);
			} else {
				cancelAndExit();
			}
		}
	}

	@Override
	public void onBackPressed() {
		willCancelAndExit();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Unknown ids return null.
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_DATE_PICK:
			dialog = createDatePickerDialog();
			break;
		case DIALOG_CANCEL_CONFIRM:
			dialog = createConfirmDialog();
			break;
		case DIALOG_LONG_CLICK_MENU:
			dialog = createLongClickMenuDialog();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	private Dialog createDatePickerDialog() {
		DatetimePickerDialog datePicker = new DatetimePickerDialog(this, R.style.dialog, mContentDate);
		datePicker.setOnDateTimeChangedListener(dateSetListener);
		return datePicker;
	}

	/**
	 * The dialog cannot be dismissed by touching outside or pressing back, so the user must pick:
	 * the positive button discards through cancelAndExit, the negative one stays on the screen.
	 */
	private Dialog createConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(rString(R.string.content_not_yet_saved)).setCancelable(false)
				.setPositiveButton(rString(R.string.back), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						cancelAndExit();
					}
				}).setNegativeButton(rString(R.string.leave_here), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		return builder.create();
	}

	private String rString(int id) {
		return Util.getLocaleString(getApplicationContext(), id);
	}

	/**
	 * Built once and cached; a tap on menu row i starts inputMedia with IMPORT_MENU_HANDLERS[i].
	 */
	private Dialog getImportMenuDialog() {
		if (mImportMenuDialog != null) {
			return mImportMenuDialog;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(rString(R.string.add_file));
		builder.setItems(new CharSequence[] { rString(R.string.photo), rString(R.string.voice),
				rString(R.string.take_photo) }, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int index) {
				inputMedia(IMPORT_MENU_HANDLERS[index]);
			}
		});
		builder.setNegativeButton(rString(R.string.cancel), null);
		mImportMenuDialog = builder.create();
		return mImportMenuDialog;
	}

	/**
	 * After confirmation, the media at mMediaListPosition, set by the long click, is deleted and
	 * the list is reloaded from the database.
	 */
	private void showDeleteMediaDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(rString(R.string.sure_to_delete)).setTitle(rString(R.string.info)).setCancelable(false)
				.setPositiveButton(rString(R.string.confirm), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						deleteMedia(getCurrentMedia());
						Util.toastShort(getApplicationContext(), rString(R.string.deleted));
						showMediaList();
					}
				}).setNegativeButton(rString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Row 0 opens the delete confirmation and row 1 opens the edit dialog, both acting on the
	 * long-clicked media.
	 */
	private Dialog createLongClickMenuDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("");
		String[] items = new String[] { rString(R.string.delete), rString(R.string.edit) };
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0:
					showDeleteMediaDialog();
					break;
				case 1:
					mEditMediaDialog.show(getCurrentMedia());
					break;
				}
			}

		});
		builder.setNegativeButton(rString(R.string.cancel), null);
		return builder.create();
	}
}
