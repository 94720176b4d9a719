/*
 * Keeps the SQLite content table: one row per content UUID, holding its day (content_time), owning
 * book, text, flags, creator and updater, and the sync and delete markers, with every time stored
 * as a millisecond long. The write methods return 1 on success and 0 when a required UUID is
 * missing or an exception is caught and logged. A local edit sets sync_flag to 1 so that
 * selectUpdatedContentList picks the row up; contentsSyncFinished then clears every sync flag and
 * removes rows whose delete_flag is above 0. The list readers filter by time range, keyword or
 * selected books and build objects through readCursorToContentList. Day navigation and the
 * usage-limit checks draw on BookDbAdapter and KVDbAdapter.
 */
package cn.privodor.happibox.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.privodor.happibox.common.Util;
import cn.privodor.happibox.model.Content;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ContentDbAdapter extends DbAdapter {
    
    /**
     * Single shared instance, created lazily by getInstance.
     */
    private static ContentDbAdapter sContentDbAdapter;
    
    /**
     * Returns null only if no instance exists yet and context is null; after that the argument is
     * ignored. The application context is stored so the singleton keeps no short-lived context.
     */
    public static synchronized ContentDbAdapter getInstance(Context context) {
        if(sContentDbAdapter == null) {
            if(context == null) {
                return null;
            } else {
                sContentDbAdapter = new ContentDbAdapter(context.getApplicationContext());
            }
        }
        return sContentDbAdapter;
    }
    
    private ContentDbAdapter(Context context) {
        super(context);
    }
    
    @Override
    protected void createTable(SQLiteDatabase db) {
        // content_uuid is the primary key: insertContent fails on a duplicate, while
        // replaceContent overwrites the existing row. delete_flag marks rows to remove after a
        // sync, and sync_flag marks rows with local changes not yet synced.
        final String TABLE_SQL = "CREATE TABLE IF NOT EXISTS content("
                + "content_uuid         TEXT PRIMARY KEY, "
                + "content_time         LONG, "
                + "book_uuid            TEXT, "
                + "title                TEXT, "
                + "description          TEXT, "
                + "level_flag           INTEGER, "
                + "lock_flag            INTEGER, "
                + "params               TEXT, "
                + "created_member       INTEGER, "
                + "created_time         LONG, "
                + "updated_member       INTEGER, "
                + "updated_time         LONG, "
                + "delete_flag          INTEGER, "
                + "sync_flag            INTEGER "
                + ")";
        db.execSQL(TABLE_SQL);
    }

    public Content copyInsertContent(Content content) {
        // Gives the copy a new UUID built from its creator and sets sync_flag to 1 so the next
        // sync picks it up. Returns the copy rather than the insert result.
        Content newContent = Content.copyContent(content);
        newContent.setContentUUID(Util.generateContentUUID(newContent.getCreatedMember()));
        newContent.setSyncFlag(1);
        insertContent(newContent);

        return newContent;
    }

    public int insertContent(Content content) {
        int ret = 0;
        try {
            SQLiteDatabase db = getWritableDatabase();
            if (db == null) {
                Util.logE("can not get WritableDatabase");
            } else if (content.getContentUUID() == null) {
                Util.logE("can not insert a content without content_uuid");
            } else if (content.getBookUUID() == null) {
                Util.logE("can not insert a content without book_uuid");
            } else {
                // A content_uuid that is already in the table violates the primary key. execSQL
                // throws, the catch logs the error and 0 is returned.
                String ADD_CONTENT_SQL = "insert into content (content_uuid, content_time, "
                        + "book_uuid, title, description, level_flag, lock_flag, params, created_member, "
                        + "created_time, updated_member, updated_time, delete_flag, sync_flag)"
                        + "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                db.execSQL(ADD_CONTENT_SQL, new Object[] {
                        content.getContentUUID(), Util.calendarToMillis(content.getContentTime()),
                        content.getBookUUID(), content.getTitle(), content.getDescription(),
                        content.getLevelFlag(), content.getLockFlag(), content.getParams(),
                        content.getCreatedMember(), Util.calendarToMillis(content.getCreatedTime()), 
                        content.getUpdatedMember(), Util.calendarToMillis(content.getUpdatedTime()),
                        content.getDeleteFlag(), content.getSyncFlag()
                });
                ret = 1;
            }
        } catch (Exception e) {
            Util.logE(e.getMessage());
        }
        return ret;
    }

    // This is not a logical delete.
    public int deleteContent(Content content) {
        int ret = 0;
        try {
            SQLiteDatabase db = getWritableDatabase();
            if (content.getContentUUID() == null) {
                Util.logE("can not delete a content without content_uuid");
            } else {
                // Returns 1 even when no row has this UUID, because execSQL reports no row count.
                String DEL_CONTENT_SQL = "delete from content where content_uuid = ?";
                db.execSQL(DEL_CONTENT_SQL,
                        new Object[] {
                                content.getContentUUID()});
                ret = 1;
            }
        } catch (Exception e) {
            Util.logE(e.getMessage());
        }
        return ret;
    }

	public int updateContentAndSync(Content content) {
        // Sets the flag on the caller's own object, so it is still 1 on that object after the
        // call.
        content.setSyncFlag(1);
        return updateContent(content);
	}

    public int updateContent(Content content) {
        int ret = 0;
        try {
            SQLiteDatabase db = getWritableDatabase();
            if (db == null) {
                Util.logE("can not get WritableDatabase");
            } else if (content.getContentUUID() == null) {
                Util.logE("can not update a content without content_uuid");
            } else if (content.getBookUUID() == null) {
                Util.logE("can not update a content without book_uuid");
            } else {
                // Overwrites every column except the key with the object's values, so any field
                // the caller left unset is written as well. A UUID with no row changes nothing and
                // still returns 1.
                String UPDATE_CONTENT_SQL = "update content set content_time = ?, "
                        + "book_uuid    = ?, "
                        + "title        = ?, "
                        + "description  = ?, "
                        + "level_flag   = ?, "
                        + "lock_flag    = ?, "
                        + "params       = ?, "
                        + "created_member = ?, "
                        + "created_time = ?, "
                        + "updated_member = ?, "
                        + "updated_time = ?, "
                        + "delete_flag  = ?, "
                        + "sync_flag    = ? "
                        + "where content_uuid = ?";

                db.execSQL(UPDATE_CONTENT_SQL, new Object[] {
                        Util.calendarToMillis(content.getContentTime()),
                        content.getBookUUID(), content.getTitle(), content.getDescription(),
                        content.getLevelFlag(), content.getLockFlag(), content.getParams(),
                        content.getCreatedMember(), Util.calendarToMillis(content.getCreatedTime()), 
                        content.getUpdatedMember(), Util.calendarToMillis(content.getUpdatedTime()),
                        content.getDeleteFlag(),
                        content.getSyncFlag(), content.getContentUUID()
                });
                ret = 1;
            }
        } catch (Exception e) {
            Util.logE(e.getMessage());
        }
        return ret;
    }

    public int insertOrUpdateContent(Content content) {
        // Picks the path with a lookup first: insert when no row has this UUID, otherwise a full
        // update of that row.
        Content tmpContent = this.selectContentByUUID(content.getContentUUID());
        int ret = 0;
        if (tmpContent == null) {
            ret = insertContent(content);
        } else {
            ret = updateContent(content);
        }
        return ret;
    }

    public int replaceContent(Content content) {
        int ret = 0;
        try {
            SQLiteDatabase db = getWritableDatabase();
            if (db == null) {
                Util.logE("can not getWritableDatabase");
            } else if (content.getContentUUID() == null) {
                Util.logE("can not replace a content without content_uuid");
            } else if (content.getBookUUID() == null) {
                Util.logE("can not replace a content without book_uuid");
            } else {
                // SQLite REPLACE removes any row with the same content_uuid and then inserts this
                // one, so a single statement works whether or not the row exists.
                String REPLACE_CONTENT_SQL = "replace into content (content_uuid, content_time, "
                        + "book_uuid, title, description, level_flag, lock_flag, params, created_member, "
                        + "created_time, updated_member, updated_time, delete_flag, sync_flag)"
                        + "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                db.execSQL(REPLACE_CONTENT_SQL, new Object[] {
                        content.getContentUUID(), Util.calendarToMillis(content.getContentTime()),
                        content.getBookUUID(), content.getTitle(), content.getDescription(),
                        content.getLevelFlag(), content.getLockFlag(), content.getParams(),
                        content.getCreatedMember(), Util.calendarToMillis(content.getCreatedTime()), 
                        content.getUpdatedMember(), Util.calendarToMillis(content.getUpdatedTime()),
                        content.getDeleteFlag(), content.getSyncFlag()
                });
                ret = 1;
            }
        } catch (Exception e) {
            Util.logE(e.getMessage());
        }
        return ret;
    }

    public int contentsSyncFinished() {
        int ret = 0;
        // Clears sync_flag on every row first, then removes for good each row whose delete_flag is
        // above 0. ret reflects only the delete step, because the flag update's result is not
        // used.
        updateAllContentSyncFlag(0);
        try {
            SQLiteDatabase db = getWritableDatabase();
            String DEL_CONTENT_SQL = "delete from content where delete_flag > 0";
            db.execSQL(DEL_CONTENT_SQL, new Object[] {});
            ret = 1;
        } catch (Exception e) {
            Util.logE(e.getMessage());
        }
        return ret;
    }

    public int updateAllContentSyncFlag(Integer syncFlag) {
        int ret = 0;
        try {
            SQLiteDatabase db = getWritableDatabase();
            // There is no WHERE clause, so every row, deleted or not, gets the new flag.
            String SQL = "update content set sync_flag = ?";

            db.execSQL(SQL, new Object[] { syncFlag });
            ret = 1;
        } catch (Exception e) {
            Util.logE(e.getMessage());
        }

        return ret;
    }

    public Content selectContentByUUID(String contentUUID) {
        SQLiteDatabase db = getReadableDatabase();
        Content content = null;
        String sql = "select * from content where content_uuid = ?";
        Cursor cursor = db.rawQuery(sql, new String[] { contentUUID });
        // content_uuid is the primary key, so at most one row matches; null is returned when none
        // does. Book and user names are not read here.
        if (cursor.moveToNext()) {
            content = new Content(cursor.getString(cursor.getColumnIndex("content_uuid")),
                    Util.millisToCalendar(cursor.getLong(cursor.getColumnIndex("content_time"))),
                    cursor.getString(cursor.getColumnIndex("book_uuid")),
                    cursor.getString(cursor.getColumnIndex("title")),
                    cursor.getString(cursor.getColumnIndex("description")),
                    cursor.getInt(cursor.getColumnIndex("level_flag")),
                    cursor.getInt(cursor.getColumnIndex("lock_flag")),
                    cursor.getString(cursor.getColumnIndex("params")),
                    cursor.getInt(cursor.getColumnIndex("created_member")), 
                    Util.millisToCalendar(cursor.getLong(cursor.getColumnIndex("created_time"))),
                    cursor.getInt(cursor.getColumnIndex("updated_member")), 
                    Util.millisToCalendar(cursor.getLong(cursor.getColumnIndex("updated_time"))),
                    cursor.getInt(cursor.getColumnIndex("delete_flag")), 
                    cursor.getInt(cursor.getColumnIndex("sync_flag")));
        }
        cursor.close();
        return content;
    }
    
    public Calendar selectPreDayContentTime(Calendar cld){
        Calendar thisDay = Util.copyCalendar(cld);
        // preDay is the same object as thisDay, so each fallback below steps back one day from
        // midnight of the given day.
        Calendar preDay = thisDay;
        thisDay.set(Calendar.MILLISECOND,0);
        thisDay.set(Calendar.SECOND,0);
        thisDay.set(Calendar.MINUTE,0);
        thisDay.set(Calendar.HOUR_OF_DAY,0);
        
        String[] selectedBookUUIDs = BookDbAdapter.getInstance(mContext)
                .selectSelectedBookUUIDs();

        // With no selected books nothing is searched. For a time of 14:30 on day D, the result is
        // 00:00 on day D-1.
        if (null == selectedBookUUIDs || selectedBookUUIDs.length < 1) {
            preDay.add(Calendar.DAY_OF_MONTH, -1);
            return preDay;
        }
        
        // The values follow placeholder order: the midnight millis for content_time first, then
        // each selected UUID for the IN list.
        String[] params = new String[selectedBookUUIDs.length + 1];
        params[0] = String.valueOf(Util.calendarToMillis(thisDay));
        System.arraycopy(selectedBookUUIDs, 0, params, 1, selectedBookUUIDs.length);
        SQLiteDatabase db = getReadableDatabase();
        // Finds the latest content strictly before midnight of the given day, among the selected
        // books only.
        String sql = "select content_time from content "
                + "where content_time < ? "
                + " and content.book_uuid in "+Util.paramToSpaceHolder(selectedBookUUIDs.length)
                + " order by content_time desc limit 1";
        Cursor cursor = db.rawQuery(sql, params);
        if (cursor.moveToNext()) {
            // The found content's day is cut to midnight: a content at 09:00 on day D-3 gives
            // 00:00 on D-3.
            preDay = Util.millisToCalendar(cursor.getLong(cursor.getColumnIndex("content_time")));
            preDay.set(Calendar.MILLISECOND,0);
            preDay.set(Calendar.SECOND,0);
            preDay.set(Calendar.MINUTE,0);
            preDay.set(Calendar.HOUR_OF_DAY,0);
        }else {
            // Nothing was found earlier, so preDay, still the midnight copy of day D, becomes
            // 00:00 on D-1.
            preDay.add(Calendar.DAY_OF_MONTH, -1);
        }
        cursor.close();
        return preDay;
    }
    
    public Calendar selectFollowingDayContentTime(Calendar cld){
        Calendar thisDay = Util.copyCalendar(cld);
        // followingDay is the same object as thisDay, which is moved to midnight of the next day.
        // So when no book is selected or nothing is found, any time on day D gives 00:00 on D+1.
        Calendar followingDay = thisDay;
        thisDay.set(Calendar.MILLISECOND,0);
        thisDay.set(Calendar.SECOND,0);
        thisDay.set(Calendar.MINUTE,0);
        thisDay.set(Calendar.HOUR_OF_DAY,0);
        thisDay.add(Calendar.DAY_OF_MONTH, 1);
        
        String[] selectedBookUUIDs = BookDbAdapter.getInstance(mContext)
                .selectSelectedBookUUIDs();

        if (null == selectedBookUUIDs || selectedBookUUIDs.length < 1) {
            return followingDay;
        }
        
        String[] params = new String[selectedBookUUIDs.length + 1];
        params[0] = String.valueOf(Util.calendarToMillis(thisDay));
        System.arraycopy(selectedBookUUIDs, 0, params, 1, selectedBookUUIDs.length);
        SQLiteDatabase db = getReadableDatabase();
        // Finds the earliest content at or after the start of the next day among the selected
        // books. A match at 10:00 on D+4 gives 00:00 on D+4.
        String sql = "select content_time from content "
                + "where content_time >= ? "
                + " and content.book_uuid in "+Util.paramToSpaceHolder(selectedBookUUIDs.length)
                + " order by content_time asc limit 1";
        Cursor cursor = db.rawQuery(sql, params);
        if (cursor.moveToNext()) {
            followingDay = Util.millisToCalendar(cursor.getLong(cursor.getColumnIndex("content_time")));
            followingDay.set(Calendar.MILLISECOND,0);
            followingDay.set(Calendar.SECOND,0);
            followingDay.set(Calendar.MINUTE,0);
            followingDay.set(Calendar.HOUR_OF_DAY,0);
        }
        cursor.close();
        return followingDay;
    }
    
    public List<Content> selectContentListByMonth(Calendar month, String[] bookUUIDList) {
        // Uses the device's default time zone; only the year and month are taken from the
        // argument.
        Calendar startDay = Calendar.getInstance();
        // The range runs from the first of the month at midnight up to, not including, the
        // first of the next.
        startDay.set(month.get(Calendar.YEAR), month.get(Calendar.MONTH), 1, 0, 0, 0);
        startDay.set(Calendar.MILLISECOND, 0);

        Calendar endDay = Util.copyCalendar(startDay);
        // add(MONTH, 1) rolls the year over after December.
        endDay.add(Calendar.MONTH, 1);

        return selectContentList(startDay, endDay, bookUUIDList);
    }

    public List<Content> selectContentListByDay(Calendar day, String[] bookUUIDList) {
        Calendar startDay = Calendar.getInstance();
        // The range runs from midnight of the given day up to, but not including, midnight of the
        // next. add(DAY_OF_MONTH, 1) moves into the next month or year when needed.
        startDay.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH),
                day.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        startDay.set(Calendar.MILLISECOND, 0);

        Calendar endDay = Util.copyCalendar(startDay);
        endDay.add(Calendar.DAY_OF_MONTH, 1);

        return selectContentList(startDay, endDay, bookUUIDList);
    }

    public List<Content> selectContentList(Calendar startDay, Calendar endDay,
            String[] bookUUIDList) {
    	
    	// Runs before the query below, which joins book and user. A content row is returned only
    	// when its book row and a user row for its creator both exist, and only if delete_flag is
    	// 0.
    	BookDbAdapter.getInstance(mContext).createTable();
        UserDbAdapter.getInstance(mContext).insertCurrentUser();

        SQLiteDatabase db = getReadableDatabase();
        
        String[] params = null;
        String sql = "select content.*, book.book_name, user.user_name as created_member_name " +
        		"from content, book, user " +
        		"where content.delete_flag = 0 " +
        		"and content.content_time >= ? " +
        		"and content.content_time < ? " +
        		"and book.book_uuid = content.book_uuid " +
        		"and user.user_id = content.created_member ";
        
		// null means no book filter, so only the two time parameters are bound.
		if (bookUUIDList == null) {
			params = new String[2];
		} else {
			if (bookUUIDList.length < 1) {
				// No book selected: nothing to show.
				return new ArrayList<Content>();
			}
			sql += " and content.book_uuid in "+Util.paramToSpaceHolder(bookUUIDList.length);
			params = new String[bookUUIDList.length + 2];
			// UUIDs start at index 2 because indexes 0 and 1 hold the start and end millis, whose
			// placeholders come first in the SQL.
			System.arraycopy(bookUUIDList, 0, params, 2, bookUUIDList.length);
		}

		params[0] = String.valueOf(Util.calendarToMillis(startDay));
		params[1] = String.valueOf(Util.calendarToMillis(endDay));
		// The user's sort direction is added as text to both sort keys, so contents with the same
		// content_time follow created_time in that same direction.
		String contentSort = UserPrefDbAdapter.getInstance(mContext).getContentSort();
		sql += " order by content.content_time "+contentSort+", content.created_time "+contentSort;
		Cursor cursor = db.rawQuery(sql, params);

        List<Content> contentList = readCursorToContentList(cursor);

        cursor.close();
        return contentList;
    }

    public List<Content> selectAllContents() {
        SQLiteDatabase db = getReadableDatabase();
        // Returns every row, including those with delete_flag set. book_name and
        // created_member_name are not selected, so those fields stay unset.
        Cursor cursor = db.rawQuery("select * from content", new String[] {});

        List<Content> contentList = readCursorToContentList(cursor);

        cursor.close();
        return contentList;
    }

    /**
     * 通过关键字查找词条.
     * <p/>
     * (标题, 描述)
     * 
     * @param keyword 关键字
     * @return 本地词条
     */
	public List<Content> selectContentByKeyword(String keyword, String[] bookUUIDList) {
		SQLiteDatabase db = getReadableDatabase();
		List<Content> contentList = new ArrayList<Content>();
		String sql = null;
		String[] params = null;
		// Escapes the LIKE wildcards so the keyword matches as plain text. The backslash comes
		// first so that the escapes added for % and _ are not doubled. keyword must not be null.
		// Example: 50%_a becomes %50\%\_a%.
		keyword = "%"+keyword.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")+"%";
		
		// The same pattern is matched against both the title and the description, so params 0 and
		// 1 both hold it and the book UUIDs start at index 2.
		sql = "select content.*, book.book_name, user.user_name as created_member_name " +
        		"from content, book, user " +
        		"where content.delete_flag = 0 " +
        		"and book.book_uuid = content.book_uuid " +
        		"and user.user_id = content.created_member " +
        		"and (content.title like ? escape '\\' or content.description like ? escape '\\') ";
        
		// null searches every book and binds only the two pattern parameters.
		if (bookUUIDList == null) {
			params = new String[2];
		} else {
			if (bookUUIDList.length < 1) {
				// No book selected: nothing to show.
				return contentList;
			}
			sql += " and content.book_uuid in "+Util.paramToSpaceHolder(bookUUIDList.length);
			params = new String[bookUUIDList.length + 2];
			System.arraycopy(bookUUIDList, 0, params, 2, bookUUIDList.length);
		}

		params[0] = keyword;
		params[1] = keyword;
		// Unlike selectContentList, this ignores the user's sort preference, and it returns at
		// most 1000 rows.
		sql += " order by content.content_time, content.created_time asc limit 1000 ";
		Cursor cursor = db.rawQuery(sql, params);

		contentList = readCursorToContentList(cursor);

		cursor.close();
		return contentList;
	}

    public List<Content> selectDeletedContentList() {
        SQLiteDatabase db = getReadableDatabase();
        List<Content> contentList = new ArrayList<Content>();
        // Matches delete_flag equal to 1 only, while contentsSyncFinished removes any value above
        // 0.
        String sql = "select * from content where delete_flag = ?";
        Cursor cursor = db.rawQuery(sql, new String[] {
                1+""
        });

        contentList = readCursorToContentList(cursor);

        cursor.close();
        return contentList;
    }

    public int selectOwnContentCount(int userID) {
    	// Counts all of the user's non-deleted contents, with no time bound.
    	return selectOwnContentCount(userID, null);
    }

    public int selectOwnContentCount(int userID, Calendar month) {
        SQLiteDatabase db = getReadableDatabase();
        String sql = "select count(*) as content_count from content "
                + "where delete_flag =0 and created_member = ? ";
        String[] params = null;
        // The month bound applies to created_time, not to content_time. For any date in a month,
        // the window runs from 00:00 on the 1st up to 00:00 on the 1st of the next month.
        if (month != null) {
        	Calendar startDay = Calendar.getInstance();
            startDay.set(month.get(Calendar.YEAR), month.get(Calendar.MONTH), 1, 0, 0, 0);
            startDay.set(Calendar.MILLISECOND, 0);

            Calendar endDay = Util.copyCalendar(startDay);
            endDay.add(Calendar.MONTH, 1);
            sql += " and " +
            		" created_time >= ? and created_time < ?";
            
        	params = new String[] { String.valueOf(userID),
        			String.valueOf(Util.calendarToMillis(startDay)), 
        			String.valueOf(Util.calendarToMillis(endDay))
        	};
        } else {
        	params = new String[] {
        			String.valueOf(userID)};
		}
        
        Cursor cursor = db.rawQuery(sql, params);
        int count = 0;
        // count(*) without GROUP BY yields one row even when nothing matches, so count is 0 in
        // that case.
        if (cursor.moveToNext()) {
            count = cursor.getInt(cursor.getColumnIndex("content_count"));
        }
        cursor.close();
        return count;
    }

    // Contents with local changes not yet synced (sync_flag 1 or 2).
    public List<Content> selectUpdatedContentList() {
        SQLiteDatabase db = getReadableDatabase();

        List<Content> contentList = new ArrayList<Content>();
        // sync_flag 1 is what copyInsertContent and updateContentAndSync set; contentsSyncFinished
        // resets every row to 0.
        String sql = "select * from content where sync_flag in (1, 2)";
        Cursor cursor = db.rawQuery(sql, new String[] {});

        contentList = readCursorToContentList(cursor);

        cursor.close();
        return contentList;
    }

    private List<Content> readCursorToContentList(Cursor cursor) {
        List<Content> contentList = new ArrayList<Content>();
        // Reads from the cursor's current position to the end, so a fresh cursor is read in full.
        // The cursor is left open, and each caller closes it.
        while (cursor.moveToNext()) {
            Content content = new Content(cursor.getString(cursor.getColumnIndex("content_uuid")),
                    Util.millisToCalendar(cursor.getLong(cursor.getColumnIndex("content_time"))),
                    cursor.getString(cursor.getColumnIndex("book_uuid")),
                    cursor.getString(cursor.getColumnIndex("title")),
                    cursor.getString(cursor.getColumnIndex("description")),
                    cursor.getInt(cursor.getColumnIndex("level_flag")),
                    cursor.getInt(cursor.getColumnIndex("lock_flag")),
                    cursor.getString(cursor.getColumnIndex("params")),
                    cursor.getInt(cursor.getColumnIndex("created_member")), 
                    Util.millisToCalendar(cursor.getLong(cursor.getColumnIndex("created_time"))),
                    cursor.getInt(cursor.getColumnIndex("updated_member")), 
                    Util.millisToCalendar(cursor.getLong(cursor.getColumnIndex("updated_time"))),
                    cursor.getInt(cursor.getColumnIndex("delete_flag")), 
                    cursor.getInt(cursor.getColumnIndex("sync_flag")));

            // getColumnIndex returns -1 for a column the query did not select, so the book and
            // creator names are filled only by the queries that join book and user.
            int book_name_column_index = cursor.getColumnIndex("book_name");
            if (book_name_column_index != -1) {
            	content.setBookName(cursor.getString(book_name_column_index));
            }
            
            int created_member_name_colomn_index = cursor.getColumnIndex("created_member_name");
            if (created_member_name_colomn_index != -1) {
            	content.setCreatedMemberName(cursor
						.getString(created_member_name_colomn_index));
            }
            contentList.add(content);
        }
        return contentList;
    }

	public boolean isContentUsageMonthlyLimit(int userID) {
		// Counts the contents the user created in the current calendar month and compares the
		// count with the monthly limit. With a limit of 30, the 30th content makes this true.
		int count = selectOwnContentCount(userID, Calendar.getInstance());
		return count >= KVDbAdapter.getInstance(mContext).getMonthlyContentLimit();
	}
	
	public boolean isContentUsageTotalLimit(int userID) {
		// Same check against the total limit, over all of the user's non-deleted contents.
		int count = selectOwnContentCount(userID);
		return count >= KVDbAdapter.getInstance(mContext).getTotalContentLimit();
	}

}
