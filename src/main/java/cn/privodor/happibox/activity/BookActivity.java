/*
 * Lists the books the user can read, with a check mark on the default writable book, and reacts to
 * four actions: tap to make a book the default, long press to rename or delete an own book, add,
 * and finish. onCreate wires the views, then the listeners, then calls loadData. Each change
 * writes through BookDbAdapter or UserPrefDbAdapter and then calls loadData again. loadData
 * replaces mData and recomputes mDefaultBookUUID before notifying BookAdapter, which reads both
 * fields directly, so the two must always be refreshed together.
 */
package cn.privodor.happibox.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.privodor.happibox.common.Util;
import cn.privodor.happibox.data.PreferenceAdapter;
import cn.privodor.happibox.db.BookDbAdapter;
import cn.privodor.happibox.db.UserPrefDbAdapter;
import cn.privodor.happibox.model.Book;
import cn.privodor.happibox.widget.RequireVipDialog;
import cn.brivotor.recollection.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Story book management: lists the books the user can read, adds a book within the quota,
 * renames or deletes the user's own books, and chooses the default book for new entries (the
 * user pref default_selected_book_uuid, read by the editor and SelectSingleBookDialog). Changed
 * books are marked for the next sync.
 */
public class BookActivity extends ActivityBase {

	/**
	 * Key in the user prefs holding the chosen book's UUID; loadData trusts it only while that
	 * book is still writable.
	 */
	public static final String PREF_DEFAULT_BOOK = "default_selected_book_uuid";

	private BookDbAdapter mBookDbAdapter;
	private UserPrefDbAdapter mUserPrefDbAdapter;
	/**
	 * Read once in init and used for every permission check, the quota check and as owner and
	 * updater of books made or changed here.
	 */
	private int mUserID;

	private ListView mListView;
	private BookAdapter mAdapter;
	/**
	 * Replaced, not edited in place, by loadData; row positions from the list index straight into
	 * it, so it must match what the adapter last showed.
	 */
	private List<Book> mData = new ArrayList<Book>();
	/**
	 * Stays null when the user has no writable book, and then no row is checked.
	 */
	private String mDefaultBookUUID;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.book);
		init();
		setListener();
		// Must come after init, because loadData calls notifyDataSetChanged on mAdapter, which
		// init creates.
		loadData();
	}

	private void init() {
		mBookDbAdapter = BookDbAdapter.getInstance(getApplicationContext());
		mUserPrefDbAdapter = UserPrefDbAdapter.getInstance(getApplicationContext());
		mUserID = PreferenceAdapter.getInstance(getApplicationContext()).getCurrentUserID();
		mListView = (ListView) findViewById(R.id.topic_list_view);
		mAdapter = new BookAdapter(this);
		mListView.setAdapter(mAdapter);
	}

	private void setListener() {
		Button bFinish = (Button) findViewById(R.id.finish_topic_button);
		bFinish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Button bAddBook = (Button) findViewById(R.id.add_book);
		bAddBook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addBook();
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes mData directly, which holds because the list has no header
				// rows and getItemId is the position.
				setDefaultBook(mData.get(position));
			}
		});

		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				showBookMenu(mData.get(position));
				return true;
			}
		});
	}

	/**
	 * The default is the saved one while it is still a writable book, otherwise the first
	 * writable book, as BookDbAdapter.selectDefaultWritableBook picks it.
	 */
	private void loadData() {
		// This list can hold books the user may only read; they are shown, but setDefaultBook
		// refuses them.
		mData = mBookDbAdapter.selectReadableBooks(mUserID);
		List<Book> writable = mBookDbAdapter.selectWritableBooks(mUserID);
		String saved = mUserPrefDbAdapter.getPref(PREF_DEFAULT_BOOK);
		// Reset first, so a saved UUID that is no longer among the writable books is dropped.
		// Example: saved "X", writable [A, B] gives A as default.
		mDefaultBookUUID = null;
		for (Book b : writable) {
			// equals(null) is false, so a missing pref also falls through to the first writable
			// book.
			if (b.getBookUUID().equals(saved)) {
				mDefaultBookUUID = saved;
			}
		}
		if (mDefaultBookUUID == null && writable.size() > 0) {
			mDefaultBookUUID = writable.get(0).getBookUUID();
		}
		mAdapter.notifyDataSetChanged();
	}

	private void setDefaultBook(Book book) {
		// Checked against the database rather than the list, so a read-only book only gets a toast
		// and the default stays as it was.
		if (!mBookDbAdapter.hasWritePermission(mUserID, book.getBookUUID())) {
			Util.toastShort(this, rString(R.string.no_permission_edit_this_storybook));
			return;
		}
		mUserPrefDbAdapter.setPref(PREF_DEFAULT_BOOK, book.getBookUUID());
		// Reloads so the check mark moves to the new default.
		loadData();
	}

	private void addBook() {
		// The quota is checked only here, before the name dialog opens, not again when the name is
		// confirmed.
		if (mBookDbAdapter.isBookUsageLimit(mUserID)) {
			RequireVipDialog requireVipDialog = new RequireVipDialog(this,
					rString(R.string.storybook_limit_reached));
			requireVipDialog.show();
			return;
		}
		showNameDialog(null);
	}

	/**
	 * Asks for a book name; with a book it renames that book, without one it adds a new book.
	 */
	private void showNameDialog(final Book book) {
		final EditText input = new EditText(this);
		input.setSingleLine(true);
		input.setHint(rString(R.string.please_input_storybook_name));
		if (book != null) {
			input.setText(book.getBookName());
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(rString(R.string.storybook_name));
		builder.setView(input);
		builder.setPositiveButton(rString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String name = input.getText().toString().trim();
				// The name is trimmed first, so a name of blanks is rejected too; the button still
				// closes the dialog, so the user has to start again.
				if (name.length() < 1) {
					Util.toastShort(BookActivity.this, rString(R.string.storybook_name_required));
					return;
				}
				if (book == null) {
					Book newBook = new Book(name, mUserID);
					// Sync flag 1 marks the new book for upload on the next sync.
					newBook.setSyncFlag(1);
					mBookDbAdapter.insertBook(newBook);
				} else {
					// This Book is the object held in mData; it is changed and saved, and then
					// loadData replaces it with a fresh copy.
					book.setBookName(name);
					saveChangedBook(book);
				}
				loadData();
			}
		});
		builder.setNegativeButton(rString(R.string.cancel), null);
		builder.create().show();
	}

	private void showBookMenu(final Book book) {
		// Ownership is stricter than write permission: a shared writable book can be made the
		// default but can't be renamed or deleted here.
		if (!mBookDbAdapter.isOwnBook(mUserID, book.getBookUUID())) {
			Util.toastShort(this, rString(R.string.no_permission_edit_this_storybook));
			return;
		}
		CharSequence[] items = new CharSequence[] { rString(R.string.edit),
				rString(R.string.delete) };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(book.getBookName());
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which follows the order of items: 0 is edit, 1 is delete.
				if (which == 0) {
					showNameDialog(book);
				} else {
					confirmDelete(book);
				}
			}
		});
		builder.setNegativeButton(rString(R.string.cancel), null);
		builder.create().show();
	}

	private void confirmDelete(final Book book) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(rString(R.string.sure_to_delete));
		builder.setPositiveButton(rString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The row is kept with delete flag 1 and replaced rather than removed, so the next
				// sync can carry the deletion.
				book.setDeleteFlag(1);
				saveChangedBook(book);
				loadData();
			}
		});
		builder.setNegativeButton(rString(R.string.cancel), null);
		builder.create().show();
	}

	/**
	 * Shared by rename and delete: records who changed the book and when, and marks it for sync,
	 * before replacing the stored row.
	 */
	private void saveChangedBook(Book book) {
		book.setUpdatedMember(mUserID);
		book.setUpdatedTime(Util.getNowCalendar());
		book.setSyncFlag(1);
		mBookDbAdapter.replaceBook(book);
	}

	/**
	 * Non-static so it reads the activity's mData and mDefaultBookUUID; it keeps no copy of them.
	 */
	private class BookAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		BookAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.book_item, parent, false);
				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.book_title);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.book_check);
				// Neither clickable nor focusable, so a tap reaches the row's item listener;
				// otherwise the box would take the tap and toggle itself without changing the
				// pref.
				holder.checkBox.setClickable(false);
				holder.checkBox.setFocusable(false);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Book book = mData.get(position);
			holder.title.setText(book.getBookName());
			// With mDefaultBookUUID null every row is unchecked.
			holder.checkBox.setChecked(book.getBookUUID().equals(mDefaultBookUUID));
			return convertView;
		}
	}

	/**
	 * Kept in the row's tag so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		TextView title;
		CheckBox checkBox;
	}
}
