/*
 * Serializable holder of one book's three last-sync times: one for the book record, one for its
 * contents and one for its media. The constructor sets every field, and each can be replaced
 * through its setter; nothing is checked or derived.
 */
package cn.privodor.happibox.model;

import java.io.Serializable;
import java.util.Calendar;

public class BookSyncTime implements Serializable {
	private static final long serialVersionUID = -1821141503918421427L;
	private String mBookUUID;
	private Calendar mBookLastSyncTime;
	private Calendar mContentLastSyncTime;
	private Calendar mMediaLastSyncTime;

	/**
	 * The Calendar arguments are kept by reference, so changing those objects later also changes
	 * this record.
	 */
	public BookSyncTime(String book_uuid,Calendar book_last_sync_time,Calendar content_last_sync_time,Calendar media_last_sync_time) {
		mBookUUID = book_uuid;
		mBookLastSyncTime = book_last_sync_time;
		mContentLastSyncTime = content_last_sync_time;
		mMediaLastSyncTime = media_last_sync_time;
	}


	public String getBookUUID() {
		return mBookUUID;
	}

	public void setBookUUID(String book_uuid) {
		mBookUUID = book_uuid;
	}

	public Calendar getBookLastSyncTime() {
		return mBookLastSyncTime;
	}

	public void setBookLastSyncTime(Calendar book_last_sync_time) {
		mBookLastSyncTime = book_last_sync_time;
	}

	public Calendar getContentLastSyncTime() {
		return mContentLastSyncTime;
	}

	public void setContentLastSyncTime(Calendar content_last_sync_time) {
		mContentLastSyncTime = content_last_sync_time;
	}

	public Calendar getMediaLastSyncTime() {
		return mMediaLastSyncTime;
	}

	public void setMediaLastSyncTime(Calendar media_last_sync_time) {
		mMediaLastSyncTime = media_last_sync_time;
	}

}
