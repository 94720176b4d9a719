/*
 * Asks the "fetch_anniversary" API for the current user's anniversaries and raises one
 * notification per returned entry, on a background thread. Offline, it returns false without a
 * request. Otherwise it returns true whether or not the server call succeeded.
 */
package cn.privodor.happibox.task;

import android.content.Context;
import android.os.AsyncTask;

import cn.privodor.happibox.common.NetworkManager;
import cn.privodor.happibox.common.Util;
import cn.privodor.happibox.data.PreferenceAdapter;
import cn.privodor.happibox.db.KVDbAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class FetchAnniversaryTask extends AsyncTask<Void, Void, Boolean> {

	private Context mContext;

	public FetchAnniversaryTask(Context context) {
		mContext = context;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		if (NetworkManager.getInstance(mContext).isOffline()) {
			return false;
		} else {
			APIRequest request = new APIRequest(mContext,
					"fetch_anniversary");
			request.addParam("user_id", PreferenceAdapter.getInstance(mContext)
					.getCurrentUserID());
			request.addParam("token", KVDbAdapter.getInstance(mContext)
					.getUserToken());

			JSONObject res = request.getJSONResponse();
			// Only a reply with errCode 0 is processed; the error objects for timeout, connection
			// failure or a wrong reply have other codes and are skipped.
			if (res.has("errCode") && res.optInt("errCode") == 0) {
				JSONArray array = res.optJSONArray("result");
				for (int i = 0; i < array.length(); i++) {
					JSONObject anniversary = array.optJSONObject(i);
					// "when" is read as seconds and converted to milliseconds for the Calendar. It
					// is widened to long before multiplying, because 3000000 * 1000 = 3000000000
					// exceeds the int maximum of 2147483647. The raw seconds value, narrowed to
					// int, is also passed as the last argument.
					Util.sendNotification(mContext,
							anniversary.optString("title"),
							anniversary.optString("desc"),
							Util.millisToCalendar((long) anniversary.optInt("when") * 1000),
							(int)anniversary.optLong("when"));
				}
			}

			return true;
		}
	}

}
