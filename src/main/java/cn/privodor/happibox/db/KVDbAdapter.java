/*
 * Stores per-user settings, sync state, limits and one-time hint flags as text pairs in a kv
 * table. Each typed getter reads a fixed key through getValue and turns a missing or unparseable
 * value into a default. Each setter writes through setValue, which inserts a new key or overwrites
 * an old one. The adapter is one shared instance, but every call looks up DBHelper again, so the
 * values always come from whichever user is current.
 */
package cn.privodor.happibox.db;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.privodor.happibox.common.Util;
import cn.privodor.happibox.data.FileAdapter;
import cn.privodor.happibox.model.KV;
import cn.brivotor.recollection.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class KVDbAdapter extends DbAdapter {

	/**
	 * Built on the application context, so the single instance does not hold an activity alive.
	 */
	private static KVDbAdapter sKVDbAdapter;

	public static synchronized KVDbAdapter getInstance(Context context) {
		if (sKVDbAdapter == null) {
			// Until a first call supplies a non-null context, a null context yields null rather
			// than an instance.
			if (context == null) {
				return null;
			}
			sKVDbAdapter = new KVDbAdapter(context.getApplicationContext());
		}
		return sKVDbAdapter;
	}

	private KVDbAdapter(Context context) {
		super(context);
	}

	protected void createTable(SQLiteDatabase db) {
		String sql = "CREATE TABLE IF NOT EXISTS kv(" + "key	 		TEXT PRIMARY KEY, " + "value			TEXT " + ")";
		db.execSQL(sql);
	}

	/**
	 * Returns every stored pair, in no particular order, and an empty list when the table has no
	 * rows.
	 */
	public List<KV> selectAllKVs() {
		SQLiteDatabase db = getReadableDatabase();
		String sql = "select * from kv";

		Cursor cursor = db.rawQuery(sql, new String[] {});
		List<KV> KVList = readCursorToKVList(cursor);
		cursor.close();
		return KVList;

	}

	/**
	 * Walks the rows from the current cursor position. The cursor is left open, so the caller must
	 * close it.
	 */
	private List<KV> readCursorToKVList(Cursor cursor) {
		List<KV> KVList = new ArrayList<KV>();
		while (cursor.moveToNext()) {
			KV kv = new KV(cursor.getString(cursor.getColumnIndexOrThrow("key")), cursor.getString(cursor
					.getColumnIndexOrThrow("value")));
			KVList.add(kv);
		}
		return KVList;
	}

	/**
	 * Returns null both when the key has no row and when its stored value is null. Callers cannot
	 * tell these two cases apart.
	 */
	public String getValue(String key) {
		SQLiteDatabase db = getReadableDatabase();
		KV kv = null;
		String sql = "select * from kv where key = ? ";
		Cursor cursor = db.rawQuery(sql, new String[] { key });
		if (cursor.moveToNext()) {
			kv = new KV(cursor.getString(cursor.getColumnIndexOrThrow("key")), cursor.getString(cursor
					.getColumnIndexOrThrow("value")));
		}

		cursor.close();
		if (kv == null) {
			return null;
		} else {
			return kv.getValue();
		}

	}

	/**
	 * Returns 1 on success and 0 on a null key or a database error. The error is only logged,
	 * never thrown. REPLACE deletes any row with the same primary key and then inserts the new
	 * one, so a key holds at most one value.
	 */
	public int setValue(String key, String value) {
		try {
			if (null == key) {
				Util.logE("can not replace kv without key");
				return 0;
			}
			Util.logD("set " + key + " to db");
			SQLiteDatabase database = getWritableDatabase();
			database.execSQL("replace into kv (key, value)values(?,?)", new Object[] { key, value});
			return 1;
		} catch (Exception e) {
			Util.logE(e.getMessage());
		}
		return 0;
	}

	public String getUserToken() {
		return getValue("user.token");
	}

	public String getUserSyncKey() {
		return getValue("user.sync_key");
	}
	
	public String getUserPasswordMd5() {
		return getValue("user.password_md5");
	}
	
	public String getLockPasswordMd5() {
		return getValue("lock_password_md5");
	}
	
	
	public String getLastSyncTimeForUser() {
		return getValue("user.last_sync_time");
	}
	
	public String getLastSyncTimeForBookMember() {
		return getValue("book_member.last_sync_time");
	}
	
	public String getLastSyncTimeForUserPref() {
		return getValue("user_pref.last_sync_time");
	}
	
	public String getLastSyncTimeForUserInfo() {
		return getValue("user_info.last_sync_time");
	}
	
	public String getLastSyncTimeForLabel() {
		return getValue("label.last_sync_time");
	}
	
	/**
	 * Ignores the stored sync_after_login value and returns a constant "0", so shouldLoginSync
	 * always yields false.
	 */
	public String getSyncAfterLogin() {
		return "0";
	}
	
	public String getSyncAfterModify() {
		return getValue("sync_after_modify");
	}
	
	public String getThemeBg() {
		return getValue("theme_bg");
	}

	/**
	 * Defaults to 50 when the key is missing or not an integer. For example, a stored value of
	 * "abc" throws NumberFormatException, which is swallowed, and 50 is returned.
	 */
	public int getBookLimit() {
		try {
			String limit = getValue("total_book_limit");
			if (null != limit) {
				return Integer.parseInt(limit);
			}
		} catch (NumberFormatException e) {
		}
		return 50;
	}
	/**
	 * Falls back to 300000 when the key is missing or cannot be parsed as an integer.
	 */
	public int getTotalContentLimit() {
		try {
			String limit = getValue("total_content_limit");
			if (null != limit) {
				return Integer.parseInt(limit);
			}
		} catch (NumberFormatException e) {
		}
		return 300000;
	}
	public int getTotalMediaLimit() {
		try {
			String limit = getValue("total_media_limit");
			if (null != limit) {
				return Integer.parseInt(limit);
			}
		} catch (NumberFormatException e) {
		}
		return 300000;
	}
	
	/**
	 * Plan 0 is the fallback, and the monthly limits below scale from this value.
	 */
	public int getUserPlan() {
		try {
			String plan = getValue("user_plan");
			if (null != plan) {
				return Integer.parseInt(plan);
			}
		} catch (NumberFormatException e) {
		}
		return 0;
	}

    public int getTextPerContent() {
        try {
            String limit = getValue("text_per_content");
            if (null != limit) {
                return Integer.parseInt(limit);
            }
        } catch (NumberFormatException e) {
        }
        return 1000;
    }

	/**
	 * Any parsed integer above zero counts as VIP. "0", a negative number, a missing key or
	 * non-numeric text all give false.
	 */
	public boolean getIsVip(){
		try {
			String is_vip = getValue("is_vip");
			if(null != is_vip){
				return Integer.parseInt(is_vip) > 0;
			}
		}catch(NumberFormatException e){
		}
		return false;
	}
	
	/**
	 * Returns an empty string instead of null when no end time is stored.
	 */
	public String getVipEndDate() {
		String end_date =  getValue("vip_end_time");
		if (end_date == null) {
			return "";
		} else {
			return end_date;
		}
	}

	/**
	 * The limit grows linearly with the plan: plan 0 gives 150 and plan 2 gives 150 * 3 = 450.
	 */
	public int getMonthlyContentLimit() {
		int u = getUserPlan();

		return 150 * (u + 1);
	}
	
	/**
	 * Same scaling as the content limit with a base of 300: plan 0 gives 300 and plan 2 gives 900.
	 */
	public int getMonthlyMediaLimit() {
		int u = getUserPlan();

		return 300 * (u + 1);
	}
	
	
	/**
	 * Only the exact string "1" enables auto login. A missing key or any other value disables it.
	 */
	public boolean shouldAutoLogin() {
		String autoLogin = getValue("i_auto_login");
		return (null != autoLogin && autoLogin.equals("1"));

	}
	
	public boolean shouldLoginSync() {
		String loginSync = getSyncAfterLogin();
		return (null == loginSync || !loginSync.equals("0"));
	}
	
	/**
	 * Sync on modify is on by default: a missing key or any value other than "0" returns true.
	 */
	public boolean shouldModifySync() {
		String modifySync = getSyncAfterModify();
		return (null == modifySync || !modifySync.equals("0"));
	}
	
	/**
	 * Returns a drawable resource ID, or -1 to tell the caller to load the user's own background
	 * image from the FileAdapter path. -1 is returned only when theme_bg equals "bg_my", in any
	 * case, and that file exists. Otherwise the name is looked up as a drawable in the activity's
	 * package, and R.drawable.bg is used when no theme is stored or no drawable matches, since
	 * getIdentifier returns 0.
	 */
	public int loadTheme(Activity activity){
		String themeBg = getThemeBg();
		if(null == themeBg){
			return R.drawable.bg;
		}else if(themeBg.equalsIgnoreCase("bg_my") && new File(FileAdapter.getInstance(mContext).getBgImagePath()).exists()){	
			return -1;
		}else{
			int id = activity.getResources().getIdentifier(
					themeBg, "drawable", activity.getPackageName());
			if (id == 0){
				return R.drawable.bg;
			}else{
				return id;
			}
		}
	}
	
	
	/**
	 * This getter and the hint getters below all normalize the stored flag: exactly "1" returns
	 * "1", and anything else, including a missing key, returns "0".
	 */
	public String getHelpOldUser(){
		String help_old_user = getValue("help_old_user");
		if(null != help_old_user && help_old_user.equals("1")){
			return "1";
		}else{
			return "0";
		}
	}
	
	public String getHelpAboutSync(){
		String help_about_sync = getValue("help_about_sync");
		if(null != help_about_sync && help_about_sync.equals("1")){
			return "1";
		}else{
			return "0";
		}
	}
	
	public String getHelpGotoToday(){
		String help_goto_today = getValue("help_goto_today");
		if(null != help_goto_today && help_goto_today.equals("1")){
			return "1";
		}else{
			return "0";
		}
	}
	
	public String getHelpSelectBook() {
		String selectBook = getValue("help_select_book");
		if (null != selectBook && selectBook.equals("1")) {
			return "1";
		} else {
			return "0";
		}

	}
	
	public String getHelpSearch() {
		String search = getValue("help_search");
		if (null != search && search.equals("1")) {
			return "1";
		} else {
			return "0";
		}

	}
	
	public String getHelpRecordVideo() {
		String record = getValue("help_record_video");
		if (null != record && record.equals("1")) {
			return "1";
		} else {
			return "0";
		}

	}

	public String getHasLoaded() {
		String hasloaded = getValue("has_loaded");
		if (null != hasloaded && hasloaded.equals("1")) {
			return "1";
		} else {
			return "0";
		}

	}
	
	
	
	
	
	
	/**
	 * Compares Util.md5 of the typed password with the stored hash. When no hash is stored,
	 * equals(null) is false, so every password is rejected.
	 */
	public boolean checkLoginPassword(String password){
		if (null == password){
			return false;
		}
		String passwordMd5 = getUserPasswordMd5();
		if (Util.md5(password).equals(passwordMd5)) {
			return true;
		} else {
			return false;
		}
	} 
	
	/**
	 * Accepts the lock password when one is stored and its hash differs from Util.md5 of an empty
	 * string. Otherwise, and also whenever the lock hash does not match, it falls back to the
	 * login password, so the login password always unlocks as well.
	 */
	public boolean checkPassword(String password) {
		if (null == password) {
			return false;
		}
		String passwordMd5 = getLockPasswordMd5();
		if (null != passwordMd5
				&& !passwordMd5.equals(Util.md5(""))
				&& Util.md5(password).equals(passwordMd5)) {
			return true;
		}
		return checkLoginPassword(password);
	}
	
	
	
	
	/**
	 * These setters return setValue's result: 1 if written, 0 on failure.
	 */
	public int setUserToken(String value){
		return setValue("user.token", value);
	}
	
	public int setUserSyncKey(String value){
		return setValue("user.sync_key", value);
	}

	public int setUserPasswordMd5(String value){
		return setValue("user.password_md5", value);
	}
	
	public int setLastSyncTimeForUser(String value) {
		return setValue("user.last_sync_time", value);
	}
	
	public int setLastSyncTimeForBookMember(String value) {
		return setValue("book_member.last_sync_time", value);
	}
	
	public int setLastSyncTimeForUserPref(String value) {
		return setValue("user_pref.last_sync_time", value);
	}

	public int setLastSyncTimeForUserInfo(String value) {
		return setValue("user_info.last_sync_time", value);
	}

	public int setLastSyncTimeForLabel(String value) {
		return setValue("label.last_sync_time", value);
	}
	
	public int setSyncAfterLogin(String value){
		return setValue("sync_after_login", value);
	}
	
	public int setSyncAfterModify(String value){
		return setValue("sync_after_modify", value);
	}
	
	public int setBookLimit(String value){
		return setValue("total_book_limit", value);
	}
	
	public int setTotalContentLimit(String value){
		return setValue("total_content_limit", value);
	}
	
	public int setTotalMediaLimit(String value){
		return setValue("total_media_limit", value);
	}
	
	public int setUserPlan(String value){
		return setValue("user_plan", value);
	}
	
	public int setThemeBg(String bg){
		return setValue("theme_bg", bg);
	}
	
	public int setUserAutoLogin(String value){
		return setValue("i_auto_login", value);
	}
	
	/**
	 * These setters discard setValue's result, so their callers cannot detect a failed write.
	 */
	public void setHelpOldUser(String value){
		setValue("help_old_user", value);
	}
	
	public void setHelpAboutSync(String value){
		setValue("help_about_sync", value);
	}
	
	public void setHelpGotoToday(String value){
		setValue("help_goto_today", value);
	}
	
	public void setHelpSelectBook(String value){
		setValue("help_select_book", value);
	}
	
	public void setHelpSearch(String value){
		setValue("help_search", value);
	}
	
	public void setHelpRecordVideo(String value) {
		setValue("help_record_video", value);

	}

	public void setHasLoaded(String value) {
		setValue("has_loaded", value);

	}
	
	public void setIsVip(String value){
		setValue("is_vip", value);
	}

}
