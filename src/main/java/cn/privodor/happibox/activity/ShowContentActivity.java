/*
 * Shows diary entries one per page in a swipeable pager, with a toolbar to edit, delete, lock and
 * share the current entry. The entries come from a static IContentList that the caller sets before
 * starting the screen. onCreate reads that list, picks the start page from an optional
 * content_uuid extra, and builds three reusable page views that ContentPagerAdapter fills for
 * whichever positions the pager asks for. A locked entry shows a password part instead of its
 * details, and the toolbar appears only for unlocked entries in books the current user may write.
 * Locking, unlocking, deleting and resuming each end in notifyDataSetChanged, which rebuilds the
 * pages; share results come back as messages through BshareHandler to ShowContentActivityHandler.
 */
package cn.privodor.happibox.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.privodor.happibox.common.Util;
import cn.privodor.happibox.data.IContentList;
import cn.privodor.happibox.data.PreferenceAdapter;
import cn.privodor.happibox.db.BookDbAdapter;
import cn.privodor.happibox.db.ContentDbAdapter;
import cn.privodor.happibox.db.KVDbAdapter;
import cn.privodor.happibox.db.MediaDbAdapter;
import cn.privodor.happibox.lib.ImageSimpleAdapter;
import cn.privodor.happibox.model.Content;
import cn.privodor.happibox.model.ContentWithMediaList;
import cn.privodor.happibox.model.Media;
import cn.privodor.happibox.task.ShareContentTask;
import cn.privodor.happibox.widget.EmojiTextView;
import cn.privodor.happibox.widget.ImgPopupWindow;
import cn.privodor.happibox.widget.LockContentDialog;
import cn.privodor.happibox.widget.ObservableScrollView;
import cn.privodor.happibox.widget.ShareContentDialog;
import cn.brivotor.recollection.R;

import com.fenrilin.BShare;
import com.fenrilin.core.BSShareItem;
import com.fenrilin.core.Config;
import com.fenrilin.core.DefaultHandler;
import com.fenrilin.core.PlatformType;
import com.fenrilin.core.ShareResult;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 显示日记内容的页面 Activity
 */
public class ShowContentActivity extends ActivityBase {
	/**
	 * Cached copy of the entry under the pager; getCurrentContent refreshes it from the pager's
	 * current item before returning it.
	 */
	private Content mContent;
	/**
	 * Snapshot of mIContentList.getData(). It is fetched again after a delete and on each later
	 * resume, so pages always index this list by pager position.
	 */
	private List<ContentWithMediaList> mContentList;

	private IContentList mIContentList;
	/**
	 * Static hand-off from the calling screen, because an IContentList cannot travel in the
	 * Intent. It must be set before the activity starts, or initParams finishes the screen.
	 */
	private static IContentList extraIContentList = null;

	private ContentPagerAdapter mAdapter;
	private LayoutInflater mInflater;
	/**
	 * The three inflated page views. Pages reuse them by position modulo the list size.
	 */
	private List<View> mViewList;

	/**
	 * Start page during setup. After that, getCurrentContent overwrites it with the pager's
	 * current item.
	 */
	private int mPosition = 0;

	private ShowContentActivityHandler mHandler;

	private ViewPager mPager;
	private ImgPopupWindow mMaskPopupWindow;
	private LinearLayout mFootToolBar;

	private ImageButton bShareButton;
	private ImageButton bWeiboShareButton;
	private ImageButton bDeleteButton;
	private ImageButton bLockButton;
	private Button bBackButton;
	private Button bEditButton;
	private Button bLeftButton;
	private Button bRightButton;

	private InputManager mInput;
	/**
	 * Row index of the last tapped or long-pressed media item on the current page; getCurrentMedia
	 * reads it.
	 */
	private int mMediaPosition;

	/**
	 * True only between onCreate and the first onResume, so that first resume skips reloading the
	 * data onCreate has just read.
	 */
	private boolean mInitFlag = false;

	public static void setExtraIContentList(IContentList iContentList) {
		extraIContentList = iContentList;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_content);

		initParams();
		initViews();
		mInitFlag = true;
	}

	/**
	 * Finishes the screen when the shared list is missing or empty. Otherwise it sets mPosition to
	 * the entry whose UUID matches the content_uuid extra, or to 0 when there is no match or no
	 * extra. Example: with five entries and the UUID found at index 3, the pager opens on page 3.
	 */
	private void initParams() {
		if (extraIContentList == null) {
			Util.logE("ShowContentActivity.iContentList is null");
			finish();
		} else {
			mIContentList = extraIContentList;
			mContentList = mIContentList.getData();
			if (mContentList == null || mContentList.size() < 1) {
				Util.logE("ShowContentActivity.iContentList is empty");
				finish();
			} else {
				mPosition = 0;
				Intent intent = getIntent();
				if (intent != null && intent.hasExtra("content_uuid")) {
					String extraContentUUID = intent
							.getStringExtra("content_uuid");
					final int size = mContentList.size();
					for (int i = 0; i < size; i++) {
						Content c = mContentList.get(i).content;
						if (extraContentUUID.equals(c.getContentUUID())) {
							mPosition = i;
							break;
						}
					}
				}
				mContent = mContentList.get(mPosition).content;
				mInput = new InputManager(this);
			}
		}
	}

	/**
	 * Looks up the toolbar and pager views, then builds the pages. If building the pages runs out
	 * of memory, the screen shows a toast and closes before any listeners are attached.
	 */
	private void initViews() {
		mPager = (ViewPager) findViewById(R.id.show_content_pager);
		bShareButton = (ImageButton) findViewById(R.id.share_button);
		bWeiboShareButton = (ImageButton) findViewById(R.id.weibo_share_button);
		bBackButton = (Button) findViewById(R.id.back_button);
		bEditButton = (Button) findViewById(R.id.edit_button);
		bLeftButton = (Button) findViewById(R.id.left_button);
		bRightButton = (Button) findViewById(R.id.right_button);
		bDeleteButton = (ImageButton) findViewById(R.id.del_button);
		bLockButton = (ImageButton) findViewById(R.id.lock_button);
		mFootToolBar = (LinearLayout) findViewById(R.id.foot_tool_bar);
		mMaskPopupWindow = new ImgPopupWindow(this, mPager);

		try {
			initPagerView();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			Util.toastShort(getApplicationContext(),
					rString(R.string.out_of_memory));
			finish();
			return;
		}

		initListener();
	}

	/**
	 * Caches the child views of one page so that rebinding skips findViewById. content and
	 * mediaList point to whatever the page shows now. mediaListData is the list the media adapter
	 * reads; it is changed in place, so the adapter must be told after each refill.
	 */
	static class PagerViewHolder {
		TextView contentTimeView;
		EmojiTextView titleView;
		EmojiTextView descriptionView;
		ListView mediaListView;
		TextView bookNameView;
		TextView createdMemberNameView;
		TextView createdTimeView;
		ObservableScrollView scrollView;

		RelativeLayout lockPart;
		RelativeLayout detailPart;
		TextView tLockName;
		EditText tPassword;
		Button bOpenLock;
		Button bRemoveLock;

		Content content;
		List<Media> mediaList;
		List<Map<String, Object>> mediaListData = new ArrayList<>();
		ImageSimpleAdapter mediaListAdapter;
	}

	/**
	 * Serves pages for every entry in mContentList using only the three views in mViewList; the
	 * pager never creates a view of its own.
	 */
	class ContentPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mContentList == null ? 0 : mContentList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes every notifyDataSetChanged drop and re-instantiate all pages.
			// That is how lock, unlock, delete and resume changes reach views that are already on
			// screen.
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// With the pager's default of one page kept on each side, at most three pages are live
			// at once. Positions 4, 5 and 6 map to views 1, 2 and 0, so neighbouring pages never
			// share a view.
			final int new_position = position % mViewList.size();
			final View view = mViewList.get(new_position);
			// The page is bound by its real position in mContentList; only the choice of view uses
			// the modulo.
			initPagerView(view, mContentList.get(position));

			((ViewPager) container).removeView(view);
			((ViewPager) container).addView(view, 0);

			return view;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {

		}

		@Override
		public void finishUpdate(View container) {

		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {

		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}

		/**
		 * Views without a holder tag are left as they are. Otherwise the holder is pointed at the
		 * new entry, and the page shows either the lock part or the full details with media and
		 * times, then scrolls back to the top.
		 */
		private void initPagerView(View view, ContentWithMediaList data) {
			PagerViewHolder holder = (PagerViewHolder) view.getTag();
			if (holder != null) {
				final Content content = data.content;
				holder.content = content;
				holder.mediaList = data.mediaList;

				if (content.isLocked()) {
					setPageToLock(holder, content);
				} else {
					holder.detailPart.setVisibility(View.VISIBLE);
					holder.lockPart.setVisibility(View.GONE);

					String description = content.getDescription();
					// An empty or null description hides the view, so it leaves no blank gap.
					if ((description != null) && !description.equals("")) {
						holder.descriptionView.setVisibility(View.VISIBLE);
						holder.descriptionView.setText(description);
						// Link movement lets links inside the description be tapped.
						holder.descriptionView
								.setMovementMethod(LinkMovementMethod
										.getInstance());
					} else {
						holder.descriptionView.setVisibility(View.GONE);
					}
					holder.titleView.setText(content.getTitleWithTime());
					holder.bookNameView.setText("《" + content.getBookName()
							+ "》 ");
					holder.createdMemberNameView.setText(content
							.getCreatedMemberName());

					final String DAY_FORMAT = getApplicationContext()
							.getResources().getString(R.string.date_format);
					String text = Util.getDateTimeString(
							content.getContentTime(), DAY_FORMAT);
					holder.contentTimeView.setText(text);
					// The creation time uses a fixed pattern, while the entry time above uses the
					// localized R.string.date_format.
					text = Util.getDateTimeString(content.getCreatedTime(),

					"yyyy-MM-dd HH:mm");
					holder.createdTimeView.setText(text);

					initMediaList(holder);
					holder.scrollView.scrollTo00();
				}
			}
		}

		/**
		 * Shows only the lock name, a cleared password box and the entry date. The password box is
		 * emptied each time, because reused views would otherwise keep text typed for another
		 * entry.
		 */
		private void setPageToLock(final PagerViewHolder holder,
				final Content content) {
			holder.detailPart.setVisibility(View.GONE);
			holder.lockPart.setVisibility(View.VISIBLE);

			holder.tLockName.setText(content.getLockName());
			holder.tPassword.setText("");

			final String DAY_FORMAT = getApplicationContext().getResources()
					.getString(R.string.date_format);
			String text = Util.getDateTimeString(content.getContentTime(),
					DAY_FORMAT);
			holder.contentTimeView.setText(text);
		}

		/**
		 * Rebuilds the row maps for this page's media in place. Each map holds a description, a
		 * type icon and the preview keys for its media type. Types other than 1 to 5 get no
		 * preview keys.
		 */
		private void initMediaList(final PagerViewHolder holder) {
			holder.mediaListData.clear();
			final int size = holder.mediaList.size();
			for (int i = 0; i < size; i++) {
				Map<String, Object> myListMap;
				myListMap = new HashMap<String, Object>();
				Media media = holder.mediaList.get(i);
				final int type = media.getMediaType();
				String description = media.getDescription();
				// The strings gone, visible and invisible are used as marker values in these maps,
				// as with "gone" for a missing description. A real description equal to one of
				// them gets a trailing space so that it no longer matches a marker.
				if ((description != null) && !description.equals("")) {
					if (description.equals("gone")
							|| description.equals("visible")
							|| description.equals("invisible")) {
						description += " ";
					}
				} else {
					description = "gone";
				}
				myListMap.put("media_description_text", description);
				myListMap.put("media_type_icon", "gone");
				switch (type) {
				// Types 1 and 4 show the thumbnail file as their preview; types 2, 3 and 5 show a
				// fixed drawable instead.
				case 1:
				case 4:
					myListMap.put("media_preview_icon", "gone");
					if ((media.getThumbnailURL() != null)
							&& !media.getThumbnailURL().equals("")) {
						final Uri uri = Uri.parse(media.getThumbnailURL());
						// A thumbnail whose file no longer exists is cleared in the database as
						// well as here, so later loads skip the file check for that media.
						if (!(new File(uri.getPath())).exists()) {
							media.setThumbnailURL("");
							MediaDbAdapter
									.getInstance(getApplicationContext())
									.replaceMedia(media);
							myListMap.put("media_preview_image", "gone");
						} else {
							myListMap.put("media_preview_image", uri.getPath());
						}
					} else {
						myListMap.put("media_preview_image", "gone");
					}
					break;
				case 2:
					myListMap.put("media_preview_icon", R.drawable.video_icon);
					myListMap.put("media_preview_image", "gone");
					break;
				case 3:
				case 5:
					myListMap.put("media_preview_icon", R.drawable.voice_icon);
					myListMap.put("media_preview_image", "gone");
					break;
				}
				holder.mediaListData.add(myListMap);
			}
			// mediaListData was changed in place, so the adapter is told to redraw its rows.
			holder.mediaListAdapter.notifyDataSetChanged();
			Util.setListViewHeightBasedOnChildren(holder.mediaListView);
		}
	}

	/**
	 * Attaches the adapter, moves to the start page, sets the toolbar for that entry, then
	 * inflates the three page views and wires each view's media list and lock buttons.
	 */
	private void initPagerView() {
		mAdapter = new ContentPagerAdapter();
		mPager.setAdapter(mAdapter);
		mPager.setCurrentItem(mPosition);

		hideToolBarIfLockedOrNoPermission();

		mInflater = getLayoutInflater();
		mViewList = new ArrayList<View>();
		for (int i = 0; i < 3; i++) {
			final View view = mInflater.inflate(R.layout.content_detail, null);
			mViewList.add(view);

			final PagerViewHolder holder = new PagerViewHolder();
			holder.contentTimeView = (TextView) view
					.findViewById(R.id.content_time_text);
			holder.titleView = (EmojiTextView) view
					.findViewById(R.id.title_text);
			holder.descriptionView = (EmojiTextView) view
					.findViewById(R.id.description_text);
			holder.mediaListView = (ListView) view
					.findViewById(R.id.media_listview);
			holder.scrollView = (ObservableScrollView) view
					.findViewById(R.id.show_content_scroller);
			holder.bookNameView = (TextView) view.findViewById(R.id.book_name);
			holder.createdMemberNameView = (TextView) view
					.findViewById(R.id.created_member_name);
			holder.createdTimeView = (TextView) view
					.findViewById(R.id.created_time);
			holder.lockPart = (RelativeLayout) view
					.findViewById(R.id.lock_part);
			holder.detailPart = (RelativeLayout) view
					.findViewById(R.id.detail_part);
			holder.tLockName = (TextView) view.findViewById(R.id.hint_text);
			holder.tPassword = (EditText) view.findViewById(R.id.password);
			holder.bOpenLock = (Button) view.findViewById(R.id.open_lock);
			holder.bRemoveLock = (Button) view.findViewById(R.id.remove_lock);

			// Posting the scroll defers it until after layout, so each page starts at the top.
			holder.scrollView.post(new Runnable() {
				@Override
				public void run() {
					holder.scrollView.scrollTo(0, 0);
				}
			});

			holder.mediaListAdapter = new ImageSimpleAdapter(this,
					holder.mediaListData, R.layout.content_detail_media,
					new String[] { "media_type_icon", "media_preview_image",
							"media_description_text", "media_preview_icon" },
					new int[] { R.id.media_type_icon, R.id.media_preview_image,
							R.id.media_description_text,
							R.id.media_preview_icon });
			holder.mediaListView.setAdapter(holder.mediaListAdapter);
			holder.mediaListAdapter
					.setOnImgTypeClickListener(new ImageSimpleAdapter.OnImgTypeClickListener() {
						// Records the tapped row, then opens the media viewer over the whole list
						// of this page, starting at that row, but only if the row index is within
						// the list.
						@Override
						public void OnItemClick(View view, int position) {
							mMediaPosition = position;
							Media media = getCurrentMedia();
							if (media != null) {
								mInput.viewMediaFileList(holder.mediaList,
										position, mMaskPopupWindow);
							}
						}
					});

			holder.mediaListView
					.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
						@Override
						public boolean onItemLongClick(AdapterView<?> parent,
								View view, int position, long id) {
							// Returning true consumes the long press, so no normal item click
							// follows it. The position is still recorded for getCurrentMedia.
							mMediaPosition = position;
							return true;
						}
					});

			holder.bOpenLock.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final String password = holder.tPassword.getText()
							.toString();
					// The lock password, or the login password, stored in KVDbAdapter opens it; no
					// password is stored per entry.
					if (checkPassword(password)) {
						// Opening changes only the in-memory Content and writes nothing to the
						// database. Removing the lock, below, is saved with updateContentAndSync.
						holder.content.openLock();
						// Rebuilding the pages swaps the lock part for the details; the toolbar is
						// then checked again now that the entry is unlocked.
						mAdapter.notifyDataSetChanged();
						hideToolBarIfLockedOrNoPermission();
					}
				}
			});

			holder.bRemoveLock.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final String password = holder.tPassword.getText()
							.toString();
					if (checkPassword(password)) {
						holder.content.removeLock();
						ContentDbAdapter.getInstance(ShowContentActivity.this)
								.updateContentAndSync(holder.content);
						mAdapter.notifyDataSetChanged();
						hideToolBarIfLockedOrNoPermission();
					}
				}
			});
			view.setTag(holder);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Util.logD("ShowContentActivity.onActivityResult");
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// A finished edit is passed through as RESULT_OK so that the calling screen reloads
			// its list.
			case EditContentActivity.REQUEST_CODE_EDIT_TEXT:
				setResult(RESULT_OK);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Shows a wrong-password toast on failure, so callers only need to act on true.
	 */
	private boolean checkPassword(String password) {
		final boolean result = KVDbAdapter.getInstance(this)
				.checkPassword(password);
		if (result == false) {
			Util.toastShort(this, rString(R.string.password_wrong));
		}
		return result;
	}

	/**
	 * Shows the footer toolbar and edit button only when the current user may write the entry's
	 * book and the entry is not locked. INVISIBLE keeps their space in the layout, so the page
	 * does not shift. It does nothing when the list is empty.
	 */
	private void hideToolBarIfLockedOrNoPermission() {
		Content curContent = getCurrentContent();
		if (curContent != null) {
			int userID = PreferenceAdapter.getInstance(this).getCurrentUserID();
			if (BookDbAdapter.getInstance(this).hasWritePermission(userID,
					curContent.getBookUUID())
					&& !curContent.isLocked()) {
				mFootToolBar.setVisibility(View.VISIBLE);
				bEditButton.setVisibility(View.VISIBLE);
			} else {
				mFootToolBar.setVisibility(View.INVISIBLE);
				bEditButton.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void initListener() {
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// On each page change the toolbar state is reworked for the new entry, and the
				// reused view is scrolled to the top. A toast marks the first and last page; with
				// a single entry, position 0 gives the first-page toast.
				hideToolBarIfLockedOrNoPermission();
				PagerViewHolder holder = getCurrentHolder();
				holder.scrollView.scrollTo00();

				if (position == 0) {
					Util.toastShort(ShowContentActivity.this,
							rString(R.string.first_page));
				} else if (position == mPager.getAdapter().getCount() - 1) {
					Util.toastShort(ShowContentActivity.this,
							rString(R.string.last_page));
				}
			}
		});

		// Created here, before the share buttons can be pressed, because shareByWeibo passes
		// mHandler to BshareHandler.
		mHandler = new ShowContentActivityHandler(this);

		bShareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final Content curContent = getCurrentContent();
				if (curContent != null) {
					String book_uuid = curContent.getBookUUID();
					int userID = PreferenceAdapter.getInstance(
							getApplicationContext()).getCurrentUserID();
					// Each action button checks write permission on the current entry's book again
					// on its own, even though the toolbar is already hidden without it.
					if (!BookDbAdapter.getInstance(getApplicationContext())
							.hasWritePermission(userID, book_uuid)) {
						Util.toastShort(ShowContentActivity.this,
								rString(R.string.no_permission_to_share_this_content));
					} else {
						bShareButton.setClickable(false);
						shareByMail();
						bShareButton.setClickable(true);
					}
				}
			}
		});

		bWeiboShareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final Content curContent = getCurrentContent();
				if (curContent != null) {
					String book_uuid = curContent.getBookUUID();
					int userID = PreferenceAdapter.getInstance(
							getApplicationContext()).getCurrentUserID();
					if (!BookDbAdapter.getInstance(getApplicationContext())
							.hasWritePermission(userID, book_uuid)) {
						Util.toastShort(ShowContentActivity.this,
								rString(R.string.no_permission_to_share_this_content));
					} else {
						bWeiboShareButton.setClickable(false);
						shareByWeibo();
						bWeiboShareButton.setClickable(true);
					}
				}
			}
		});

		bDeleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final Content content = getCurrentContent();
				if (content != null) {
					String book_uuid = content.getBookUUID();
					int userID = PreferenceAdapter.getInstance(
							getApplicationContext()).getCurrentUserID();
					if (!BookDbAdapter.getInstance(getApplicationContext())
							.hasWritePermission(userID, book_uuid)) {
						Util.toastShort(ShowContentActivity.this,
								rString(R.string.no_permission_to_delete_this_content));
					} else {
						deleteContent();
					}
				}
			}
		});

		bLockButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLockContentDialog();
			}
		});

		bBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});

		bEditButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				final Content curContent = getCurrentContent();
				if (curContent != null) {
					String book_uuid = curContent.getBookUUID();
					int userID = PreferenceAdapter.getInstance(
							getApplicationContext()).getCurrentUserID();
					if (!BookDbAdapter.getInstance(getApplicationContext())
							.hasWritePermission(userID, book_uuid)) {
						Util.toastShort(ShowContentActivity.this,
								rString(R.string.no_permission_to_edit_this_content));
					} else {
						mInput.editContent(curContent);
					}
				}
			}
		});

		bLeftButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// arrowScroll moves one page the same way a swipe does, so onPageSelected runs its
				// toolbar update and toasts.
				mPager.arrowScroll(ViewPager.FOCUS_LEFT);
			}
		});

		bRightButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				mPager.arrowScroll(ViewPager.FOCUS_RIGHT);
			}
		});
	}

	/**
	 * Locks the current entry under the given name and saves it through updateContentAndSync. The
	 * pages are then rebuilt to show the lock part, and the toolbar is hidden because the entry is
	 * now locked.
	 */
	private void lockContent(final String lockName) {
		Content content = getCurrentContent();
		if (content != null) {
			content.lockContent(lockName);
			ContentDbAdapter.getInstance(this).updateContentAndSync(content);
			mAdapter.notifyDataSetChanged();
			hideToolBarIfLockedOrNoPermission();
		}
	}

	/**
	 * The dialog is seeded with the entry's existing lock name; confirming it calls lockContent
	 * with the name the user entered.
	 */
	private void showLockContentDialog() {
		Content content = getCurrentContent();
		if (content != null) {
			LockContentDialog lockContentDialog = new LockContentDialog(this);
			lockContentDialog.setLockName(content.getLockName());
			lockContentDialog
					.setOnInputResultListener(new LockContentDialog.OnInputResultListener() {
						@Override
						public void onInputResult(String lockName) {
							lockContent(lockName);
						}
					});
			lockContentDialog.show();
		}
	}

	private void deleteContent() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// setCancelable(false) means only the two buttons can close the dialog.
		builder.setMessage(rString(R.string.sure_to_delete))
				.setTitle(rString(R.string.info))
				.setCancelable(false)
				.setPositiveButton(rString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								final Content curContent = getCurrentContent();
								if (curContent != null) {
									// The entry is soft-deleted with a flag rather than removed; its
									// media rows and files go at once. The list is then fetched again
									// from mIContentList, which is expected to leave out flagged entries.
									curContent.setDeleteFlag(1);
									ContentDbAdapter.getInstance(getApplicationContext()).updateContentAndSync(curContent);
									for (Media media : MediaDbAdapter.getInstance(getApplicationContext()).selectMediaListByContentUUID(curContent.getContentUUID())) {
										mInput.deleteMediaAndFile(media);
									}
									// RESULT_OK tells the calling screen that its list changed,
									// even if this screen stays open.
									setResult(RESULT_OK);

									// An empty list after the reload closes the screen. Otherwise
									// the pages are rebuilt from the new list, and the pager's
									// current index now points at the next entry.
									mContentList = mIContentList.getData();
									if (mContentList.size() == 0) {
										dialog.cancel();
										Util.toastShort(
												ShowContentActivity.this,
												rString(R.string.deleted_no_content_left));
										finish();
									} else {
										Util.toastShort(
												ShowContentActivity.this,
												rString(R.string.deleted));
										mAdapter.notifyDataSetChanged();
										dialog.cancel();
									}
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

	/**
	 * 分享至微博的方法
	 */
	private void shareByWeibo() {
		final Content content = getCurrentContent();
		if (content != null) {
			// The share list settings live in the library's shared Config object, so they are set
			// on every call before the editor is shown.
			Config.configObject().setAutoCloseShareList(true);
			Config.configObject().setShouldTrackBackClick(true);
			Config.configObject().setPublisherUUID(
					"YOUR_BSHARE_PUBLISHER_UUID");
			Config.configObject().setShouldDisplayMore(false);
			// A fixed list of five platforms is offered in the share list.
			List<PlatformType> platforms = new ArrayList<PlatformType>();
			platforms.add(PlatformType.SINAMINIBLOG);
			platforms.add(PlatformType.QQMB);
			platforms.add(PlatformType.QZONE);
			platforms.add(PlatformType.RENREN);
			platforms.add(PlatformType.FACEBOOK);
			Config.configObject().setShareList(platforms);

			final BShare bshare = BShare.instance(this);

			ShareContentDialog dialog = new ShareContentDialog(this);
			// Only success does anything here: it opens the library's share editor with the
			// returned URL and entry text. Progress and failure callbacks are left empty.
			ShareContentTask.ShareListener shareListener = new ShareContentTask.ShareListener() {
				@Override
				public void onSuccess(String url) {
					BSShareItem item = new BSShareItem(
							PlatformType.SINAMINIBLOG,
							rString(R.string.shared_from_privodor),
							ShareContentDialog.getShareContent(content, url),
							url);
					// Only this share's handler stays, so each result shows once.
					bshare.ClearBShareHandler();
					bshare.showShareEditor(getApplicationContext(), item,
							new BshareHandler(mHandler));
				}

				@Override
				public void onProgressUpdate(String... message) {
				}

				@Override
				public void onPreExecute() {
				}

				@Override
				public void onPostExecute() {
				}

				@Override
				public void onFail(int errCode, String errMsg) {
				}
			};
			dialog.setShareListener(shareListener);
			// The dialog first produces a URL for this entry; the listener above gets it in
			// onSuccess.
			dialog.share(content.getBookUUID(), content.getContentUUID(), 11,
					null);
		}
	}

	/**
	 * 用邮件分享日记的方法
	 */
	private void shareByMail() {
		final Content content = getCurrentContent();
		if (content != null) {
			new ShareContentDialog(this).shareByMail(content);
		}
	}

	/**
	 * Static, so it holds no reference to the activity. It forwards results as messages: 1 for
	 * success, 2 for failure, 3 when sharing starts and 4 for a verification error. 1, 2 and 4
	 * are shown.
	 */
	private static class BshareHandler extends DefaultHandler {
		private Handler handler;

		public BshareHandler(Handler handler) {
			this.handler = handler;
		}

		@Override
		public void onShareComplete(PlatformType platform,
				ShareResult shareResult) {
			Message msg = handler.obtainMessage(shareResult.isSuccess() ? 1 : 2,
					shareResult);
			handler.sendMessage(msg);
		}

		@Override
		public void onShareStart(PlatformType platform, BSShareItem shareItem) {
			handler.sendEmptyMessage(3);
		}

		@Override
		public void onVerifyError(PlatformType platform) {
			handler.sendEmptyMessage(4);
		}
	}

	/**
	 * Holds the activity through a WeakReference, so pending share messages do not keep a closed
	 * screen in memory. Messages that arrive after the activity is gone are dropped. Message 3
	 * (share started) has no branch and shows nothing.
	 */
	static class ShowContentActivityHandler extends Handler {
		WeakReference<ShowContentActivity> mActivity;

		ShowContentActivityHandler(ShowContentActivity activity) {
			mActivity = new WeakReference<ShowContentActivity>(activity);
		}

		/**
		 * Only called from handleMessage after the null check, so the referenced activity is
		 * present when it runs.
		 */
		private String rString(final int id) {
			return Util.getLocaleString(mActivity.get(), id);
		}

		@Override
		public void handleMessage(Message msg) {
			final ShowContentActivity theActivity = mActivity.get();
			if (theActivity != null) {
				if (msg.what == 1) {
					Util.toastShort(theActivity, rString(R.string.shared));
				} else if (msg.what == 2) {
					Util.toastShort(theActivity, rString(R.string.share_failed));
				} else if (msg.what == 4) {
					Util.toastShort(theActivity, rString(R.string.bshare_toast_authorization_failed));
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Later resumes, such as the return from the edit screen, fetch the list again and rebuild
		// the pages, so edits and deletes made elsewhere show up.
		if (mInitFlag) {
			mInitFlag = false;
		} else if (mIContentList != null) {
			mContentList = mIContentList.getData();
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/*
	 * 
	 * Methods for getting Components
	 */

	private Content getCurrentContent() {
		// Besides returning the entry on the current page, this keeps mPosition and mContent in
		// step with the pager. It returns null only when the list is empty or missing.
		if (mContentList == null || mContentList.size() == 0) {
			return null;
		}
		mPosition = mPager.getCurrentItem();
		mContent = mContentList.get(mPosition).content;
		return mContent;
	}

	/**
	 * Uses the same modulo mapping as instantiateItem to find the view, and so the holder, that
	 * shows the current page.
	 */
	private PagerViewHolder getCurrentHolder() {
		int p = mPager.getCurrentItem();
		final int new_position = p % mViewList.size();
		final View view = mViewList.get(new_position);
		return (PagerViewHolder) view.getTag();
	}

	/**
	 * Returns null when the page has no media list or mMediaPosition is outside it.
	 */
	protected Media getCurrentMedia() {
		final PagerViewHolder holder = getCurrentHolder();
		List<Media> list = holder.mediaList;
		if (list != null && mMediaPosition < list.size()
				&& mMediaPosition >= 0) {
			return list.get(mMediaPosition);
		}
		return null;
	}

	/**
	 * Decodes the image at the size set in the view's layout params; the view is left as it was
	 * when decoding returns null.
	 */
	protected void showImage(Uri uri, ImageView imageView) {
		int dw = imageView.getLayoutParams().width;
		int dh = imageView.getLayoutParams().height;
		Bitmap bitmap = Util.loadImage(this, uri, dw, dh);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
	}

	protected int getDrawable(String name) {
		// Resolves a drawable by name in this app's package; getIdentifier returns 0 when no such
		// drawable exists.
		return getResources().getIdentifier(name, "drawable", getPackageName());
	}

	/**
	 * Just closes the screen.
	 */
	public void onBackPressed() {
		finish();
	}
}
