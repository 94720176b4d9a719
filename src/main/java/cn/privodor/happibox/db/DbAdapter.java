/*
 * Base for the table adapters. Every access first runs the subclass's CREATE TABLE step on the
 * current user's writable database, without marking the content cache dirty, so reads and writes
 * never hit a missing table.
 */
package cn.privodor.happibox.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public abstract class DbAdapter {
	protected Context mContext;

	public DbAdapter(Context context) {
		mContext = context;
	}

	public SQLiteDatabase getWritableDatabase() {
		return getWritableDatabase(true);
	}
	
	/**
	 * createTable runs on every call, so subclasses must use statements that are safe to repeat,
	 * such as CREATE TABLE IF NOT EXISTS.
	 */
	public SQLiteDatabase getWritableDatabase(boolean cache_dirty) {
		SQLiteDatabase db = DBHelper.getInstance(mContext).getWritableDatabase(cache_dirty);
		createTable(db);
		return db;
	}

	public SQLiteDatabase getReadableDatabase() {
		createTable();
		return DBHelper.getInstance(mContext).getReadableDatabase();
	}

	public void createTable() {
		getWritableDatabase(false);
	}

	protected abstract void createTable(SQLiteDatabase db);
}
