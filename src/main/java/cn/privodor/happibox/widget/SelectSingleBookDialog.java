/*
 * Narrows the book dialog to choosing one writable book, starting with the book stored as the
 * default-book preference checked. Tapping any other book moves the single check to it and reports
 * it through onSingleSelectedBookChanged. It also records the choice in mCheckedBookUUID, so the
 * reload in onStart checks that book again next time. Unlike the parent's tap handler, this one
 * writes no unselected-book preference.
 */
package cn.privodor.happibox.widget;

import android.app.Activity;

import cn.privodor.happibox.activity.BookActivity;
import cn.privodor.happibox.data.PreferenceAdapter;
import cn.privodor.happibox.model.Book;

/**
 * 选择单个Book的对话框. Book的checkBox不可点选
 */
public class SelectSingleBookDialog extends SelectBookDialog {
	String mCheckedBookUUID;

	public SelectSingleBookDialog(Activity activity) {
		super(activity);
		// This runs after the parent constructor, which sets mUserPrefDbAdapter, so the stored
		// default book is available here.
		setCheckedBookUUID(mUserPrefDbAdapter.getPref(BookActivity.PREF_DEFAULT_BOOK));
	}

	@Override
	protected void selectBook(int position) {
		Book currentBook = mData.get(position);
		// Tapping the book that is already checked returns at once, with no redraw and no listener
		// call.
		if (mSelectedBooks.get(currentBook.getBookUUID()))
			return;

		setCheckedBookUUID(currentBook.getBookUUID());
		for (Book book : mData) {
			if (mSelectedBooks.get(book.getBookUUID())) {
				mSelectedBooks.remove(book.getBookUUID());
				mSelectedBooks.put(book.getBookUUID(), false);
			}
		}
		mSelectedBooks.remove(currentBook.getBookUUID());
		mSelectedBooks.put(currentBook.getBookUUID(), true);

		myAdapter.notifyDataSetChanged();

		if (mOnSelectedBookChangedListener != null)
			mOnSelectedBookChangedListener.onSingleSelectedBookChanged(currentBook);
	}

	@Override
	protected void getData() {
		// Loads writable rather than readable books and checks only the one whose UUID equals
		// mCheckedBookUUID; if that is null or matches no book, all rows start unchecked.
		mData = mBookDbAdapter.selectWritableBooks(PreferenceAdapter.getInstance(mActivity).getCurrentUserID());

		if (mData != null) {
			for (Book book : mData) {
				if (mCheckedBookUUID != null && mCheckedBookUUID.equals(book.getBookUUID()))
					mSelectedBooks.put(book.getBookUUID(), true);
				else
					mSelectedBooks.put(book.getBookUUID(), false);
			}
		}
	}

	public void setCheckedBookUUID(String bookUUID) {
		mCheckedBookUUID = bookUUID;
	}
}
