/*
 * Keeps login state in the app's private preference file named by PREFERENCE_NAME: the current
 * user's email and password, a first-use flag, and one user ID per email under the key
 * "login_email:" plus the email. One shared instance is built from the application context. User
 * ID reads fall back to a JSON backup file "pref.json", found through FileAdapter, when the
 * preference holds no ID. Each save method writes one key and commits it at once.
 */
package cn.privodor.happibox.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import cn.privodor.happibox.common.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class PreferenceAdapter {
	public static final String PREFERENCE_NAME = "recollection";
	private static PreferenceAdapter sAdapter = null;
	private SharedPreferences mPreference;
	private Context mContext;

	/**
	 * Returns null only while no instance exists and context is null. Once an instance is built,
	 * later calls return it whatever context they pass. Storing the application context keeps the
	 * singleton from holding an Activity.
	 */
	public static synchronized PreferenceAdapter getInstance(Context context) {
		if (sAdapter == null) {
			if (context == null) {
				return null;
			}
			sAdapter = new PreferenceAdapter(context.getApplicationContext());
		}
		return sAdapter;
	}

	/**
	 * This constructor is public, so extra instances can be made; each one opens the same named
	 * preference file.
	 */
	public PreferenceAdapter(Context context) {
		mContext = context;
		mPreference = context
				.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	public Editor getEditor() {
		return mPreference.edit();
	}

	public SharedPreferences getPreference() {
		return mPreference;
	}

	/**
	 * Returns null when FileAdapter gives no backup path or the file cannot be read into a string.
	 * Malformed JSON throws JSONException, which the callers catch.
	 */
	private JSONObject readPrefBackupToJsonObject() throws JSONException {
		String path = FileAdapter.getInstance(mContext).getBackupPath(
				"pref.json");
		if (path == null) {
			return null;
		}
		String json = Util.file2String(path);
		if (json == null) {
			return null;
		}
		return new JSONObject(json);
	}

	/**
	 * Looks up the ID under the stored current email, so it gives 0 when no ID was saved for that
	 * email in the preferences or the backup.
	 */
	public int getCurrentUserID() {
		String email = getCurrentUserEmail();
		return getUserIDByEmail(email);
	}

	/**
	 * A stored 0 cannot be told apart from a missing key, and either one triggers the backup read.
	 * Example: after saveUserID("a@b", 7), this returns 7 without opening the file. A JSON parse
	 * error is logged and the 0 is kept.
	 */
	public int getUserIDByEmail(String email) {
		int user_id = mPreference.getInt("login_email:" + email, 0);
		try {
			if (user_id == 0) {
				JSONObject json = readPrefBackupToJsonObject();
				if (json == null) {
					return 0;
				}
				user_id = json.optInt("login_email:" + email, 0);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return user_id;
	}

	public String getCurrentUserEmail() {
		return mPreference.getString("current_user_email", "");
	}

	public String getCurrentPassword() {
		String password = mPreference.getString("current_password", "");
		if (password == "") {
			try {
				JSONObject json = readPrefBackupToJsonObject();
				if (json == null) {
					return "";
				}
				password = json.optString("current_password", "");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return password;
	}

	/**
	 * Defaults to true when the key was never written, so a fresh install reports first use until
	 * setFirstUse(false) is called.
	 */
	public boolean getFirstUse() {
		return mPreference.getBoolean("first_use", true);
	}

	/**
	 * commit writes synchronously, so the getters see the new value as soon as this returns.
	 */
	public void saveCurrentUserEmail(String useremail) {
		Editor editor = getEditor();
		editor.putString("current_user_email", useremail);
		editor.commit();
	}

	public void saveCurrentPassword(String password) {
		Editor editor = getEditor();
		editor.putString("current_password", password);
		editor.commit();
	}

	/**
	 * The key prefix must match the one getUserIDByEmail reads. user_id is unboxed for putInt, so
	 * a null Integer throws NullPointerException.
	 */
	public void saveUserID(String login_email, Integer user_id) {
		Editor editor = getEditor();
		editor.putInt("login_email:" + login_email, user_id);
		editor.commit();
	}

	public void setFirstUse(boolean flag) {
		Editor editor = getEditor();
		editor.putBoolean("first_use", flag);
		editor.commit();
	}
}
