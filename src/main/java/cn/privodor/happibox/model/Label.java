/*
 * Serializable label with a name, an int type, and int sync and delete flags. Unlike the other
 * models, these numbers are primitives, so they can never be null. Each value is set by the
 * constructor and can be replaced through its setter.
 */
package cn.privodor.happibox.model;

import java.io.Serializable;

public class Label implements Serializable {
	private static final long serialVersionUID = 8394280605457699649L;
	private String mLabelName;
	private int mLabelType;
	private int mSyncFlag;
	private int mDeleteFlag;

	public Label(String label_name,	int label_type, int sync_flag,int delete_flag) 
	{
		mLabelName = label_name;
		mLabelType = label_type;
		mSyncFlag = sync_flag;
		mDeleteFlag = delete_flag;
	}

	public String getLabelName() {
		return mLabelName;
	}

	public void setLabelName(String labelName) {
		this.mLabelName = labelName;
	}

	public int getLabelType() {
		return mLabelType;
	}

	public void setLabelType(int labelType) {
		this.mLabelType = labelType;
	}

	public int getSyncFlag() {
		return mSyncFlag;
	}

	public void setSyncFlag(int syncFlag) {
		this.mSyncFlag = syncFlag;
	}

	public int getDeleteFlag() {
		return mDeleteFlag;
	}

	public void setDeleteFlag(int deleteFlag) {
		this.mDeleteFlag = deleteFlag;
	}
}
