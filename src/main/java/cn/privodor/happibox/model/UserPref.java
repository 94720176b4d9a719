/*
 * A serializable name/value pair of strings for one user preference, carrying an integer sync flag
 * alongside it.
 */
package cn.privodor.happibox.model;

import java.io.Serializable;

public class UserPref implements Serializable {
	private static final long serialVersionUID = 8394280605457699649L;
	private String mPrefName;
	private String mPrefValue;
	private Integer mSyncFlag;

	/**
	 * Copies all three values as given; the sync flag is not defaulted here, so the caller chooses
	 * it.
	 */
	public UserPref(String pref_name, String pref_value, Integer sync_flag) {
		mPrefName = pref_name;
		mPrefValue = pref_value;
		mSyncFlag = sync_flag;
	}

	public String getPrefName() {
		return mPrefName;
	}

	public void setPrefName(String prefName) {
		mPrefName = prefName;
	}

	public String getPrefValue() {
		return mPrefValue;
	}

	public void setPrefValue(String prefValue) {
		mPrefValue = prefValue;
	}

	public Integer getSyncFlag() {
		return mSyncFlag;
	}

	public void setSyncFlag(Integer syncFlag) {
		mSyncFlag = syncFlag;
	}
}
