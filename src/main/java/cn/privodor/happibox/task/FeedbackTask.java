/*
 * Sends the user's feedback text to the "feedback" API on a background thread and reports the
 * outcome to a listener on the UI thread. The constructor looks up the current user ID and token.
 * doInBackground posts them along with the OS name, app version and text, then copies the reply's
 * errCode and errMsg into public fields. onPostExecute reads those fields to pick one listener
 * callback, so the listener must be set before the task finishes.
 */
package cn.privodor.happibox.task;

import android.content.Context;
import android.os.AsyncTask;

import cn.privodor.happibox.common.Constants;
import cn.privodor.happibox.common.Util;
import cn.privodor.happibox.data.PreferenceAdapter;
import cn.privodor.happibox.db.KVDbAdapter;
import cn.brivotor.recollection.R;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackTask extends AsyncTask<Integer, String, String> {
	public static interface FeedbackListener {
		public void onSuccess();

		public void onConnectionTimeout();

		public void onConnectionFail();

		public void onFeedbackError(String errMsg);
	}

	private Context mContext;
	private Integer mUserID;
	private String mUserToken;

	private String mOS = "Android";
	private String mVersion = Constants.APP_VERSION_NAME;
	/**
	 * Written in doInBackground and read in onPostExecute; 0 means success.
	 */
	public int errCode = 0;
	public String errMsg = "";
	private String mFeedback;
	private FeedbackListener mFeedbackListener;

	/**
	 * Static, so every instance shares them, and each construction reassigns them from
	 * getInstance.
	 */
	private static PreferenceAdapter sPreferencexAdapter;
	private static KVDbAdapter sKVDbAdapter;

	public FeedbackTask(Context context, String feedback) {
		mContext = context;
		mFeedback = feedback;
		init();
	}

	private String rString(int id, Object... params) {
		return Util.getLocaleString(mContext, id, params);
	}

	/**
	 * Returns true only when the user ID is non-zero and a token exists; when the ID is 0, the
	 * token is not looked up and stays null.
	 */
	private boolean init() {
		boolean ret = false;

		sPreferencexAdapter = PreferenceAdapter.getInstance(mContext);
		sKVDbAdapter = KVDbAdapter.getInstance(mContext);
		mUserID = sPreferencexAdapter.getCurrentUserID();

		if (mUserID != 0) {
			mUserToken = sKVDbAdapter.getUserToken();

			if (mUserToken != null) {
				ret = true;
			}
		}

		return ret;
	}

	private void setError(int errCode, String errMsg) {
		this.errCode = errCode;
		this.errMsg = errMsg;
	}

	@Override
	protected String doInBackground(Integer... senders) {
		APIRequest request = new APIRequest(mContext, "feedback");
		request.addParam("user_id", mUserID);
		request.addParam("token", mUserToken);

		// Os
		request.addParam("os", mOS);
		// Version
		request.addParam("version", mVersion);
		// Text
		request.addParam("text", mFeedback);

		// get response
		JSONObject res = request.getJSONResponse();

		// Code 0 clears the error; any other code is copied with the server's message. Built error
		// objects from APIRequest also carry errMsg, so getString succeeds for them. A
		// JSONException maps to -4 with a local message.
		try {
			if (res.getInt("errCode") == 0) {
				setError(0, "");
			} else {
				setError(res.getInt("errCode"), res.getString("errMsg"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			setError(-4, rString(R.string.connect_server_failed));
		}

		return "";
	}

	/**
	 * Codes 0, -2 and -3 each have their own callback. Every other code, including -1, -4 and any
	 * server-defined code, goes to onFeedbackError with the message. With no listener set, the
	 * result is dropped.
	 */
	@Override
	protected void onPostExecute(String info) {
		if (mFeedbackListener != null) {
			if (errCode == 0) {
				mFeedbackListener.onSuccess();
			} else if (errCode == -2) {
				mFeedbackListener.onConnectionTimeout();
			} else if (errCode == -3) {
				mFeedbackListener.onConnectionFail();
			} else {
				mFeedbackListener.onFeedbackError(errMsg);
			}
		}
	}

	public void setFeedbackListener(FeedbackListener l) {
		mFeedbackListener = l;
	}
}
