/*
 * Persists User objects in one SQLite table, user, keyed by the integer user_id, with birthday
 * stored as millis. Callers share a single adapter from getInstance. Each write binds its values
 * through execSQL, and each read maps rows to User by column name. insertCurrentUser links to the
 * stored preferences: it reads the current user's id and email from PreferenceAdapter and inserts
 * a placeholder row if no row exists for that id.
 */
package cn.privodor.happibox.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.privodor.happibox.common.Util;
import cn.privodor.happibox.data.PreferenceAdapter;
import cn.privodor.happibox.model.User;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class UserDbAdapter extends DbAdapter {

	/**
	 * The shared adapter, created lazily by getInstance.
	 */
	private static UserDbAdapter sUserDbAdapter = null;

	/**
	 * On the first call a null context gives null. Later calls return the existing instance and
	 * ignore the argument.
	 */
	public static synchronized UserDbAdapter getInstance(Context c) {
		if (sUserDbAdapter == null) {
			if (c == null) {
				return null;
			}

			sUserDbAdapter = new UserDbAdapter(c.getApplicationContext());
		}

		return sUserDbAdapter;
	}

	private UserDbAdapter(Context c) {
		super(c);
	}

	@Override
	protected void createTable(SQLiteDatabase database) {
		// IF NOT EXISTS lets this run again against an existing table without error.
		database.execSQL("CREATE TABLE IF NOT EXISTS " + "user("
				+ "user_id " + "\t\t\tINTEGER PRIMARY KEY, " + "login_email"
				+ "\t\tTEXT, " + "user_name "
				+ "\t\t\tTEXT, " + "mobile"
				+ "\t\t\t\tTEXT, " + "gender"
				+ "\t\t\t\tINTEGER, " 
				+ "birthday " + "\t\t\tLONG" + " )");
	}

	/**
	 * A plain INSERT, so a user_id that already exists makes execSQL throw; that is logged and
	 * gives 0. It also returns 0 if the database, user_id, login_email or user_name is null, and 1
	 * on success.
	 */
	public int insertUser(User user) {
		try {
			SQLiteDatabase database = getWritableDatabase();
			if (database == null) {
				Util.logE("can not getWritableDatabase");
			} else {
				Integer user_id = user.getUserID();
				if (user_id == null) {
					Util.logE("can not insert a user without user_id");
				}else {
					String login_email = user.getLoginEmail();
					if (login_email == null) {
						Util.logE("can not insert a user without login_email");
					}else {
						String user_name = user.getUserName();
						if (user_name == null) {
							Util.logE("can not insert a user without user_name");
						}else {
							database.execSQL(
									"insert into user "
											+ "(user_id,login_email,user_name,mobile,gender,birthday)"
											+ "values"
											+ "(?,?,?,?,?,?)",
									new Object[] { user.getUserID(), user.getLoginEmail(),
											user.getUserName(),	user.getMobile(),
											user.getGender(), Util.calendarToMillis(user.getBirthday())});
							return 1;
						}
					}
				}
			}
		} catch (Exception e) {
			Util.logE(e.getMessage());
		}
		return 0;
	}
	
	/**
	 * When no row exists for the stored id, it inserts one that uses the email as both login email
	 * and name, with an empty mobile, gender 0 and birthday set to now. The result of insertUser
	 * is not checked.
	 */
	public void insertCurrentUser() {
		PreferenceAdapter preference = PreferenceAdapter.getInstance(mContext);
		Integer userID = preference.getCurrentUserID();
		User currentUser = selectUserByUserId(userID);
		if(null == currentUser) {
			String loginEmail = preference.getCurrentUserEmail();
			currentUser = new User(userID, loginEmail, loginEmail, "", 0, Calendar.getInstance());
			insertUser(currentUser);
		}
	}
	
	/**
	 * Returns the first matching row, or null when none matches. userId must be non-null because
	 * toString is called on it.
	 */
	public User selectUserByUserId(Integer userId) {
		SQLiteDatabase database = getReadableDatabase();

		User row = null;
		String sql = "select * from " + "user" + " where " + "user_id"
				+ " = ? ";
		Cursor cursor = database.rawQuery(sql, new String[] { userId.toString() });
		while(cursor.moveToNext()) {			
			row = new User(
					cursor.getInt(cursor.getColumnIndexOrThrow("user_id")),
					cursor.getString(cursor.getColumnIndexOrThrow("login_email")),
					cursor.getString(cursor.getColumnIndexOrThrow("user_name")),
					cursor.getString(cursor.getColumnIndexOrThrow("mobile")),
					cursor.getInt(cursor.getColumnIndexOrThrow("gender")),
					Util.millisToCalendar(cursor.getLong(cursor.getColumnIndexOrThrow("birthday")))
					);

			break;
		}
		cursor.close();
		return row;
	}

	/**
	 * login_email is left unchanged. The method returns 1 even when no row has the id.
	 */
	public int updateUser(User user) {
		try {
			SQLiteDatabase database = getWritableDatabase();
			database.execSQL("update " + "user" + " set "
					+ "user_name\t \t= ?, " + "mobile "		  	+ "\t\t= ?, "
					+ "gender "		  	+ "\t\t= ?, " + "birthday"			+ "\t\t= ? "
					+ " where " + "user_id"	+ " = ?", new Object[] { user.getUserName(),
					user.getMobile(), user.getGender(), Util.calendarToMillis(user.getBirthday()),
					user.getUserID() });
		} catch (Exception e) {
			Util.logE(e.getMessage());
			return 0;
		}
		return 1;
	}

	/**
	 * Only user_id is required. REPLACE overwrites the whole row, so any null fields replace the
	 * stored values.
	 */
	public int replaceUser(User user) {
		try {
			SQLiteDatabase database = getWritableDatabase();
			if (database == null) {
				Util.logE("can not getWritableDatabase");
			} else {
				Integer user_id = user.getUserID();
				if (user_id == null) {
					Util.logE("can not replace a user without user_id");
				}else {		
					database.execSQL(
							"REPLACE into user "
									+ "(user_id,login_email,user_name,mobile,gender,birthday)"
									+ "values"
									+ "(?,?,?,?,?,?)",
							new Object[] { user.getUserID(), user.getLoginEmail(),
									user.getUserName(),	user.getMobile(),
									user.getGender(), Util.calendarToMillis(user.getBirthday())});
					return 1;
				}
			}
		} catch (Exception e) {
			Util.logE(e.getMessage());
		}
		return 0;
	}

	/**
	 * Returns 1 even when no row matched the id.
	 */
	public int deleteUser(User user) {
		try {
			SQLiteDatabase database = getWritableDatabase();
			database.execSQL("delete from " + "user" + " where " + "user_id" + " = ?",
					new Object[] { user.getUserID() });
			return 1;
		} catch (Exception e) {
			Util.logE(e.getMessage());
			return 0;
		}
	}
	
	/**
	 * Returns every row of the table, with no filter.
	 */
	public List<User> selectAllUsers(){
		SQLiteDatabase database = getReadableDatabase();

		Cursor cursor = database.rawQuery("select * from " + "user", new String[] {});
		List<User> userList = readCursorToUserList(cursor);

		cursor.close();

		return userList;
		
	}

	/**
	 * Reads from the cursor's current position to the end. The caller closes the cursor.
	 */
	private List<User> readCursorToUserList(Cursor cursor) {
		List<User> list = new ArrayList<User>();
		while(cursor.moveToNext()) {			
			User row = new User(
					cursor.getInt(cursor.getColumnIndexOrThrow("user_id")),
					cursor.getString(cursor.getColumnIndexOrThrow("login_email")),
					cursor.getString(cursor.getColumnIndexOrThrow("user_name")),
					cursor.getString(cursor.getColumnIndexOrThrow("mobile")),
					cursor.getInt(cursor.getColumnIndexOrThrow("gender")),
					Util.millisToCalendar(cursor.getLong(cursor.getColumnIndexOrThrow("birthday")))
					);
	
			list.add(row);
		}
		return list;
	}

}
