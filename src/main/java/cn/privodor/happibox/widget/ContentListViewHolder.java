/*
 * Binds a ListView to a list of content records and their media by turning each
 * ContentWithMediaList into a map of display values, keyed by the names given to
 * ImageSimpleAdapter. contentList and listViewHashList are filled together by loadListViewData, so
 * row i of one always matches row i of the other. Taps and long taps store the row index in
 * mListViewPosition. Each tap is then offered to an optional OnContentListItemListener; if there
 * is none, or it returns false, the built-in view, edit, delete, copy, share and lock actions run.
 * Each action reads its row again through getCurrentContent, and write actions first check the
 * current user's write permission on the content's book.
 */
package cn.privodor.happibox.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.privodor.happibox.activity.InputManager;
import cn.privodor.happibox.common.Util;
import cn.privodor.happibox.data.IContentList;
import cn.privodor.happibox.data.PreferenceAdapter;
import cn.privodor.happibox.db.BookDbAdapter;
import cn.privodor.happibox.db.ContentDbAdapter;
import cn.privodor.happibox.db.MediaDbAdapter;
import cn.privodor.happibox.lib.ImageSimpleAdapter;
import cn.privodor.happibox.model.Content;
import cn.privodor.happibox.model.ContentWithMediaList;
import cn.privodor.happibox.model.Media;
import cn.brivotor.recollection.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ContentListViewHolder {
	// 用于列表
	public ListView listView;
	/**
	 * Two-digit day of month and short weekday name in the default locale, filled into the
	 * day_of_month and day_of_week slots of every row.
	 */
	final SimpleDateFormat dayOfMonthFormat = new SimpleDateFormat("dd", Locale
			.getDefault());
	final SimpleDateFormat dayOfWeekFormat = new SimpleDateFormat("E", Locale
			.getDefault());
	/**
	 * Its pattern comes from a string resource, so it can only be built in the constructor once
	 * mContext is set.
	 */
	final SimpleDateFormat fullFormat;

	/**
	 * Row of the last tap, long tap or image tap; every menu action and refreshListViewCurrentItem
	 * work on this row, and it starts at 0.
	 */
	private int mListViewPosition = 0;

	public ImageSimpleAdapter listViewAdapter;
	/**
	 * The adapter holds this exact list, so it is cleared and refilled in place rather than
	 * replaced; replacing it would leave the adapter showing the old rows.
	 */
	public List<Map<String, Object>> listViewHashList = new ArrayList<Map<String, Object>>();
	public List<ContentWithMediaList> contentList;
	private Context mContext;
	/**
	 * Read once in the constructor; all permission checks use this value, so a later change of
	 * current user is not picked up by this holder.
	 */
	int userID = 0;

	/**
	 * Chooses what setListViewItem puts in the created_member_name slot; a new status only shows
	 * in rows built after the next load or row refresh.
	 */
	public enum FootBarStatus {
		GONE, DATE, MEMBER_NAME
	}

	private FootBarStatus mFootBarStatus = FootBarStatus.GONE;

	public void setFootBarStatus(FootBarStatus mFootBarStatus) {
		this.mFootBarStatus = mFootBarStatus;
	}

	/**
	 * The context must be an Activity, because init casts it to build InputManager; fullFormat is
	 * set before init runs.
	 */
	public ContentListViewHolder(Context context, ListView listView) {
		this.mContext = context;
		this.listView = listView;
		userID = PreferenceAdapter.getInstance(mContext).getCurrentUserID();
		fullFormat = new SimpleDateFormat(rString(R.string.yyyyMMdd), Locale
				.getDefault());
		init();
	}

	/**
	 * Extra args are passed through to Util.getLocaleString for formatted resource strings.
	 */
	private String rString(int resID, Object... args) {
		return Util.getLocaleString(mContext, resID, args);
	}

	private IContentList iContentList;

	public void setIContentList(IContentList iContentList) {
		this.iContentList = iContentList;
	}

	public IContentList getIContentList() {
		return this.iContentList;
	}

	private InputManager mInputManager;

	/**
	 * The key array and the view ID array are matched by position, so the key at index 4 fills
	 * R.id.media_preview_image; both arrays must change together.
	 */
	private void init() {
		mMaskPopupWindow = new ImgPopupWindow(mContext, listView);
		mInputManager = new InputManager((Activity) mContext);
		listViewAdapter = new ImageSimpleAdapter(mContext, listViewHashList,
				R.layout.content_list_item, new String[] { "day_of_month",
						"day_of_week", "title_text", "description_text",
						"media_preview_image", "media_count", "file_icon",
						"book_name", "created_member_name" }, new int[] {
						R.id.day_of_month, R.id.day_of_week, R.id.title_text,
						R.id.description_text, R.id.media_preview_image,
						R.id.media_count, R.id.file_icon, R.id.book_name,
						R.id.created_member_name });
		listView.setAdapter(listViewAdapter);
		listView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						mListViewPosition = position;
						// The listener gets the first chance; if it is absent or returns false,
						// the built-in menu opens. Returning true consumes the long tap so no
						// normal tap follows.
						if (onListItemListener == null
								|| !onListItemListener.onLongItemClick(parent,
										view, position, id, contentList
												.get(position))) {
							showLongClickMenuDialog();
						}
						return true;
					}
				});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				mListViewPosition = position;
				if (onListItemListener == null
						|| !onListItemListener.onItemClick(parent, view,
								position, id, contentList.get(position))) {
					showContent();
				}
			}
		});

		// A tap on a row's preview image opens the password dialog when the content is locked;
		// otherwise it opens the media viewer at index 0, and only when the row has at least one
		// media item.
		listViewAdapter
				.setOnImgTypeClickListener(new ImageSimpleAdapter.OnImgTypeClickListener() {
					@Override
					public void OnItemClick(View v, int position) {
						mListViewPosition = position;
						if (contentList.get(position).content.isLocked()) {
							showOpenLockDialog();
						} else {
							List<Media> mediaList = contentList.get(position).mediaList;
							if (mediaList.size() >= 1) {
								viewMediaFileList(mediaList, 0);
							}

						}
					}
				});
	}

	private ImgPopupWindow mMaskPopupWindow;

	private void viewMediaFileList(List<Media> mediaList, int startIdx) {
		mInputManager.viewMediaFileList(mediaList, startIdx, mMaskPopupWindow);
	}

	/**
	 * Returns null when the stored index is out of range, for example after the list was reloaded
	 * shorter than the last tapped row; every caller stops on null.
	 */
	private Content getCurrentContent() {
		if (mListViewPosition >= 0 && mListViewPosition < contentList.size()) {
			return contentList.get(mListViewPosition).content;
		}
		return null;

	}

	private void showContent() {
		Content content = getCurrentContent();
		if (content != null) {
			mInputManager.showContent(iContentList, content);
		}
	}

	// 检查写权限,没有写权限toast错误信息
	private boolean hasWritePermission(Content content) {
		// Looks up permission for the book the content belongs to and shows a short toast on
		// refusal, so callers only need to return.
		String book_uuid = content.getBookUUID();
		if (BookDbAdapter.getInstance(mContext).hasWritePermission(userID,
				book_uuid) == false) {
			Util.toastShort(mContext,
					rString(R.string.no_permission_to_operate_this_content));
			return false;
		}
		return true;
	}

	private void deleteContent() {
		Content content = getCurrentContent();
		if (content == null) {
			return;
		}
		if (!hasWritePermission(content)) {
			return;
		}
		// The dialog cannot be cancelled from outside, so only its two buttons close it.
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder
				.setMessage(rString(R.string.sure_to_delete))
				.setTitle(rString(R.string.info))
				.setCancelable(false)
				.setPositiveButton(rString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Deletion is a flag set to 1 and then saved and synced; the
								// record is not removed, and the list shows the change only after
								// a reload.
								content.setDeleteFlag(1);
								ContentDbAdapter.getInstance(mContext)
										.updateContentAndSync(content);
								// A listener returning true takes over the refresh; otherwise the
								// whole list is re-read from iContentList and redrawn.
								if (onListItemListener == null
										|| !onListItemListener.onDataChanged()) {
									loadListViewData();
									listViewAdapter.notifyDataSetChanged();
								}
							}
						})
				.setNegativeButton(rString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

		AlertDialog alert = builder.create();
		alert.show();
	}

	private void editContent() {
		Content content = getCurrentContent();
		if (content == null) {
			return;
		}
		if (!hasWritePermission(content)) {
			return;
		}
		mInputManager.editContent(content);
	}

	private void copyContent() {
		Content content = getCurrentContent();
		if (content == null) {
			return;
		}
		// The copy is inserted first and the new record is opened in the editor, so leaving the
		// editor still leaves the copy stored.
		Content newContent = ContentDbAdapter.getInstance(mContext)
				.copyInsertContent(content);
		mInputManager.editContent(newContent);
	}

	private void shareContent() {
		Content content = getCurrentContent();
		if (content == null) {
			return;
		}
		ShareContentDialog shareContentDialog = new ShareContentDialog(mContext);
		shareContentDialog.shareByMail(content);

	}

	private void lockContent(String lockName) {
		Content content = getCurrentContent();
		if (content == null) {
			return;
		}
		// 锁定内容
		if (!hasWritePermission(content)) {
			return;
		}
		// The lock name from the dialog is saved and synced, then only the current row is rebuilt,
		// so it shows the lock icon and lock name.
		content.lockContent(lockName);
		ContentDbAdapter.getInstance(mContext).updateContentAndSync(content);
		refreshListViewCurrentItem();
		return;
	}

	private void showLockContentDialog() {
		Content content = getCurrentContent();
		if (content == null) {
			return;
		}
		// 锁定内容输入对话框
		if (!hasWritePermission(content)) {
			return;
		}
		LockContentDialog lockContentDialog = new LockContentDialog(mContext);
		lockContentDialog.setLockName(content.getLockName());
		lockContentDialog
				.setOnInputResultListener(new LockContentDialog.OnInputResultListener() {
					public void onInputResult(String lockName) {
						lockContent(lockName);// 锁定内容
					}
				});
		lockContentDialog.show();
		return;
	}

	private void openLock() {
		Content content = getCurrentContent();
		if (content == null) {
			return;
		}
		// 打开锁定的内容（不保存）
		if (!hasWritePermission(content)) {
			return;
		}
		// Only the in-memory Content and its row change; with no database write the row shows its
		// real title, description and media count again.
		content.openLock();
		refreshListViewCurrentItem();
		return;
	}

	private void showOpenLockDialog() {
		// openLock runs when the dialog calls onInputResult; the row index used is whatever
		// mListViewPosition holds at that moment.
		InputPasswordDialog inputPasswordDialog = new InputPasswordDialog(
				mContext);
		inputPasswordDialog
				.setOnInputResultListener(new InputPasswordDialog.OnInputResultListener() {

					@Override
					public void onInputResult() {
						openLock();
					}

				});
		inputPasswordDialog.show();
		return;
	}

	private void removeLock() {
		Content content = getCurrentContent();
		if (content == null) {
			return;
		}
		// 解锁
		if (!hasWritePermission(content)) {
			return;
		}
		// Unlike openLock, this saves and syncs the unlocked state.
		content.removeLock();
		ContentDbAdapter.getInstance(mContext).updateContentAndSync(content);
		refreshListViewCurrentItem();
		return;
	}

	private void showRemoveLockDialog() {
		InputPasswordDialog inputPasswordDialog = new InputPasswordDialog(
				mContext);
		inputPasswordDialog
				.setOnInputResultListener(new InputPasswordDialog.OnInputResultListener() {

					@Override
					public void onInputResult() {
						removeLock();
					}
				});
		inputPasswordDialog.show();
		return;
	}

	private void showLongClickMenuDialog() {
		Content content = getCurrentContent();
		if (content == null) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("");
		// Locked content offers only the two lock actions; the switch cases use the same order as
		// the item array, so reordering one means reordering the other.
		if (content.isLocked()) {
			builder.setItems(new String[] { rString(R.string.open_lock),
					rString(R.string.remove_lock), },
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							switch (item) {
							case 0:
								showOpenLockDialog();// 内容锁定输入密码
								break;
							case 1:
								showRemoveLockDialog();// 解锁
								break;
							}
						}
					});
		} else {
			// Case numbers 0 to 5 follow this array: edit, delete, view, lock, copy, share.
			builder.setItems(new String[] { rString(R.string.edit),
					rString(R.string.delete), rString(R.string.view),
					rString(R.string.lock_on), rString(R.string.copy),
					rString(R.string.share) },
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							switch (item) {
							case 0:
								editContent();
								break;
							case 1:
								deleteContent();
								break;
							case 2:
								showContent();
								break;
							case 3:
								showLockContentDialog();// 内容锁定
								break;
							case 4:
								copyContent();
								break;
							case 5:
								shareContent();
								break;
							}
						}
					});
		}
		// A null listener makes Cancel just close the menu.
		builder.setNegativeButton(rString(R.string.cancel), null);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Rebuilds the existing map for the stored row in place, then redraws. Unlike
	 * getCurrentContent, it does no range check before reading the row.
	 */
	private void refreshListViewCurrentItem() {
		setListViewItem(listViewHashList.get(mListViewPosition),
				mListViewPosition);
		listViewAdapter.notifyDataSetChanged();
	}

	/**
	 * Per the escaping in setListViewItem, the string gone is read as a visibility keyword, so
	 * these entries hide the media count and description. The lock icon takes the preview slot,
	 * and the lock name replaces the title.
	 */
	private void setItemToLock(Map<String, Object> map, Content content) {
		map.put("media_gridview", "gone");
		map.put("media_count", "gone");
		map.put("media_preview_image", R.drawable.lock_icon);
		map.put("description_text", "gone");
		map.put("title_text", content.getLockName());
	}

	private final void setListViewItem(Map<String, Object> map, int contentListPosition) {
		Content content = contentList.get(contentListPosition).content;
		List<Media> mediaList = contentList.get(contentListPosition).mediaList;
		// getContentTime returns an object whose getTime result is passed to
		// SimpleDateFormat.format.
		map.put("day_of_month", dayOfMonthFormat.format(content.getContentTime()
				.getTime()));
		map.put("day_of_week", dayOfWeekFormat.format(content.getContentTime()
				.getTime()));
		map.put("book_name", "《" + content.getBookName() + "》 ");
		// With DATE, the slot shows the full date in the resource pattern; with MEMBER_NAME, it
		// shows the creator's name; with GONE, it holds the hide keyword.
		if (mFootBarStatus == FootBarStatus.GONE) {
			map.put("created_member_name", "gone");
		} else if (mFootBarStatus == FootBarStatus.DATE) {
			map.put("created_member_name", fullFormat.format(content
					.getContentTime().getTime()));
		} else if (mFootBarStatus == FootBarStatus.MEMBER_NAME) {
			map.put("created_member_name", content.getCreatedMemberName());
		}

		if (content.isLocked()) {
			setItemToLock(map, content);
		} else {
			String description = content.getDescription();
			if (description == null || description.equals("")) {
				description = "gone";
			} else {
				// 与可见性关键字相同的文字加空格，避免被当作可见性处理
				if (description.equals("gone") || description.equals("visible")
						|| description.equals("invisible")) {
					// For example, a description of exactly visible becomes visible with a
					// trailing space, so it is shown as text instead of changing the view's
					// visibility.
					description = description + " ";
				}
			}

			map.put("description_text", description);
			map.put("title_text", content.getTitleWithTime() + " ");
			// Defaults hide the preview, count and file icon; the block below overrides count and
			// icon only when there is media, for example 3 media items give media_count 3 and a
			// visible file icon.
			map.put("media_preview_image", "gone");
			map.put("media_count", "gone");
			map.put("file_icon", "gone");
			if (mediaList.size() > 0) {
				map.put("media_count", mediaList.size());
				map.put("file_icon", "visible");
			}
		}
	}

	/**
	 * Sets the given list as the current one and rebuilds all row maps in order. The caller must
	 * call notifyDataSetChanged afterwards, as deleteContent does.
	 */
	public void loadListViewData(List<ContentWithMediaList> contentList) {
		this.contentList = contentList;
		listViewHashList.clear();
		int size = contentList.size();
		for (int contentListPosition = 0; contentListPosition < size; contentListPosition++) {
			Map<String, Object> map = new HashMap<String, Object>();
			setListViewItem(map, contentListPosition);
			listViewHashList.add(map);
		}
	}

	/**
	 * Needs setIContentList to have been called first, because the data comes from
	 * iContentList.getData.
	 */
	public void loadListViewData() {
		contentList = iContentList.getData();
		loadListViewData(contentList);
	}

	/**
	 * Lists with fewer than two media items get an adapter with no items.
	 */
	protected ImageSimpleAdapter setMediaGridView(ContentListViewHolder holder,
			final List<Media> mediaList) {

		int size = mediaList.size();
		ImageSimpleAdapter adapter;
		if (size >= 2) {
			Util.logD("gridView, size= " + String.valueOf(size));

			List<Map<String, Object>> gridViewHashList = new ArrayList<Map<String, Object>>();

			// 数量除以3余1时跳过第一个
			int gridViewPosition = 0;
			// When the count leaves remainder 1 after division by 3, the first item is skipped so
			// the grid holds whole rows of three: 4 items give grid indexes 0 to 2 for media 1 to
			// 3, and 7 items show 6.
			if (mediaList.size() % 3 == 1) {
				gridViewPosition = 1;
			}
			int i;
			for (i = gridViewPosition; i < size; i++) {
				Media media = mediaList.get(i);
				Map<String, Object> mapForMedia = new HashMap<String, Object>();
				switch (media.getMediaType()) {
				case 1:
				case 4: {
					// Types 1 and 4 use the thumbnail file path when the file exists. Otherwise
					// they keep the invisiable marker, clear the stored URL and save the media
					// record, so later builds skip the file check for it.
					mapForMedia.put("thumbnail_icon", "invisiable");
					String url = media.getThumbnailURL();
					if (url != null && !url.equalsIgnoreCase("")) {
						Uri uri = Uri.parse(url);
						File file = new File(uri.getPath());
						if (file.exists()) {
							mapForMedia.put("thumbnail_icon", uri.getPath());
						} else {
							media.setThumbnailURL("");
							MediaDbAdapter.getInstance(mContext).replaceMedia(
									media);
						}
					}
				}
					break;
				case 2:
					mapForMedia.put("thumbnail_icon", R.drawable.video_icon_s);
					break;
				case 3:
					mapForMedia.put("thumbnail_icon", R.drawable.audio_icon_s);
					break;
				case 5:
					mapForMedia.put("thumbnail_icon", R.drawable.music_icon_s);
					break;
				default:
					mapForMedia.put("thumbnail_icon", "invisiable");
					break;
				}
				gridViewHashList.add(mapForMedia);
			}
			adapter = new ImageSimpleAdapter(mContext,
					gridViewHashList, R.layout.gridview_item,
					new String[] { "thumbnail_icon" },
					new int[] { R.id.thumbnail_icon });
			adapter
					.setOnImgTypeClickListener(new ImageSimpleAdapter.OnImgTypeClickListener() {
						@Override
						public void OnItemClick(View v, int position) {
							// Adds back the skipped first item: with 4 media, grid index 0 opens
							// media index 1.
							if (mediaList.size() % 3 == 1) {
								position++;
							}
							// Guards against an index at or past the end after the shift above.
							if (mediaList.size() >= 1 && position< mediaList.size()) {
								viewMediaFileList(mediaList, position);	
							}
						}
					});
		}else{
			adapter = new ImageSimpleAdapter(mContext,
					new ArrayList<Map<String, Object>>(), R.layout.gridview_item,
					new String[] { "thumbnail_icon" },
					new int[] { R.id.thumbnail_icon });
		}
		return adapter;
	}

	/**
	 * 如果相应该事件，请返回true,不要相应该事件，请返回false
	 */
	public interface OnContentListItemListener {
		/**
		 * 如果相应该事件，请返回true,不要相应该事件，请返回false
		 * 
		 * @param parent
		 * @param view
		 * @param position
		 * @param id
		 * @param contentWithMediaList
		 * @return
		 */
		boolean onItemClick(AdapterView<?> parent, View view, int position,
				long id, ContentWithMediaList contentWithMediaList);

		/**
		 * 如果相应该事件，请返回true,不要相应该事件，请返回false
		 * @param parent
		 * @param view
		 * @param position
		 * @param id
		 * @param contentWithMediaList
		 * @return
		 */
		boolean onLongItemClick(AdapterView<?> parent, View view, int position,
				long id, ContentWithMediaList contentWithMediaList);

		/**
		 * 如果相应该事件，请返回true,不要相应该事件，请返回false
		 * @return
		 */
		boolean onDataChanged();
	}

	/**
	 * When null, every tap, long tap and delete uses the built-in behaviour.
	 */
	private OnContentListItemListener onListItemListener;

	public void setOnListItemListener(
			OnContentListItemListener onListItemListener) {
		this.onListItemListener = onListItemListener;
	}

}
