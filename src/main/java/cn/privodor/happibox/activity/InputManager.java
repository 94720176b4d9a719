/*
 * Routes the host activity's requests to add, edit, show, delete and view content into activities
 * started for a result, and decides whether there is local data worth syncing. Adding starts at
 * addNewContent, which stores the optional date in mContentDate and dispatches by InputType to a
 * handler. Each handler builds an EditContentActivity intent carrying a media_from code and starts
 * it with a matching request code. The import menu dialog is built once, cached, and maps its item
 * positions through IMPORT_MENU_HANDLERS back into addNewContent. Deleting removes each media row
 * and its file-scheme files before the content row.
 */
package cn.privodor.happibox.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import cn.privodor.happibox.common.NetworkManager;
import cn.privodor.happibox.common.Util;
import cn.privodor.happibox.data.FileAdapter;
import cn.privodor.happibox.data.IContentList;
import cn.privodor.happibox.db.BookDbAdapter;
import cn.privodor.happibox.db.ContentDbAdapter;
import cn.privodor.happibox.db.KVDbAdapter;
import cn.privodor.happibox.db.MediaDbAdapter;
import cn.privodor.happibox.db.UserPrefDbAdapter;
import cn.privodor.happibox.map.BaiduMapActivity;
import cn.privodor.happibox.model.Content;
import cn.privodor.happibox.model.Media;
import cn.privodor.happibox.widget.ImgPopupWindow;
import cn.brivotor.recollection.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InputManager {
	private Activity mActivity;
	private AlertDialog mImportMenuDialog;

	public InputManager(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Keeps no state across recreation: the bundle is empty, so neither mContentDate nor the
	 * cached dialog is carried over.
	 */
	public Bundle saveState() {
		return new Bundle();
	}

	/**
	 * Reads nothing, matching the empty bundle from saveState.
	 */
	public void restoreState(Bundle map) {
	}

	public enum InputType {
		INPUT_TYPE_IMPORT_MENU,
		INPUT_TYPE_IMPORT_MUSIC,
		INPUT_TYPE_IMPORT_VOICE,
		INPUT_TYPE_IMPORT_PHOTO,
		INPUT_TYPE_IMPORT_VIDEO,
		INPUT_TYPE_TAKE_PHOTO,
		INPUT_TYPE_TAKE_VIDEO,
		INPUT_TYPE_RECORD_VOICE,
		INPUT_TYPE_GET_LOCATION,
		INPUT_TYPE_EDIT_TEXT,
		INPUT_TYPE_EDIT_STORY
	}

	/**
	 * Overwritten by every addNewContent call, including with null, so a date from an earlier call
	 * is never reused by a later call made without one.
	 */
	private Calendar mContentDate = null;
	/**
	 * Indexed by the position of the tapped item in the import dialog, so its order must match the
	 * labels built there: photo at 0, voice at 1. A new menu item needs an entry at the same index
	 * here.
	 */
	final InputType [] IMPORT_MENU_HANDLERS = {
			InputType.INPUT_TYPE_IMPORT_PHOTO,
			InputType.INPUT_TYPE_IMPORT_VOICE
	};

	public static final int RESULT_OK = Activity.RESULT_OK;
	public static final int RESULT_CANCELED = Activity.RESULT_CANCELED;

	public void addNewContent(InputType input_type) {
		addNewContent(input_type, null);
	}
	
	/**
	 * For example, addNewContent(INPUT_TYPE_EDIT_TEXT, date) stores date, dispatches to
	 * handleEditText, and the intent carries it as the "datetime" extra.
	 */
	public void addNewContent(InputType input_type, Calendar createDate) {
		mContentDate = createDate;
		handleAddNewContent(input_type);
	}
	
	public void editContent(Content content) {
		// A null content starts nothing; otherwise EditContentActivity opens in mode 2 with the
		// content's uuid, unlike creation, which uses mode 1.
		if (content != null) {
			Intent intent = newEditContentIntent(content);
			startActivityForResult(intent, EditContentActivity.REQUEST_CODE_EDIT_TEXT);
		}
	}
	
	public void deleteContent(Content content) {
		// Each media row of the content is deleted, together with its files, before the content
		// row itself; content must be non-null.
		List<Media> mediaList = MediaDbAdapter.getInstance(mActivity).selectMediaListByContentUUID(content.getContentUUID());
		for (Media media : mediaList) {
			deleteMediaAndFile(media);
		}
		ContentDbAdapter.getInstance(mActivity).deleteContent(content);
	}
	
	/**
	 * first delete the media in database, then delete the media file in file system
	 * @param media
	 */
	public void deleteMediaAndFile(Media media) {
		MediaDbAdapter.getInstance(mActivity).deleteMedia(media);
		// Only URLs with the file scheme are removed from storage (see deleteMediaFile); other
		// URLs leave storage untouched.
		deleteMediaFile(media.getThumbnailURL());
		deleteMediaFile(media.getMediaURL());
	}
	
	public void showContent(IContentList iContentList, Content content) {
		if (iContentList == null) {
			Util.logE("iContentList is null");
			return;
		}
		
		// The list is handed over through a static setter before the start, and the intent carries
		// only the uuid. Content must be non-null even though the list is checked.
		ShowContentActivity.setExtraIContentList(iContentList);
		Intent intent = newIntent(ShowContentActivity.class);
		intent.putExtra("content_uuid", content.getContentUUID());
		startActivityForResult(intent, EditContentActivity.REQUEST_CODE_EDIT_TEXT);
		// This transition applies to the activity start just made, so it has to come right after
		// startActivityForResult.
		mActivity.overridePendingTransition(R.anim.slide_in_right,
				R.anim.slide_out_left);
	}
	
	public boolean hasPostData() {
		// True as soon as any query finds updated rows, so later queries are skipped. Media
		// updates queried with 2 count only on Wi-Fi and with a storage access token present.
		return UserPrefDbAdapter.getInstance(mActivity).selectUpdatedUserPref().size() > 0
				|| BookDbAdapter.getInstance(mActivity).selectUpdatedBookList().size() > 0
				|| ContentDbAdapter.getInstance(mActivity).selectUpdatedContentList().size() > 0
				|| MediaDbAdapter.getInstance(mActivity).selectUpdatedMediaList(1).size() > 0
				|| (NetworkManager.getInstance(mActivity).isWifi()
						&& UserPrefDbAdapter.getInstance(mActivity).getBaiduStorageAccessToken() != null
						&& MediaDbAdapter.getInstance(mActivity).selectUpdatedMediaList(2).size() > 0);
	}

	public boolean shouldModifySync() {
		// hasPostData runs last, so its database queries are skipped when the sync flag is off or
		// the device is offline.
		return KVDbAdapter.getInstance(mActivity).shouldModifySync()
				&& !NetworkManager.getInstance(mActivity).isOffline()
				&& hasPostData();
	}
	
	private void handleAddNewContent(InputType input_type) {
		// INPUT_TYPE_EDIT_STORY has no case and falls to default, so it starts nothing.
		switch (input_type) {
		case INPUT_TYPE_IMPORT_MENU:
			handleImportMenu();
			break;

		case INPUT_TYPE_IMPORT_MUSIC:
			handleImportMusic();
			break;

		case INPUT_TYPE_IMPORT_VOICE:
			handleImportVoice();
			break;

		case INPUT_TYPE_IMPORT_PHOTO:
			handleImportPhoto();
			break;

		case INPUT_TYPE_IMPORT_VIDEO:
			handleImportVideo();
			break;

		case INPUT_TYPE_TAKE_PHOTO:
			handleTakePhoto();
			break;

		case INPUT_TYPE_TAKE_VIDEO:
			handleTakeVideo();
			break;

		case INPUT_TYPE_RECORD_VOICE:
			handleRecordVoice();
			break;

		case INPUT_TYPE_GET_LOCATION:
			handleGetLocation();
			break;

		case INPUT_TYPE_EDIT_TEXT:
			handleEditText();
			break;

		default:
			break;
		}
	}

	private void handleImportPhoto() {
		// Import and take-photo share REQUEST_CODE_EDIT_PHOTO, so a result handler cannot tell
		// them apart by request code alone. The media_from extra is what differs.
		Intent intent = newCreateContentIntent(EditContentActivity.REQUEST_CODE_IMPORT_PHOTO);
		startActivityForResult(intent, EditContentActivity.REQUEST_CODE_EDIT_PHOTO);
	}

	private void handleTakePhoto() {
		Intent intent = newCreateContentIntent(EditContentActivity.REQUEST_CODE_TAKE_PHOTO);
		startActivityForResult(intent, EditContentActivity.REQUEST_CODE_EDIT_PHOTO);
	}

	private void handleImportMusic() {
		Intent intent = newCreateContentIntent(EditContentActivity.REQUEST_CODE_IMPORT_MUSIC);
		startActivityForResult(intent, EditContentActivity.REQUEST_CODE_EDIT_MUSIC);
	}

	private void handleImportVoice() {
		Intent intent = newCreateContentIntent(EditContentActivity.REQUEST_CODE_IMPORT_VOICE);
		startActivityForResult(intent, EditContentActivity.REQUEST_CODE_EDIT_VOICE);
	}

	private void handleImportVideo() {
		Intent intent = newCreateContentIntent(EditContentActivity.REQUEST_CODE_IMPORT_VIDEO);
		startActivityForResult(intent, EditContentActivity.REQUEST_CODE_EDIT_VIDEO);
	}

	private void handleTakeVideo() {
		Intent intent = newCreateContentIntent(EditContentActivity.REQUEST_CODE_TAKE_VIDEO);
		startActivityForResult(intent, EditContentActivity.REQUEST_CODE_EDIT_VIDEO);
	}

	private void handleRecordVoice() {
		Intent intent = newCreateContentIntent(EditContentActivity.REQUEST_CODE_RECORD_VOICE);
		startActivityForResult(intent, EditContentActivity.REQUEST_CODE_EDIT_VOICE);
	}

	private void handleGetLocation() {
		Intent intent = newCreateContentIntent(EditContentActivity.REQUEST_CODE_GET_LOCATION);
		startActivityForResult(intent, EditContentActivity.REQUEST_CODE_EDIT_LOCATION);
	}

	private void handleEditText() {
		// Passes 0 as media_from instead of one of the request code constants used by the other
		// handlers.
		Intent intent = newCreateContentIntent(0);
		if (mContentDate != null) {
			intent.putExtra("datetime", mContentDate);
		}
		startActivityForResult(intent, EditContentActivity.REQUEST_CODE_EDIT_TEXT);
	}

	public void handleImportMenu() {
		// The same cached dialog is shown on every call.
		getImportMenuDialog().show();
	}

	private Intent newEditContentIntent(Content content) {
		Intent intent = newIntent(EditContentActivity.class);
		intent.putExtra("mode", 2);
		intent.putExtra("content_uuid", content.getContentUUID());
		return intent;
	}
	
	private Intent newCreateContentIntent(int media_from) {
		Intent intent = newIntent(EditContentActivity.class);
		intent.putExtra("mode", 1);
		intent.putExtra("media_from", media_from);
		if (mContentDate != null) {
			intent.putExtra("datetime", mContentDate);
		}
		return intent;
	}
	
	/**
	 * Only a URL whose scheme is "file", in any case, is deleted. A null string, a string without
	 * a scheme, or any other scheme such as content is ignored.
	 */
	public void deleteMediaFile(String uriString) {
		if (uriString != null) {
			final Uri uri = Uri.parse(uriString);
			if (uri != null) {
				String scheme = uri.getScheme();
				if (scheme != null && scheme.equalsIgnoreCase("file")) {
					FileAdapter.getInstance(mActivity).delete(uri);
					Util.logD("delete file: " + uriString);
				}
			}
		}
	}
	
	/**
	 * Types 1 and 4 open the image popup over the whole list; 2, 3 and 5 view just the item; any
	 * other type does nothing. pos must be a valid index into mediaList.
	 */
	public void viewMediaFileList(List<Media> mediaList, int pos, ImgPopupWindow ipw) {
		if (mediaList != null) {
			Media media = mediaList.get(pos);
			int media_type = media.getMediaType();
			switch (media_type) {
			case 1:
			case 4:
				viewImageList(mediaList, pos, ipw);
				break;
			case 2:
			case 3:
			case 5:
				viewMediaFile(mediaList.get(pos), ipw);
				break;
			}
		}
	}
	
	private void viewImageList(List<Media> mediaList, int pos, ImgPopupWindow ipw) {
		// Builds a list of only the type 1 and 4 items whose file exists, then finds the selected
		// item in it. For example, [image A with missing file, image B, video C, image D] with pos
		// 3 gives [B, D] and newPos 1.
		if (mediaList != null && pos >= 0 && pos < mediaList.size() && ipw != null) {
			Media selectedMedia = mediaList.get(pos);
			List<Media> goodMediaList = new ArrayList<Media>();
			for (Media media : mediaList) {
				int media_type = media.getMediaType();
				switch (media_type) {
				case 1:
				case 4:
					// The existence check clears the stored URL of each missing file as a side
					// effect, so browsing the list also updates the database.
					if (getMediaUriIfFileExist(media) != null) {
						goodMediaList.add(media);
					}
					break;
				}
			}
			int newPos = goodMediaList.indexOf(selectedMedia);
			// -1 means the selected item itself had no URI or a missing file, so a toast is shown
			// instead of the popup.
			if (newPos == -1) {
				Util.toastShort(mActivity, rString(R.string.file_not_found));
			} else {
				ipw.showPopupWindow(goodMediaList, newPos);
			}
		}
	}
	
	public void viewMediaFile(Media media, ImgPopupWindow ipw) {
		if (media != null) {
			final Uri uri = media.getMediaUri();
			if (uri != null) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				int type = media.getMediaType();
				switch (type) {
				case 2:
					intent.setDataAndType(uri, "video/*");
					try {
						// When no installed app can play the URI, a toast is shown instead of
						// letting the exception end the activity.
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
						Util.toastShort(mActivity, rString(R.string.video_player_not_found));
					}
					break;

				case 3:
				case 5:
					intent.setDataAndType(uri, "audio/*");
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
						Util.toastShort(mActivity, rString(R.string.audio_player_not_found));
					}
					break;

				case 1:
				case 4:
					// Images get a file check first; a missing file or a null popup shows nothing
					// and gives no message.
					Uri goodUri = getMediaUriIfFileExist(media);
					if (goodUri != null && ipw != null) {
						ipw.showPopupWindow(goodUri, media.getDescription());
					}
					break;
				}
			}
		}
	}
	
	/**
	 * A missing file has its URL cleared in the database as a side effect, so later lookups see no
	 * URI. Returns null both for no URI and for a missing file. A content URI names no file and is
	 * returned as it is.
	 */
	public Uri getMediaUriIfFileExist(Media media) {
		final Uri uri = media.getMediaUri();
		Uri ret = null;
		if (uri != null) {
			File file = new File(uri.getPath());
			// A content-scheme URI skips the existence check; any other scheme, such as file, is
			// checked on disk.
			if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) && !file.exists()) {
				media.setMediaURL("");
				MediaDbAdapter.getInstance(mActivity).replaceMedia(media);
			} else {
				ret = uri;
			}
		}
		return ret;
	}
	
	public void viewBaiduMap(Media media) {
		// Only type 4 opens the map, in view-only mode, with optional city, district and geopoint
		// taken from the params JSON. For example, {"city":"X","geopoint":[1,2]} adds city "X" and
		// int[]{1,2}. A geopoint array without exactly two entries returns without starting the
		// map. On a JSON error, the map still starts with the extras gathered so far.
		if (media.getMediaType() == 4) {
			Intent intent = newIntent(BaiduMapActivity.class);
			intent.putExtra("view_only", true);
			// get latitude and longitude of geopoint from param;
			try {
				JSONObject json = new JSONObject(media.getParams());
				if (json.has("city")) {
					intent.putExtra("city", json.getString("city"));
				}
				if (json.has("district")) {
					intent.putExtra("district", json.getString("district"));
				}
				if (json.has("geopoint")) {
					JSONArray array = json.getJSONArray("geopoint");
					if (array.length() != 2) {
						return;
					}
					int latlng[] = {(Integer) array.get(0), (Integer) array.get(1)};
					intent.putExtra("geopoint", latlng);
				}
			} catch (JSONException e) {
				Util.logE("json error,maybe key is null :" + e.getMessage());
			}
			startActivity(intent);
		}
	}
	
	public Intent importMediaIntent(String mimeType) {
		// Builds a picker intent for openable content of the given MIME type; the caller starts
		// it.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType(mimeType);
		return intent;
	}
	
	private Dialog getImportMenuDialog() {
		// Built once per InputManager, with its labels resolved at build time.
		if (mImportMenuDialog != null) {
			return mImportMenuDialog;
		}

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				mActivity);
		alertDialogBuilder.setTitle(rString(R.string.importx));
		alertDialogBuilder.setItems(new CharSequence[] {
				rString(R.string.photo), rString(R.string.voice) },
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						// The tapped position selects the input type, and passing mContentDate
						// keeps the date from the call that opened the menu.
						addNewContent(IMPORT_MENU_HANDLERS[item], mContentDate);
					}
				});
		// A null listener means cancel just dismisses the dialog.
		alertDialogBuilder.setNegativeButton(rString(R.string.cancel), null);

		mImportMenuDialog = alertDialogBuilder.create();
		return mImportMenuDialog;
	}

	private Intent newIntent(Class<?> clazz) {
		return new Intent(mActivity, clazz);
	}

	/**
	 * Every start in this class goes through these wrappers to the host activity, so results come
	 * back to the host's onActivityResult.
	 */
	protected void startActivityForResult(Intent intent, int requestCode) {
		mActivity.startActivityForResult(intent, requestCode);
	}

	public void startActivityForResult(Class<?> clazz, int requestCode) {
		final Intent intent = newIntent(clazz);
		mActivity.startActivityForResult(intent, requestCode);
	}

	protected void startActivity(Class<?> clazz) {
		final Intent intent = newIntent(clazz);
		mActivity.startActivity(intent);
	}

	/**
	 * Passes ActivityNotFoundException on to the caller; viewMediaFile catches it to show a toast.
	 */
	protected void startActivity(Intent intent) throws ActivityNotFoundException {
		mActivity.startActivity(intent);
	}

	protected Intent getIntent() {
		return mActivity.getIntent();
	}

	private String rString(int id) {
		return Util.getLocaleString(mActivity, id);
	}
}
