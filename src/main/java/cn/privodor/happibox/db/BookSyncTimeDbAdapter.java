/*
 * Stores each book's last sync times in the SQLite table book_sync_time, one row per book UUID,
 * with separate times for the book, its contents and its media, each saved as a millisecond long
 * through Util. A single shared instance comes from getInstance, and createTable supplies the
 * table definition to DbAdapter. The writers return 1 on success and 0 when a precondition fails
 * or an exception is caught and logged. updateLastSyncTime creates a zeroed row before changing
 * one column, so it can be called for a book that has no row yet. The readers turn rows back into
 * BookSyncTime objects.
 */
package cn.privodor.happibox.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.privodor.happibox.common.Util;
import cn.privodor.happibox.model.BookSyncTime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class BookSyncTimeDbAdapter extends DbAdapter {
    /**
     * Single shared instance, created lazily by getInstance and then kept.
     */
    private static BookSyncTimeDbAdapter sBookSyncTimeDbAdapter;

    /**
     * Synchronized so that two threads can't each create an instance. It returns null only when no
     * instance exists yet and context is null; once the instance exists, the argument is ignored.
     * The application context is stored so the singleton holds no short-lived context.
     */
    public static synchronized BookSyncTimeDbAdapter getInstance(Context context) {
        if (sBookSyncTimeDbAdapter == null) {
            if (context == null) {
                return null;
            } else {
                sBookSyncTimeDbAdapter = new BookSyncTimeDbAdapter(context.getApplicationContext());
            }
        }
        return sBookSyncTimeDbAdapter;
    }

    private BookSyncTimeDbAdapter(Context context) {
        super(context);
    }

    @Override
    protected void createTable(SQLiteDatabase db) {
        // book_uuid is the primary key, so each book has at most one row. The REPLACE and INSERT
        // OR IGNORE statements below rely on that key to detect an existing row.
        final String TABLE_SQL = "CREATE TABLE IF NOT EXISTS book_sync_time("
                + "book_uuid                 TEXT PRIMARY KEY, "
                + "book_last_sync_time      LONG, "
                + "content_last_sync_time   LONG, "
                + "media_last_sync_time     LONG "
                + ")";
        db.execSQL(TABLE_SQL);
    }

    public int replaceBookSyncTime(BookSyncTime bookSyncTime) {
        int ret = 0;
        try {
            SQLiteDatabase db = getWritableDatabase();
            if (db == null) {
                Util.logE("can not getWritableDatabase");
            } else if (bookSyncTime.getBookUUID() == null) {
                Util.logE("can not replace a book_sync_time without book_uuid");
            } else {
                // SQLite REPLACE deletes any row with the same book_uuid and then inserts this
                // one, so all three times are overwritten together.
                String REPLACE_BOOK_SYNC_TIME_SQL = "REPLACE into book_sync_time (book_uuid,"
                        + "book_last_sync_time,content_last_sync_time,media_last_sync_time)"
                        + "values(?,?,?,?)";
                db.execSQL(REPLACE_BOOK_SYNC_TIME_SQL, new Object[] {
                        bookSyncTime.getBookUUID(), Util.calendarToMillis(bookSyncTime.getBookLastSyncTime()),
                        Util.calendarToMillis(bookSyncTime.getContentLastSyncTime()),
                        Util.calendarToMillis(bookSyncTime.getMediaLastSyncTime())
                });
                ret = 1;
            }
        } catch (Exception e) {
            Util.logE(e.getMessage());
        }
        return ret;
    }

    public int updateLastSyncTime(String bookUUID, Calendar lastSyncTime, String type) {
        int ret = 0;
        try {
            SQLiteDatabase db = getWritableDatabase();
            if (db == null) {
                Util.logE("can not getWritableDatabase");
            } else if (bookUUID == null) {
                Util.logE("can not replace a book_sync_time without book_uuid");
            } else {
                // Adds a row with all three times at 0 only when the book has none and leaves an
                // existing row untouched, so the UPDATE below always has a row to change.
                String REPLACE_BOOK_SYNC_TIME_SQL = "INSERT OR IGNORE into book_sync_time (book_uuid, "
                        + "book_last_sync_time, content_last_sync_time, media_last_sync_time)"
                        + "values(?,?,?,?)";
                db.execSQL(REPLACE_BOOK_SYNC_TIME_SQL,
                        new Object[] { bookUUID, 0, 0, 0 });
                
                // type becomes part of the column name: "content" targets content_last_sync_time,
                // "media" targets media_last_sync_time and "book" targets book_last_sync_time. The
                // other two columns keep their values.
                String UPDATE_LAST_SYNC_TIME_SQL = "UPDATE book_sync_time set "+type+"_last_sync_time = ?"
                        + "where book_uuid = ?";
        
                db.execSQL(UPDATE_LAST_SYNC_TIME_SQL,
                        new Object[] { Util.calendarToMillis(lastSyncTime), bookUUID });
                ret = 1;
            }
        } catch (Exception e) {
            Util.logE(e.getMessage());
        }
        return ret;
    }
    public List<BookSyncTime> getBookSyncTimes() {
        SQLiteDatabase db = getReadableDatabase();
        List<BookSyncTime> ret = new ArrayList<BookSyncTime>();
        // Reads every row into a list, one per book; an empty table gives an empty list.
        String sql = "select * from book_sync_time";
        Cursor cursor = db.rawQuery(sql, new String[] {});
        while (cursor.moveToNext()) {
            BookSyncTime bookSyncTime = new BookSyncTime(
                    cursor.getString(cursor.getColumnIndex("book_uuid")),
                    
                    Util.millisToCalendar(cursor.getLong(cursor.getColumnIndex("book_last_sync_time"))),
                    Util.millisToCalendar(cursor.getLong(cursor.getColumnIndex("content_last_sync_time"))),
                    Util.millisToCalendar(cursor.getLong(cursor.getColumnIndex("media_last_sync_time")))
                    );
            
            ret.add(bookSyncTime);
        }
        cursor.close();
        return ret;
    }

    public BookSyncTime getBookSyncTimeByBookUUID(String bookUUID) {
        SQLiteDatabase db = getReadableDatabase();
        BookSyncTime bookSyncTime = null;
        String sql = "select * from book_sync_time where book_uuid = ?";
        Cursor cursor = db.rawQuery(sql, new String[] { bookUUID });
        
        // book_uuid is the primary key, so at most one row matches; when none does, null is
        // returned.
        if (cursor.moveToNext()) {
            bookSyncTime = new BookSyncTime(
                    cursor.getString(cursor.getColumnIndex("book_uuid")),
                    Util.millisToCalendar(cursor.getLong(cursor.getColumnIndex("book_last_sync_time"))),
                    Util.millisToCalendar(cursor.getLong(cursor.getColumnIndex("content_last_sync_time"))),
                    Util.millisToCalendar(cursor.getLong(cursor.getColumnIndex("media_last_sync_time")))
                    );
        }
        cursor.close();
        
        return bookSyncTime;
    }
}
