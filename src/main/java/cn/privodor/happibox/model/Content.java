/*
 * Serializable entry of a book, holding a time, title, description, level, lock and a params
 * string of JSON such as the lock name, plus creator, updater, delete and sync data. Lock state
 * combines the stored mLockFlag with an in-memory opened flag, and isLocked, lockContent,
 * removeLock and openLock all work on that pair. Lock-name reads and writes go through
 * getJSONParams and setJSONParams, which turn the params string into a JSONObject and back again.
 * getTitleWithTime builds the display text from the title and the time.
 */
package cn.privodor.happibox.model;

import cn.privodor.happibox.common.Util;

import java.io.Serializable;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Content implements Serializable{
	private static final long serialVersionUID = 2846990435442884155L;
	
	private String mContentUUID;
	private Calendar mContentTime;
	private String mBookUUID;
	/**
	 * Neither the constructor nor copyContent sets the book name, so it stays null until
	 * setBookName is called.
	 */
	private String mBookName;
	private String mTitle;
	private String mDescription;
	private Integer mLevelFlag;
	private Integer mLockFlag;
	private String mParams;//用来存锁名称等信息
	private Integer mCreatedMember;
	private String mCreatedMemberName;
	private Calendar mCreatedTime;
	private Integer mUpdatedMember;
	private Calendar mUpdatedTime;
	private Integer mDeleteFlag;
	private Integer mSyncFlag;
	
	// 开锁标记
	private boolean mLockOpened = false;
	
	/**
	 * Assigns every argument as given; unlike setContentTime, the time is not normalized here.
	 */
	public Content(String content_uuid, Calendar content_time,
			String book_uuid, String title, String description, Integer level_flag,
			Integer lock_flag, String params, Integer created_member, Calendar created_time,
			Integer updated_member, Calendar updated_time, Integer delete_flag,
			Integer sync_flag) 
	{
		mContentUUID = content_uuid;
		mContentTime = content_time;
		mBookUUID = book_uuid;
		mTitle = title;
		mDescription = description;
		mLevelFlag = level_flag;
		mLockFlag = lock_flag;
		mParams = params;
		mCreatedMember = created_member;
		mCreatedTime = created_time;
		mUpdatedMember = updated_member;
		mUpdatedTime = updated_time;
		mDeleteFlag = delete_flag;
		mSyncFlag = sync_flag;
	}


	
	public String getContentUUID() {
		return mContentUUID;
	}
	public void setContentUUID(String content_uuid) {
		mContentUUID = content_uuid;
	}
	public Calendar getContentTime() {
		return mContentTime;
	}
	
	public void setContentTime(Calendar content_time) {
		mContentTime = content_time;
		// Milliseconds are cleared before the all-day test, which reads this same Calendar. The
		// Calendar passed in is changed in place, because it is stored by reference.
		mContentTime.set(Calendar.MILLISECOND, 0); // 去除毫秒数
		if (Util.isAllDay(mContentTime)) { // 如果是全天格式的时间，将其标准化为全天日期
			Util.setToWholeDayDate(mContentTime);
		}
	}
	public String getBookUUID() {
		return mBookUUID;
	}
	public void setBookUUID(String book_uuid) {
		mBookUUID = book_uuid;
	}
	public String getBookName() {
		return mBookName;
	}
	public void setBookName(String book_name) {
		mBookName = book_name;
	}
	public String getTitle() {
		return mTitle==null?"":mTitle;
	}

	/**
	 * 返回显示Title的时间前缀，需要根据Title的格式以及是否全天确定
	 */
	public String getTitleWithTime() {
		String title;
		if (Util.isAllDay(mContentTime)) {
			title = getTitle();  
		} else {
	        // The pattern accepts titles that start with one or two digits, a colon and one or two
	        // digits. Example: with a time of 10:30 and the title "lunch", the result is "10:30
	        // lunch". The title "9:15 meeting" already matches, so it is returned unchanged.
	        Pattern pattern = Pattern.compile("^(\\d{1,2}\\:\\d{1,2}).*$");  
	        Matcher matcher = pattern.matcher(getTitle());    
	        if (matcher.matches()) {
	        	// 标题自身带有时间，不设置时间前缀，直接返回标题
	            title = getTitle();
	        } else {
	        	// 无时间，设置时间前缀，使其如"10:30 xxxxxxxx"
	        	String hm = Util.getDateTimeString(mContentTime, "HH:mm ");
	        	title = new StringBuilder(hm).append(getTitle()).toString();
	        }
		}
		return title;
	}
	
	public void setTitle(String title) {
		mTitle = title;
	}
	public String getDescription() {
		return mDescription==null?"":mDescription;
	}
	public void setDescription(String description) {
		mDescription = description;
	}
	public Integer getLevelFlag() {
		return mLevelFlag;
	}
	public void setLevelFlag(Integer level_flag) {
		mLevelFlag = level_flag;
	}
	public Integer getLockFlag() {
		return mLockFlag;
	}
	public void setLockFlag(Integer lock_flag) {
		mLockFlag = lock_flag;
	}
	public boolean isLocked() {
		// The entry counts as locked only when the stored flag is nonzero and the lock has not
		// been opened on this object. A null mLockFlag throws when it is unboxed for the
		// comparison.
		return mLockFlag != 0 && mLockOpened == false;
	}
	
	public void lockContent(String lockName) {
		// Locking also resets the opened flag, so an entry that was opened before becomes locked
		// again.
		mLockFlag = 1;
		mLockOpened = false;
		setLockName(lockName);
	}

	public void removeLock() {
		mLockFlag = 0;
		mLockOpened = false;
	}
	
	public void openLock() {
		// Changes only the in-memory flag; mLockFlag and params stay as they are. Because the
		// field is not transient, the opened state is serialized along with the rest.
		mLockOpened = true;
	}
	
	public String getLockName() {
		//和setLockName搭配使用
		JSONObject json = getJSONParams();
		// Returns an empty string when params is empty, cannot be parsed or has no lock_name key.
		return json.optString("lock_name", "");
	}
	
	/**
	 * Reads params, adds or replaces lock_name and writes the result back into mParams; the
	 * JSONObject returned is the one that was written.
	 */
	public JSONObject setLockName(String lockName) {
		//和getLockName搭配使用
		JSONObject json = getJSONParams();
		try {
			json.put("lock_name", lockName);
			setJSONParams(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	
	public String getParams() {
		return mParams;
	}
	
	public void setParams(String params) {
		mParams = params;
	}
	
	public JSONObject getJSONParams() {
		JSONObject json;
		// Null, empty or unparseable params all give a new empty JSONObject, so callers get a
		// non-null object in every case.
		if (mParams == null || mParams.equals("")) {
			json = new JSONObject();
		} else {
			try {
				json = new JSONObject(mParams);
			} catch (JSONException e) {
				e.printStackTrace();
				json = new JSONObject();
			}
		}	
		return json;
	}
	
	public void setJSONParams(JSONObject params) {
		if (params == null) {
			mParams = "{}";
		} else {
			try {
				// toString(1) writes indented JSON with one space per level, so mParams keeps the
				// line breaks.
				mParams = params.toString(1);
			} catch (JSONException e) {
				e.printStackTrace();
				mParams = "{}";
			}
		}
	}
	
	public Integer getCreatedMember() {
		return mCreatedMember;
	}
	public void setCreatedMember(Integer created_member) {
		mCreatedMember = created_member;
	}
	public String getCreatedMemberName() {
		return mCreatedMemberName;
	}

	public void setCreatedMemberName(String created_member_name) {
		mCreatedMemberName = created_member_name;
	}

	public Calendar getCreatedTime() {
		return mCreatedTime;
	}
	public void setCreatedTime(Calendar created_time) {
		mCreatedTime = created_time;
	}
	public Integer getUpdatedMember() {
		return mUpdatedMember;
	}
	public void setUpdatedMember(Integer updated_member) {
		mUpdatedMember = updated_member;
	}
	public Calendar getUpdatedTime() {
		return mUpdatedTime;
	}
	public void setUpdatedTime(Calendar updated_time) {
		mUpdatedTime = updated_time;
	}
	public Integer getDeleteFlag() {
		return mDeleteFlag;
	}
	public void setDeleteFlag(Integer delete_flag) {
		mDeleteFlag = delete_flag;
	}
	public Integer getSyncFlag() {
		return mSyncFlag;
	}
	public void setSyncFlag(Integer sync_flag) {
		mSyncFlag = sync_flag;
	}
	
	@Override
	public String toString() {
		// Only the UUID is shown, appended directly after "content_uuid" with no separator.
		return "content_uuid"+mContentUUID;
	}
	
	/**
	 * Builds a new Content from the old one's getters, so the Calendar objects are shared, not
	 * cloned. A null title or description becomes an empty string through its getter. The book
	 * name, the creator name and the opened-lock flag are not carried over, so a copy of an opened
	 * entry is locked again.
	 */
	public static Content copyContent(Content old_content) {
		return new Content(old_content.getContentUUID(), old_content.getContentTime(),
				old_content.getBookUUID(), old_content.getTitle(), 
				old_content.getDescription(), old_content.getLevelFlag(),
				old_content.getLockFlag(), old_content.getParams(),
				old_content.getCreatedMember(), old_content.getCreatedTime(),
				old_content.getUpdatedMember(), old_content.getUpdatedTime(),
				old_content.getDeleteFlag(), old_content.getSyncFlag());
	}
}
