/*
 * Logs in without a network by checking locally stored data. An email with a user ID of 0 needs an
 * online login. Otherwise the email is saved as the current one and the password is checked
 * through KVDbAdapter. The outcome is passed as one of three strings that onPostExecute maps to a
 * listener callback.
 */
package cn.privodor.happibox.task;

import android.content.Context;
import android.os.AsyncTask;

import cn.privodor.happibox.data.PreferenceAdapter;
import cn.privodor.happibox.db.KVDbAdapter;

public class OfflineLoginTask extends AsyncTask<Integer, String, String> {
    private String mUserEmail;
    private String mPassWord;
    private Context mContext;
    
    private OfflineLoginListener mOfflineLoginListener;
    
    
    public OfflineLoginTask(Context context, String email, String password) {
        mContext = context;
        mUserEmail = email;
        mPassWord = password;
    }

    @Override
    protected String doInBackground(Integer... params) {
        Integer user_id = PreferenceAdapter.getInstance(mContext)
                .getUserIDByEmail(mUserEmail);
        // A user ID of 0 means this email has no local record.
        if (user_id == 0) {
            return "NeedOnlineLogin";
        } else {
            // The email is saved before the password is checked, so it stays saved even when the
            // result is LoginError.
            PreferenceAdapter.getInstance(mContext)
                    .saveCurrentUserEmail(mUserEmail);
            if (KVDbAdapter.getInstance(mContext).checkPassword(mPassWord)) {
                return "LoginSuccess";
            } else {
                return "LoginError";
            }
        }
    }
    
    @Override
    protected void onPostExecute(String result) {
        // These strings must match the ones returned by doInBackground; without a listener, the
        // result is dropped.
        if (mOfflineLoginListener != null) {
            if (result.equals("LoginSuccess")) {
                mOfflineLoginListener.onSuccess();
            }
            if (result.equals("NeedOnlineLogin")) {
                mOfflineLoginListener.onNeedOnlineLogin();
            }
            if (result.equals("LoginError")) {
                mOfflineLoginListener.onLoginError();
            }
        }
    }

    public void setOfflineLoginListener(
            final OfflineLoginListener offlineLoginListener) {
        mOfflineLoginListener = offlineLoginListener;
    }
    
    public interface OfflineLoginListener {
        void onLoginError();

        void onNeedOnlineLogin();

        void onSuccess();
    }
}
