/*
 * Asks the server to share one content item of a book through the "share_content" API call,
 * optionally to an email address, and reports the result to an optional ShareListener. The
 * background step first checks for a logged-in user ID, a stored token and both UUIDs. If any is
 * missing, it returns a locally built error response with code 1, 2 or 3. This lets onPostExecute
 * handle local and server errors the same way.
 */
package cn.privodor.happibox.task;

import android.content.Context;
import android.os.AsyncTask;

import cn.privodor.happibox.data.PreferenceAdapter;
import cn.privodor.happibox.db.KVDbAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareContentTask extends AsyncTask<String, String, JSONObject> {

    Context mContext;
    String mContentUUID;
    String mBookUUID;
    String mMailTo;
    Integer mPlatform;
    ShareListener mListener;
    int mUserID;
    String mUserToken;

    public ShareContentTask(Context context, String contentUUID, String bookUUID, int platform, String mailTo) {
        mContext = context;
        mContentUUID = contentUUID;
        mBookUUID = bookUUID;
        mMailTo = mailTo;
        mPlatform = platform;
    }

    public void setShareListener(ShareListener l) {
        mListener = l;
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        // A user ID of 0 is treated as no user logged in.
        mUserID = PreferenceAdapter.getInstance(mContext).getCurrentUserID();
        if (mUserID == 0) {
            return APIRequest.getErrorJSONResponse(1, "mUserID is required");
        }
        mUserToken = KVDbAdapter.getInstance(mContext).getUserToken();
        if (mUserToken == null) {
            return APIRequest.getErrorJSONResponse(2, "mUserToken is required");
        }
        if (mContentUUID == null || mBookUUID == null) {
            return APIRequest.getErrorJSONResponse(3, "mContentUUID,mBookUUID  is required");
        }
        APIRequest request = new APIRequest(mContext, "share_content");
        request.addParam("user_id", mUserID);
        request.addParam("token", mUserToken);
        request.addParam("content_uuid", mContentUUID);
        request.addParam("book_uuid", mBookUUID);
        // mPlatform is boxed from the constructor's int, so it is never null here.
        request.addParam("platform", mPlatform);
        // The mailto parameter is sent only when an address was given.
        if (mMailTo != null) {
            request.addParam("mailto", mMailTo);
        }
        return request.getJSONResponse();
    }

    @Override
    protected void onProgressUpdate(String... messages) {
        if (mListener != null)
            mListener.onProgressUpdate(messages);
    }

    @Override
    protected void onPreExecute() {
        if (mListener != null)
            mListener.onPreExecute();
    }

    @Override
    protected void onPostExecute(JSONObject res) {
        try {
            // After onSuccess, onFail or a caught JSONException, the listener's onPostExecute
            // still runs, once per completed task.
            if (res.getInt("errCode") == 0) {
                if (mListener != null)
                    mListener.onSuccess(res.optString("result"));
            } else {
                if (mListener != null)
                    mListener.onFail(res.getInt("errCode"), res.optString("errMsg"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (mListener != null)
            mListener.onPostExecute();
    }

    public interface ShareListener {
        void onSuccess(String result);

        void onFail(int errorCode, String errorMsg);

        void onPreExecute();

        void onPostExecute();

        void onProgressUpdate(String... msg);
    }

}
