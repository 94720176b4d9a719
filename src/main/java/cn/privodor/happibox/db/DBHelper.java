/*
 * Opens one SQLite database file per user and keeps each helper in a static map, so repeat calls
 * for the same user share one helper. The file name comes from the current user ID that
 * PreferenceAdapter reports. onCreate and onUpgrade do nothing; the DbAdapter subclasses create
 * their own tables when first used. Getting the writable database marks ContentCache dirty unless
 * the caller passes false.
 */
package cn.privodor.happibox.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseArray;

import cn.privodor.happibox.data.ContentCache;
import cn.privodor.happibox.data.PreferenceAdapter;

public class DBHelper extends SQLiteOpenHelper {
	public final static int DB_VERSION = 3;
	private static SparseArray<DBHelper> mDBMap = new SparseArray<DBHelper>();
	protected Context mContext;

	/**
	 * Synchronized so two threads cannot build two helpers for one user. For example, user 7 maps
	 * to recollection7.db; after a user switch, the next call returns a different helper and file.
	 */
	public static synchronized DBHelper getInstance(Context context) {
		Integer userID = PreferenceAdapter.getInstance(context)
				.getCurrentUserID();
		if (null == mDBMap.get(userID)) {
			String dbName = "recollection" + userID + ".db";
			mDBMap.put(userID, new DBHelper(context, dbName));
		}
		return mDBMap.get(userID);
	}

	/**
	 * The helper keeps the context passed on the first call for that user; every later call reuses
	 * it.
	 */
	private DBHelper(Context context, String dbName) {
		super(context, dbName, null, DB_VERSION);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		

	}

	@Override
	public SQLiteDatabase getWritableDatabase() {
		return getWritableDatabase(true);
	}
	
	/**
	 * Passing false opens the database without marking ContentCache dirty, for callers that will
	 * not change content, such as DbAdapter's table-creation step.
	 */
	public SQLiteDatabase getWritableDatabase(boolean cache_dirty){
		if(cache_dirty){
			ContentCache.getInstance(mContext).setDirty();
		}
		return super.getWritableDatabase();
	}
	
	@Override
	public SQLiteDatabase getReadableDatabase() {
		return super.getReadableDatabase();
	}
	
	public boolean isTableExist( String tablenName)
	{
		boolean result = false;
		SQLiteDatabase db=this.getReadableDatabase();
		// sqlite_master lists the file's schema, so any matching row means the table exists.
		Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{tablenName});
		int count = cursor.getCount();
		cursor.close();
		if(count>0)
		{	
			result = true;
		}
		return result;
	}
}
