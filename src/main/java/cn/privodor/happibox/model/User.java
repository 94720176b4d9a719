/*
 * A serializable value object for a user account: numeric ID, login email, display name, mobile
 * number, gender code and birthday, each with a plain getter and setter.
 */
package cn.privodor.happibox.model;

import java.io.Serializable;
import java.util.Calendar;

public class User implements Serializable {
	/**
	 * Fixed so that previously serialized User instances remain readable after class changes.
	 */
	private static final long serialVersionUID = 5952228436326846535L;

	private Integer mUserID;
	private String mLoginEmail;
	private String mUserName;
	private String mMobile;
	/**
	 * An Integer code whose values are defined by callers; this class attaches no meaning to them.
	 */
	private Integer mGender;
	private Calendar mBirthday;

	/**
	 * Stores every argument as given, with no validation; any of them may be null, since all
	 * fields are object types.
	 */
	public User(Integer user_id, String login_email, String user_name,
			String mobile, Integer gender, Calendar birthday) {
		mUserID = user_id;
		mLoginEmail = login_email;
		mUserName = user_name;
		mMobile = mobile;
		mGender = gender;
		mBirthday = birthday;
	}

	public Integer getUserID() {
		return mUserID;
	}

	public void setUserID(Integer user_id) {
		mUserID = user_id;
	}

	public String getLoginEmail() {
		return mLoginEmail;
	}

	public void setLoginEmail(String login_email) {
		mLoginEmail = login_email;
	}

	public String getUserName() {
		return mUserName;
	}

	public void setUserName(String user_name) {
		mUserName = user_name;
	}

	public String getMobile() {
		return mMobile;
	}

	public void setMobile(String mobile) {
		mMobile = mobile;
	}

	public Integer getGender() {
		return mGender;
	}

	public void setGender(Integer gender) {
		mGender = gender;
	}

	public Calendar getBirthday() {
		return mBirthday;
	}

	public void setBirthday(Calendar birthday) {
		mBirthday = birthday;
	}
}
