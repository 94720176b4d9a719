/*
 * Stores books in the "book" table and answers which books a user owns or may read or write. A
 * user owns a book when it is the book's created_member. Shared access comes from book_member rows
 * with a numeric permission, where 1 is read and 2 is write, and the checks use >= so a higher
 * level covers lower ones. Rows with a non-zero delete_flag are left out of selectBooks and of the
 * ownership and permission queries. Book choice also consults UserPrefDbAdapter for per-user
 * preferences and KVDbAdapter for a book count limit.
 */
package cn.privodor.happibox.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.privodor.happibox.common.Util;
import cn.privodor.happibox.data.PreferenceAdapter;
import cn.privodor.happibox.model.Book;
import cn.brivotor.recollection.R;

import java.util.ArrayList;
import java.util.List;

public class BookDbAdapter extends DbAdapter {
	private static BookDbAdapter sBookDbAdapter = null;

	public synchronized static BookDbAdapter getInstance(Context context) {
		if (sBookDbAdapter == null) {
			if (context == null) {
				return null;
			}
			sBookDbAdapter = new BookDbAdapter(context.getApplicationContext());
		}
		return sBookDbAdapter;
	}

	private BookDbAdapter(Context context) {
		super(context);
	}

	/**
	 * IF NOT EXISTS makes repeated calls harmless. Times are stored as long values from
	 * Util.calendarToMillis. delete_flag and sync_flag start at 0 when they are not given.
	 */
	@Override
	protected void createTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS book"
				+ "(book_uuid \t\t\tTEXT PRIMARY KEY" + ", book_name\t\t\tTEXT"
				+ ", params\t\t\t\tTEXT DEFUALT '{}'"
				+ ", created_member\t\tINTEGER" + ", created_time\t\tLONG"
				+ ", updated_member\t\tINTEGER" + ", updated_time\t\tLONG "
				+ ", delete_flag\t\tINTEGER DEFAULT 0"
				+ ", sync_flag\t\t\tINTEGER DEFAULT 0)");
	}

	/**
	 * Returns 1 on success. Returns 0 when the UUID is null or the insert throws, for example on a
	 * duplicate book_uuid primary key; that error is logged. The bind array must stay in the same
	 * order as the column list.
	 */
	public int insertBook(Book book) {
		try {
			String book_uuid = book.getBookUUID();
			if (book_uuid == null) {
				Util.logE("can not insert a book without book_uuid");
				return 0;
			}
			SQLiteDatabase db = getWritableDatabase();
			db.execSQL(
					"insert into book "
							+ "(book_uuid, book_name, params, created_member, created_time, updated_member, updated_time, delete_flag, sync_flag)"
							+ "values(?,?,?,?,?,?,?,?,?)",
					new Object[] {
							book.getBookUUID(),
							book.getBookName(),
							book.getParams(),
							book.getCreatedMember(),
							Util.calendarToMillis(book.getCreatedTime()),
							book.getUpdatedMember(),
							Util.calendarToMillis(book.getUpdatedTime()),
							book.getDeleteFlag(),
							book.getSyncFlag() });
			return 1;
		} catch (Exception e) {
			Util.logE(e.getMessage());
		}
		return 0;
	}

	/**
	 * REPLACE removes any existing row with the same book_uuid and writes a new one, so every
	 * column comes from the book passed in. Unlike insertBook, it does not fail on an existing
	 * UUID.
	 */
	public int replaceBook(Book book) {
		try {
			String book_uuid = book.getBookUUID();
			if (book_uuid == null) {
				Util.logE("can not insert a book without book_uuid");
				return 0;
			}
			SQLiteDatabase db = getWritableDatabase();
			db.execSQL(
					"replace into book "
							+ "(book_uuid, book_name, params, created_member, created_time, updated_member, updated_time, delete_flag, sync_flag)"
							+ "values(?,?,?,?,?,?,?,?,?)",
					new Object[] {
							book.getBookUUID(),
							book.getBookName(),
							book.getParams(),
							book.getCreatedMember(),
							Util.calendarToMillis(book.getCreatedTime()),
							book.getUpdatedMember(),
							Util.calendarToMillis(book.getUpdatedTime()),
							book.getDeleteFlag(),
							book.getSyncFlag() });
			return 1;
		} catch (Exception e) {
			Util.logE(e.getMessage());
		}
		return 0;
	}

	/**
	 * Returns null when no row matches. book_uuid is the primary key, so at most one row is read.
	 * This lookup does not filter on delete_flag, so deleted books are returned too.
	 */
	public Book selectBookByUUID(String uuid) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from book where book_uuid = ?",
				new String[] { uuid });
		Book book = null;
		while (cursor.moveToNext()) {

			book = new Book(
					cursor.getString(cursor
							.getColumnIndexOrThrow("book_uuid")), cursor
							.getString(cursor
									.getColumnIndexOrThrow("book_name")),
					cursor.getString(cursor
							.getColumnIndexOrThrow("params")),
					cursor.getInt(cursor
							.getColumnIndexOrThrow("created_member")),
					Util.millisToCalendar(cursor.getLong(cursor
							.getColumnIndex("created_time"))),
					cursor.getInt(cursor
							.getColumnIndexOrThrow("updated_member")),
					Util.millisToCalendar(cursor.getLong(cursor
							.getColumnIndex("updated_time"))),
					cursor.getInt(cursor
							.getColumnIndexOrThrow("delete_flag")),
					cursor.getInt(cursor.getColumnIndexOrThrow("sync_flag")));

		}
		cursor.close();
		return book;
	}

	/**
	 * Sets sync_flag on every row, deleted rows included. Returns 1 on success and 0 on failure.
	 */
	public int updateAllBookSyncFlag(Integer sync_flag) {
		try {
			SQLiteDatabase db = getWritableDatabase();
			if (db == null) {
				Util.logE("can not getWritableDatabase");
				return 0;
			}
			db.execSQL("update book set sync_flag = ?",
					new Object[] { sync_flag });
			return 1;
		} catch (Exception e) {
			Util.logE(e.getMessage());
		}
		return 0;
	}

	public List<Book> selectBooks() {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(
				"select * from book where delete_flag = 0",
				new String[] {});
		List<Book> book_list = readCursorToBookList(cursor);
		cursor.close();
		return book_list;
	}

	public List<Book> selectAllBooks() {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from book", new String[] {});
		List<Book> book_list = readCursorToBookList(cursor);
		cursor.close();
		return book_list;
	}

	/**
	 * The ID comes from PreferenceAdapter and is 0 when no user ID was resolved.
	 */
	public String[] selectSelectedBookUUIDs() {
		int my_id = PreferenceAdapter.getInstance(mContext).getCurrentUserID();
		return selectSelectedBookUUIDs(my_id);
	}

	/**
	 * Starts from the readable books, own books first and then books shared at read level or
	 * higher. It fetches the unselected UUID list once, before the loop, and keeps each book that
	 * isBookSelected accepts, in the same order.
	 */
	public String[] selectSelectedBookUUIDs(int user_id) {
		List<Book> books = selectReadableBooks(user_id);

		UserPrefDbAdapter user_pref_db_adapter = UserPrefDbAdapter
				.getInstance(mContext);
		String[] unSelectedUUIDs = user_pref_db_adapter
				.getUnSelectedBookUUIDList();
		List<String> selected_uuid_list = new ArrayList<String>();
		for (Book book : books) {
			if (user_pref_db_adapter.isBookSelected(unSelectedUUIDs,
					book.getBookUUID())) {
				selected_uuid_list.add(book.getBookUUID());
			}
		}

		return selected_uuid_list.toArray(new String[] {});
	}

	/**
	 * Picks the writable book whose UUID matches the "default_selected_book_uuid" preference.
	 * Otherwise it takes the first writable book, which is the user's oldest own book when one
	 * exists. If the list is empty, it builds a book named from R.string.my_story owned by my_id,
	 * sets sync_flag 1 so selectUpdatedBookList will list it, and inserts it.
	 */
	public Book selectDefaultWritableBook(int my_id) {
		List<Book> book_list = selectWritableBooks(my_id);
		Book book;
		String defaultBookUUID = UserPrefDbAdapter.getInstance(mContext)
				.getPref("default_selected_book_uuid");
		if (defaultBookUUID != null) {
			for (Book b : book_list) {
				if (defaultBookUUID.equals(b.getBookUUID())) {
					book = b;
					return book;
				}
			}
		}
		if (book_list.size() > 0) {
			book = book_list.get(0);
		} else {
			book = new Book(rString(R.string.my_story), my_id);
			book.setSyncFlag(1);
			insertBook(book);
		}
		return book;
	}

	private String rString(int res_id, Object... format_args) {
		return Util.getLocaleString(mContext, res_id, format_args);
	}

	public List<Book> selectReadableBooks(int user_id) {
		return selectBooksWithPermission(user_id, 1);
	}

	public List<Book> selectWritableBooks(int user_id) {
		return selectBooksWithPermission(user_id, 2);
	}

	/**
	 * Own books come first, oldest first, and then books created by others where a book_member row
	 * grants at least the given level. createTable makes sure book_member exists before the join.
	 * The created_member != ? condition keeps an own book from being listed twice when the owner
	 * also has a member row. Example: for user 5 and permission 2, a book by user 9 appears with
	 * member row (5, 2) but not with (5, 1).
	 */
	public List<Book> selectBooksWithPermission(int user_id, int permission) {
		BookMemberDbAdapter book_member_db_adapter = BookMemberDbAdapter
				.getInstance(mContext);
		book_member_db_adapter.createTable();
		List<Book> book_list = selectOwnBooks(user_id);

		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("select book.* from book, book_member "
				+ "where book.delete_flag = 0 "
				+ "\tand book.created_member != ?"
				+ "\tand book_member.book_uuid = book.book_uuid "
				+ "\tand book_member.member_id = ? "
				+ "\tand book_member.permission >= ? "
				+ "order by created_time asc ", new String[] {
				String.valueOf(user_id), String.valueOf(user_id),
				String.valueOf(permission) });
		readCursorToBookList(cursor, book_list);
		cursor.close();
		return book_list;
	}

	/**
	 * Excludes deleted books and orders by created_time ascending.
	 */
	public List<Book> selectOwnBooks(long user_id) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from book "
				+ "where created_member = ? " + "\tand delete_flag = 0 "
				+ "order by created_time asc ",
				new String[] { String.valueOf(user_id) });
		List<Book> book_list = readCursorToBookList(cursor);
		cursor.close();
		return book_list;
	}

	public boolean hasWritePermission(long member_id, String book_uuid) {
		return hasThePermission(member_id, book_uuid, 2);
	}

	public boolean hasReadPermission(long member_id, String book_uuid) {
		return hasThePermission(member_id, book_uuid, 1);
	}

	/**
	 * An owner passes at any level. Anyone else needs a book_member row with permission >= the
	 * requested level. Example: permission 2 passes both hasReadPermission and hasWritePermission,
	 * while permission 1 passes only the read check. The member check does not look at the book's
	 * delete_flag.
	 */
	public boolean hasThePermission(long member_id, String book_uuid,
			int permission) {
		if (isOwnBook(member_id, book_uuid)) {
			return true;
		}

		BookMemberDbAdapter book_member_db_adapter = BookMemberDbAdapter
				.getInstance(mContext);
		book_member_db_adapter.createTable();
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("select count(*) from book_member "
				+ "where book_uuid = ? and member_id = ? and permission >= ?",
				new String[] { String.valueOf(book_uuid),
						String.valueOf(member_id), String.valueOf(permission) });
		if (cursor != null) {
			try {
				if (cursor.moveToFirst() && cursor.getInt(0) > 0) {
					return true;
				}
			} finally {
				cursor.close();
			}
		}
		return false;
	}

	/**
	 * A deleted book returns false, even for the user who created it.
	 */
	public boolean isOwnBook(long member_id, String book_uuid) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("select count(*) from book "
				+ "where created_member = ? and book_uuid = ? and delete_flag = 0 ",
				new String[] {
				String.valueOf(member_id), String.valueOf(book_uuid) });
		if (cursor != null) {
			try {
				if (cursor.moveToFirst() && cursor.getInt(0) > 0) {
					return true;
				}
			} finally {
				cursor.close();
			}
		}
		return false;
	}

	/**
	 * Picks rows with sync_flag 1 or 2 whatever their delete_flag, so deleted books are included
	 * too.
	 */
	public List<Book> selectUpdatedBookList() {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from book "
				+ "where sync_flag in (1, 2)", new String[] {});
		List<Book> book_list = readCursorToBookList(cursor);
		cursor.close();
		return book_list;
	}

	private List<Book> readCursorToBookList(Cursor cursor) {
		List<Book> book_list = new ArrayList<Book>();
		return readCursorToBookList(cursor, book_list);
	}

	/**
	 * Appends to the list it is given, which lets selectBooksWithPermission add shared books after
	 * the own ones. The caller closes the cursor.
	 */
	private List<Book> readCursorToBookList(Cursor cursor, List<Book> book_list) {
		while (cursor.moveToNext()) {
			Book book = new Book(
					cursor.getString(cursor
							.getColumnIndexOrThrow("book_uuid")), cursor
							.getString(cursor
									.getColumnIndexOrThrow("book_name")),
					cursor.getString(cursor
							.getColumnIndexOrThrow("params")),
					cursor.getInt(cursor
							.getColumnIndexOrThrow("created_member")),
					Util.millisToCalendar(cursor.getLong(cursor
							.getColumnIndex("created_time"))),
					cursor.getInt(cursor
							.getColumnIndexOrThrow("updated_member")),
					Util.millisToCalendar(cursor.getLong(cursor
							.getColumnIndex("updated_time"))),
					cursor.getInt(cursor
							.getColumnIndexOrThrow("delete_flag")),
					cursor.getInt(cursor.getColumnIndexOrThrow("sync_flag")));
			book_list.add(book);
		}

		return book_list;
	}

	/**
	 * Reads the book_uuid of the row with the highest ROWID, using two queries. Returns null when
	 * the table is empty.
	 */
	public String lastInsert() {
		String inserted_id = null;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(
				"select ROWID from book order by ROWID DESC limit 1",
				new String[] {});
		Long last_rowid = null;
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					// The only column selected is the rowid
					last_rowid = cursor.getLong(0);
				}
			} finally {
				cursor.close();
			}
		}
		if (last_rowid != null) {
			cursor = db.rawQuery("select book_uuid from book where ROWID="
					+ last_rowid, new String[] {});
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						inserted_id = cursor.getString(0);
					}
				} finally {
					cursor.close();
				}
			}
		}
		return inserted_id;
	}

	/**
	 * Counts only the user's undeleted own books against KVDbAdapter's limit; the result is true
	 * at or above it. Example: with a limit of 3, three own books give true and two give false.
	 */
	public boolean isBookUsageLimit(int user_id) {
		List<Book> own_books = selectOwnBooks(user_id);
		int usage = own_books.size();
		int limit = KVDbAdapter.getInstance(mContext).getBookLimit();
		if (usage >= limit) {
			return true;
		} else {
			return false;
		}
	}
}
