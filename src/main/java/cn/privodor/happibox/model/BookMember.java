/*
 * Serializable link between a book, given by its UUID, and a member ID, with that member's
 * permission value and update time; it only stores these four values.
 */
package cn.privodor.happibox.model;

import java.io.Serializable;
import java.util.Calendar;

public class BookMember implements Serializable {
	private static final long serialVersionUID = 5326471332024589750L;
	private String mBookUUID;
	private Integer mMemberID;
	private Integer mPermission;
	private Calendar mUpdatedTime;

	/**
	 * Each field is stored as passed, and null is accepted for every one of them.
	 */
	public BookMember(String book_uuid, Integer member_id,
			Integer permission, Calendar update_time) {
		mBookUUID = book_uuid;
		mMemberID = member_id;
		mPermission = permission;
		mUpdatedTime = update_time;
	}


	public String getBookUUID() {
		return mBookUUID;
	}

	public void setBookUUID(String book_uuid) {
		mBookUUID = book_uuid;
	}

	public Integer getMemberID() {
		return mMemberID;
	}

	public void setMemberID(Integer member_id) {
		mMemberID = member_id;
	}

	public Integer getPermission() {
		return mPermission;
	}

	public void setPermission(Integer permission) {
		mPermission = permission;
	}

	public Calendar getUpdatedTime() {
		return mUpdatedTime;
	}

	public void setUpdatedTime(Calendar updated_time) {
		mUpdatedTime = updated_time;
	}

}
