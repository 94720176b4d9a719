/*
 * Serializable record of a book: its UUID, name, JSON parameter string, creator and updater with
 * their times, and delete and sync flags. One constructor takes every field as it is stored. The
 * other builds a new book for a member, with a generated UUID and default values.
 */
package cn.privodor.happibox.model;

import cn.privodor.happibox.common.Util;

import java.io.Serializable;
import java.util.Calendar;

public class Book implements Serializable {

	private static final long serialVersionUID = -564456139139197169L;
	private String mBookUUID;
	private String mBookName;
	private String mParams;
	private Integer mCreatedMember;
	private Calendar mCreatedTime;
	private Integer mUpdatedMember;
	private Calendar mUpdatedTime;
	private Integer mDeleteFlag;
	private Integer mSyncFlag;
	
	/**
	 * Assigns each argument as given, with no defaults or null checks; getBookName is the only
	 * getter that hides a null.
	 */
	public Book(String book_uuid, String book_name, String params,
			Integer created_member, Calendar created_time,
			Integer updated_member, Calendar updated_time, 
			Integer delete_flag, Integer sync_flag)
	{
		mBookUUID = book_uuid;
		mBookName = book_name;
		mParams = params;
		mCreatedMember = created_member;
		mCreatedTime = created_time;
		mUpdatedMember = updated_member;
		mUpdatedTime = updated_time;
		mDeleteFlag = delete_flag;
		mSyncFlag = sync_flag;
	}

	/**
	 * New-book defaults: an empty JSON object as params, the creator also as the last updater,
	 * both times taken as now, and both flags set to 0. The two Calendar.getInstance calls create
	 * separate objects, so the created and updated times may differ by a few milliseconds.
	 */
	public Book(String book_name, Integer created_member) 
	{
		mBookUUID = Util.generateBookUUID(created_member);
		mBookName = book_name;
		mParams = "{}";
		mCreatedMember = created_member;
		mCreatedTime = Calendar.getInstance();
		mUpdatedMember = created_member;
		mUpdatedTime = Calendar.getInstance();
		mDeleteFlag = 0;
		mSyncFlag = 0;
		
	}

	public String getBookUUID() {
		return mBookUUID;
	}

	public void setBookUUID(String book_uuid) {
		mBookUUID = book_uuid;
	}

	public String getBookName() {
		// A null name is returned as an empty string, so callers can use the result without a null
		// check.
		if(mBookName == null)
			return "";
		return mBookName;
	}

	public void setBookName(String book_name) {
		mBookName = book_name;
	}
	public String getParams() {
		return mParams;
	}

	public void setParams(String params) {
		mParams = params;
	}
	public Integer getCreatedMember() {
		return mCreatedMember;
	}

	public void setCreatedMember(Integer created_member) {
		mCreatedMember = created_member;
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

}
