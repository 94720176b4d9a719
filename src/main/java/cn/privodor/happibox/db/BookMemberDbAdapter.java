/*
 * Keeps book_member rows that give one member a numeric permission on one book, keyed by the pair
 * (book_uuid, member_id). BookDbAdapter calls createTable on this adapter and then joins this
 * table in its permission queries. One shared instance is built from the application context. The
 * write methods return 1 on success and 0 after logging a problem.
 */
package cn.privodor.happibox.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.privodor.happibox.common.Util;
import cn.privodor.happibox.model.BookMember;

import java.util.ArrayList;
import java.util.List;

public class BookMemberDbAdapter extends DbAdapter {
	private static BookMemberDbAdapter sBookMemberDbAdapter = null;

	public synchronized static BookMemberDbAdapter getInstance(Context context) {
		if (sBookMemberDbAdapter == null) {
			if (context == null) {
				return null;
			}
			sBookMemberDbAdapter = new BookMemberDbAdapter(
					context.getApplicationContext());
		}
		return sBookMemberDbAdapter;
	}

	private BookMemberDbAdapter(Context context) {
		super(context);
	}

	/**
	 * The composite primary key allows only one permission row per member per book.
	 */
	@Override
	protected void createTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS book_member"
				+ "(book_uuid\t \t\tTEXT"
				+ ", member_id\t\t\tINTEGER" 
				+ ", permission\t\t\tINTEGER"
				+ ", updated_time\t\tLONG"
				+ ", PRIMARY KEY (book_uuid, member_id))");
	}

	/**
	 * REPLACE overwrites the row for the same book and member pair, so this is how a member's
	 * permission gets changed. Returns 0 when the database, book_uuid or member_id is null, or
	 * when the statement throws.
	 */
	public int replaceBookMember(BookMember book_member) {
		try {
			SQLiteDatabase db = getWritableDatabase();
			if (db == null) {
				Util.logE("can not getWritableDatabase");
				return 0;
			}
			if (book_member.getBookUUID() == null) {
				Util.logE("can not replace a book_member without book_uuid");
				return 0;
			}
			if (book_member.getMemberID() == null) {
				Util.logE("can not replace a book_member without member_id");
				return 0;
			}
			db.execSQL("REPLACE into book_member" + "(book_uuid"
					+ ",member_id" + ",permission"
					+ ",updated_time" + ")" + "values(?,?,?,?)",
					new Object[] { book_member.getBookUUID(),
							book_member.getMemberID(),
							book_member.getPermission(),
							Util.calendarToMillis(book_member.getUpdatedTime()) });
			return 1;
		} catch (Exception e) {
			Util.logE(e.getMessage());
		}
		return 0;
	}

	/**
	 * A plain insert throws on an existing (book_uuid, member_id) pair; the error is logged and
	 * the method returns 0, leaving the old row unchanged.
	 */
	public int insertBookMember(BookMember book_member) {
		try {
			SQLiteDatabase db = getWritableDatabase();
			if (db == null) {
				Util.logE("can not getWritableDatabase");
				return 0;
			}
			if (book_member.getBookUUID() == null) {
				Util.logE("can not replace a book_member without book_uuid");
				return 0;
			}
			if (book_member.getMemberID() == null) {
				Util.logE("can not replace a book_member without member_id");
				return 0;
			}
			db.execSQL("insert into book_member" + "("
					+ "book_uuid" + "," + "member_id" + ","
					+ "permission" + "," + "updated_time"
					+ ")" + "values(?,?,?,?)",
					new Object[] { book_member.getBookUUID(),
							book_member.getMemberID(),
							book_member.getPermission(),
							Util.calendarToMillis(book_member.getUpdatedTime()) });
			return 1;
		} catch (Exception e) {
			Util.logE(e.getMessage());
		}
		return 0;
	}

	/**
	 * Returns null when there is no row. The primary key allows at most one match, so a single
	 * moveToNext is enough.
	 */
	public BookMember selectBookMembersByBookUUIDAndMemberID(String book_uuid,
			int member_id) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db
				.rawQuery("select * from book_member where book_uuid = ? and member_id = ?",
						new String[] { book_uuid, String.valueOf(member_id) });
		BookMember book_member = null;
		if (cursor.moveToNext()) {

			book_member = new BookMember(cursor.getString(cursor
					.getColumnIndexOrThrow("book_uuid")), cursor.getInt(cursor
					.getColumnIndexOrThrow("member_id")), cursor
					.getInt(cursor
							.getColumnIndexOrThrow("permission")),
					Util.millisToCalendar(cursor.getLong(cursor
							.getColumnIndexOrThrow("updated_time"))));

		}
		cursor.close();
		return book_member;
	}

	/**
	 * Returns every row, with no filter and no ordering.
	 */
	public List<BookMember> selectAllBookMembers() {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from book_member", new String[] {});
		List<BookMember> book_member_list = readCursorToBookMemberList(cursor);
		cursor.close();
		return book_member_list;
	}

	/**
	 * Reads the rows left in the cursor; the caller closes it.
	 */
	private List<BookMember> readCursorToBookMemberList(Cursor cursor) {
		List<BookMember> book_member_list = new ArrayList<BookMember>();
		while (cursor.moveToNext()) {
			BookMember book_member = new BookMember(cursor.getString(cursor
					.getColumnIndexOrThrow("book_uuid")), cursor.getInt(cursor
					.getColumnIndexOrThrow("member_id")), cursor
					.getInt(cursor
							.getColumnIndexOrThrow("permission")),
					Util.millisToCalendar(cursor.getLong(cursor
							.getColumnIndex("updated_time"))));
			book_member_list.add(book_member);
		}

		return book_member_list;
	}
}
