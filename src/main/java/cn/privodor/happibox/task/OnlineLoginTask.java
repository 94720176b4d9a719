/*
 * Sends the user's email and password to the "login" API call on a background thread. On the UI
 * thread it then reads errCode from the JSON reply and reports the outcome to an optional
 * listener. On errCode 0 it stores the reply's "result" object: the preference store gets the user
 * ID and the current credentials. The key-value store gets the token, a password hash, a VIP flag,
 * starting values for several sync timestamps and a sync key. Callbacks are seen only if a
 * listener was set before the task finishes.
 */
package cn.privodor.happibox.task;

import android.content.Context;
import android.os.AsyncTask;

import cn.privodor.happibox.common.Util;
import cn.privodor.happibox.data.PreferenceAdapter;
import cn.privodor.happibox.db.KVDbAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlineLoginTask extends AsyncTask<Integer, String, JSONObject> {
    private Context mContext;
    private String mUserEmail;
    private String mPassWord;
    private OnlineLoginListener mOnlineLoginListener;
    /**
     * Static, so every instance shares these fields; each login reassigns them from getInstance.
     */
    private static PreferenceAdapter sPreferencexAdapter;
    private static KVDbAdapter sKVDbAdapter;

    public OnlineLoginTask(Context context, String user_email,
            String password) {
        mContext = context;
        mUserEmail = user_email;
        mPassWord = password;
    }

    @Override
    protected JSONObject doInBackground(Integer... arg0) {
        APIRequest request = new APIRequest(mContext, "login");
        request.addParam("login_email", mUserEmail);
        request.addParam("login_password", mPassWord);
        return request.getJSONResponse();
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        try {
            // getInt throws JSONException if errCode is absent or not a number, and that case is
            // reported as a connection failure rather than as a login error.
            int errCode = result.getInt("errCode");
            if (errCode == 0) {
                // Local state is written before onSuccess fires, so the listener can already read
                // the stored user ID and token.
                handleLogin(result.optJSONObject("result"));
                if (mOnlineLoginListener != null)
                    mOnlineLoginListener.onSuccess();
            } else {
                if (mOnlineLoginListener != null)
                    mOnlineLoginListener.onLoginError(errCode,
                            result.optString("errMsg"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (mOnlineLoginListener != null)
                mOnlineLoginListener.onConnectionFail();
        }
    }

    private void handleLogin(JSONObject result) {
        try {
            sPreferencexAdapter = PreferenceAdapter.getInstance(mContext);
            sPreferencexAdapter.saveUserID(mUserEmail, result.getInt("user_id"));
            sPreferencexAdapter.saveCurrentUserEmail(mUserEmail);
            // The password is kept as its Util.md5 hash, not as entered.
            sPreferencexAdapter.saveCurrentPassword(Util.md5(mPassWord));
            sKVDbAdapter = KVDbAdapter.getInstance(mContext);
            // Each sync timestamp is set to "0" only when missing, so logging in again keeps
            // earlier sync progress. The sync key is likewise generated once and kept across
            // logins.
            if (sKVDbAdapter.getValue("user_info.last_sync_time") == null) {
                sKVDbAdapter.setValue("user_info.last_sync_time", "0");
            }
            if (sKVDbAdapter.getValue("user_pref.last_sync_time") == null) {
                sKVDbAdapter.setValue("user_pref.last_sync_time", "0");
            }
            if (sKVDbAdapter.getValue("user.sync_key") == null) {
                sKVDbAdapter.setValue("user.sync_key", Util.generateSyncKey());
            }
            if (sKVDbAdapter.getValue("user.last_sync_time") == null) {
                sKVDbAdapter.setValue("user.last_sync_time", "0");
            }
            if (sKVDbAdapter.getValue("book_member.last_sync_time") == null) {
                sKVDbAdapter.setValue("book_member.last_sync_time", "0");
            }
            // Unlike the keys above, the token and password hash are overwritten on every login.
            sKVDbAdapter.setValue("user.token",
                    result.getString("token"));
            sKVDbAdapter.setValue("user.password_md5", Util.md5(mPassWord));
            // A missing is_vip defaults to 0 and gives "0"; any positive value, such as 2, gives
            // "1".
            sKVDbAdapter.setIsVip((result.optInt("is_vip", 0) > 0) ? "1" : "0");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setOnlineLoginListener(OnlineLoginListener l) {
        mOnlineLoginListener = l;
    }

    public interface OnlineLoginListener {
        public void onSuccess();

        public void onLoginError(int errCode, String errMsg);

        public void onConnectionFail();
    }
}
