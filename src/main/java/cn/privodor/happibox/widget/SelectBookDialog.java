/*
 * Shows the current user's readable books as a checklist in a dialog placed top-centre, 30 dp
 * below the top edge. The book list and each book's checked state are reloaded from the database
 * every time the dialog starts. A tap toggles one book, and a long press checks only that book and
 * closes the dialog. Each change writes the comma-joined UUIDs of the unchecked books to a user
 * preference and reports to OnSelectedBookChangedListener, which also hears the dialog's start and
 * stop. mData and mSelectedBooks are shared by the handlers and MyAdapter, so every book in mData
 * needs a key in mSelectedBooks before any row is drawn or tapped.
 */
package cn.privodor.happibox.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cn.privodor.happibox.activity.BookActivity;
import cn.privodor.happibox.common.Util;
import cn.privodor.happibox.data.PreferenceAdapter;
import cn.privodor.happibox.db.BookDbAdapter;
import cn.privodor.happibox.db.UserPrefDbAdapter;
import cn.privodor.happibox.model.Book;
import cn.brivotor.recollection.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectBookDialog extends Dialog {
	Activity mActivity;
	ListView bookListView;
	Button dismissButton;
	Button editBookButton;

	protected OnSelectedBookChangedListener mOnSelectedBookChangedListener;
	protected MyAdapter myAdapter;
	List<Book> mData = new ArrayList<Book>();
	/**
	 * Maps book UUID to checked state; getData adds a key for each loaded book, and every reader
	 * unboxes the value directly.
	 */
	Map<String, Boolean> mSelectedBooks = new HashMap<String, Boolean>();
	BookDbAdapter mBookDbAdapter;
	UserPrefDbAdapter mUserPrefDbAdapter;

	public SelectBookDialog(Activity activity) {
		super(activity, R.style.noDiamDialog);
		mActivity = activity;
		mBookDbAdapter = BookDbAdapter.getInstance(mActivity);
		mUserPrefDbAdapter = UserPrefDbAdapter.getInstance(mActivity);

		// The window placement is set here in the constructor, so it applies before onCreate
		// inflates the content; yDp of 30 is converted to pixels with the screen density, giving
		// 60 px on a 2.0-density screen.
		WindowManager.LayoutParams params = getWindow().getAttributes();
		getWindow().setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
		int yDp = 30;
		float yPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, yDp,
				activity.getResources().getDisplayMetrics());
		params.x = 0;
		params.y = (int) yPx;
		getWindow().setAttributes(params);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_book_popup);
		setCanceledOnTouchOutside(true);

		init();
	}

	private void init() {
		bookListView = (ListView) findViewById(R.id.book_listView);
		dismissButton = (Button) findViewById(R.id.dismiss_button);
		editBookButton = (Button) findViewById(R.id.edit_book_button);

		initListView();
		initListener();
	}

	private void initListView() {
		myAdapter = new MyAdapter(mActivity);
		bookListView.setAdapter(myAdapter);
	}

	private void initListener() {
		dismissButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		bookListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectBook(position);
			}
		});

		// Returning false leaves the long press unconsumed.
		bookListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				selectOneBook(position);
				dismiss();
				return false;
			}
		});

		// The dialog is dismissed before BookActivity is started.
		editBookButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();

				final Intent intent = new Intent(mActivity, BookActivity.class);
				mActivity.startActivity(intent);
			}
		});
	}

	/**
	 * getData runs before super.onStart, so the adapter is refreshed with current data each time
	 * the dialog is shown, not only on the first show.
	 */
	@Override
	protected void onStart() {
		getData();
		if (mData != null)
			myAdapter.notifyDataSetChanged();

		super.onStart();
		if (mOnSelectedBookChangedListener != null)
			mOnSelectedBookChangedListener.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mOnSelectedBookChangedListener != null)
			mOnSelectedBookChangedListener.onStop();
	}

	/**
	 * Clears every checked entry, then checks the book at position, so exactly one book in mData
	 * stays checked; the list, the stored preference and the listener's
	 * onSingleSelectedBookChanged all see that one book.
	 */
	protected void selectOneBook(int position) {
		Book currentBook = mData.get(position);

		for (Book book : mData) {
			if (mSelectedBooks.get(book.getBookUUID())) {
				mSelectedBooks.remove(book.getBookUUID());
				mSelectedBooks.put(book.getBookUUID(), false);
			}
		}
		mSelectedBooks.remove(currentBook.getBookUUID());
		mSelectedBooks.put(currentBook.getBookUUID(), true);

		setUnselectedBookUUIDList();
		myAdapter.notifyDataSetChanged();

		if (mOnSelectedBookChangedListener != null)
			mOnSelectedBookChangedListener.onSingleSelectedBookChanged(currentBook);
		Util.toastShort(mActivity, currentBook.getBookName());
	}

	/**
	 * Flips the tapped book's state, persists it, redraws, then collects the UUIDs of all checked
	 * books in mData order for the listener; with A, B checked and C tapped, the listener receives
	 * [A, B, C].
	 */
	protected void selectBook(int position) {
		Book currentBook = mData.get(position);
		Boolean bookSeleced = mSelectedBooks.get(currentBook.getBookUUID());
		mSelectedBooks.remove(currentBook.getBookUUID());
		mSelectedBooks.put(currentBook.getBookUUID(), !bookSeleced);

		setUnselectedBookUUIDList();
		myAdapter.notifyDataSetChanged();

		List<String> bookUUIDList = new ArrayList<String>();
		for (Book book : mData)
			if (mSelectedBooks.get(book.getBookUUID()))
				bookUUIDList.add(book.getBookUUID());

		if (mOnSelectedBookChangedListener != null)
			mOnSelectedBookChangedListener.onSelectedBookChanged(bookUUIDList);
	}

	/**
	 * Only books in mData are written, joined by commas with no trailing separator: with A checked
	 * and B, C unchecked the stored value is "B,C", and with all checked it is an empty string.
	 */
	private void setUnselectedBookUUIDList() {
		StringBuilder builder = new StringBuilder();
		for (Book book : mData) {
			if (!mSelectedBooks.get(book.getBookUUID())) {
				if (builder.length() > 0)
					builder.append(",");
				builder.append(book.getBookUUID());
			}
		}
		String unSelectedBooks = builder.toString();

		mUserPrefDbAdapter.setPref(UserPrefDbAdapter.UNSELECTED_BOOK_UUID_LIST, unSelectedBooks);
	}

	/**
	 * Checked state comes from the stored unselected-UUID list through isBookSelected; existing
	 * map entries are overwritten but never removed, so keys of books no longer returned stay in
	 * the map.
	 */
	protected void getData() {
		mData = mBookDbAdapter.selectReadableBooks(PreferenceAdapter.getInstance(mActivity).getCurrentUserID());

		if (mData != null) {
			String[] unSelectedBooks = mUserPrefDbAdapter.getUnSelectedBookUUIDList();
			for (Book book : mData) {
				if (mUserPrefDbAdapter.isBookSelected(unSelectedBooks, book.getBookUUID())) {
					mSelectedBooks.put(book.getBookUUID(), true);
				} else {
					mSelectedBooks.put(book.getBookUUID(), false);
					Util.logD(book.getBookUUID() + " unselected");
				}
			}
		}
	}

	public void setOnSelectedBookChangedListener(OnSelectedBookChangedListener listener) {
		mOnSelectedBookChangedListener = listener;
	}

	/**
	 * Row views are recycled through ViewHolder tags, and each row's checkbox is bound from
	 * mSelectedBooks on every getView call.
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Activity activity) {
			mInflater = LayoutInflater.from(activity);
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
			// Every row reports id 0, so the click handlers work from the position argument, not
			// the id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.select_book_item, null);
				holder.title = (TextView) convertView.findViewById(R.id.book_name);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.book_check);
				// The checkbox cannot be clicked, so a tap falls through to the row and reaches
				// onItemClick; the box only mirrors mSelectedBooks.
				holder.checkBox.setClickable(false);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final Book book = mData.get(position);
			if (book == null)
				return null;

			holder.title.setText(book.getBookName());
			holder.checkBox.setChecked(mSelectedBooks.get(book.getBookUUID()));

			return convertView;
		}
	}

	public static class ViewHolder {
		public CheckBox checkBox;
		public TextView title;
	}

	/**
	 * onSelectedBookChanged receives all checked UUIDs after a tap, onSingleSelectedBookChanged
	 * receives the one book after a long press, and onStart/onStop follow the dialog's own
	 * lifecycle.
	 */
	public interface OnSelectedBookChangedListener {
		public void onSelectedBookChanged(List<String> bookUUIDList);

		public void onSingleSelectedBookChanged(Book book);

		public void onStart();

		public void onStop();
	}
}
