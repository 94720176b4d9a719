/*
 * Builds one multipart HTTP POST to a server API script, sends it, and always hands back a
 * JSONObject carrying errCode and errMsg. The constructor sets the timeouts, resolves the URL and
 * adds the lang, channel and version_code fields; callers then add their own fields with addParam.
 * getJSONResponse calls getResponse, parses the body and keeps it only if it has errCode, result
 * and errMsg; otherwise it substitutes a locally built error object. The isTimeout and
 * isConnectionFail flags are set inside getResponse and read afterwards by getJSONResponse;
 * nothing clears them, so once set they also apply to later calls on the same instance.
 */
package cn.privodor.happibox.task;

import android.content.Context;

import cn.privodor.happibox.common.Constants;
import cn.privodor.happibox.common.Util;
import cn.brivotor.recollection.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

public class APIRequest {

	/**
	 * Connection timeout is fixed at 3000 ms; the socket (read) timeout defaults to 5000 ms but
	 * can be replaced through the three-argument constructor.
	 */
	private static final int TIMEOUT_CONNECTION = 3000;
	private static final int TIMEOUT_SOCKET = 5000;

	private boolean isTimeout = false;
	private boolean isConnectionFail = false;

	private MultipartEntity mEntity;

	private HttpParams mHttpParameters;
	private HttpClient mHttpClient;
	private HttpContext mLocalContext;
	private HttpPost mHttpPost;
	private String mAPIName;
	private Context mContext;

	/**
	 * socketTimeout is in milliseconds and limits the wait for data only; the connection timeout
	 * stays TIMEOUT_CONNECTION.
	 */
	public APIRequest(Context context, String apiName, int socketTimeout) {
		mHttpParameters = new BasicHttpParams();

		// Set the timeout in milliseconds until a connection is established.
		HttpConnectionParams.setConnectionTimeout(mHttpParameters,
				APIRequest.TIMEOUT_CONNECTION);
		// Set the default socket timeout (SO_TIMEOUT) in milliseconds which
		// is the timeout for waiting for data.
		HttpConnectionParams.setSoTimeout(mHttpParameters, socketTimeout);

		mHttpClient = new DefaultHttpClient(mHttpParameters);
		mLocalContext = new BasicHttpContext();

		String APIPath = apiName;
		// A bare name is expanded under the host's api folder: "feedback" becomes
		// Constants.HTTP_HOST + "api/feedback.php". A name ending in ".php" is used unchanged as
		// the full URL.
		if (!APIPath.endsWith(".php")) {
			APIPath = Constants.HTTP_HOST + "api/" + APIPath + ".php";
		}
		mHttpPost = new HttpPost(APIPath);

		mEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

		mAPIName = apiName;
		mContext = context;

		// Every request carries these three fields ahead of the caller's own; lang is the default
		// locale's string form, such as "en_US".
		addParam("lang", Locale.getDefault().toString());
		addParam("channel", Constants.UMENG_CHANNEL);
		addParam("version_code", Constants.APP_VERSION_CODE);
	}

	public APIRequest(Context context, String apiName) {
		this(context, apiName, APIRequest.TIMEOUT_SOCKET);
	}

	public String getAPIName() {
		return mAPIName;
	}

	/**
	 * Sends value.toString() as UTF-8 text, so a null value throws a NullPointerException. If the
	 * encoding error occurs, it is only logged and the part is not added.
	 */
	public void addParam(String key, Object value) {
		try {
			mEntity.addPart(key, new StringBody(value.toString(), Charset
					.forName("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public void addParam(String key, File value) {
		mEntity.addPart(key, new FileBody(value));
	}

	/**
	 * Attaches the accumulated parts, then executes the request and returns null on any failure. A
	 * ConnectTimeoutException sets isTimeout; every other exception sets isConnectionFail. That
	 * includes a read timeout, which is not a ConnectTimeoutException.
	 */
	public HttpResponse getResponse() {
		HttpResponse response = null;
		mHttpPost.setEntity(mEntity);

		try {
			response = mHttpClient.execute(mHttpPost, mLocalContext);
		} catch (ConnectTimeoutException e) {
			isTimeout = true;
		} catch (Exception e) {
			e.printStackTrace();
			isConnectionFail = true;
		}

		return response;
	}

	public JSONObject getJSONResponse() {
		JSONObject json = null;
		try {
			HttpResponse response = getResponse();

			// After a connection timeout, any response is discarded, so the later step reports the
			// timeout code.
			if (isTimeout) {
				response = null;
			} else if (response != null) {
				InputStream inputStream = response.getEntity().getContent();

				String replyJsonString = Util.inputStream2String(inputStream);

				Util.logD("json response: " + replyJsonString);
				// A body that converts to null counts as a connection failure rather than a
				// malformed reply.
				if (replyJsonString != null) {
					json = new JSONObject(replyJsonString);
				} else {
					isConnectionFail = true;
				}
			}

			// A reply must have non-null errCode, result and errMsg. For example,
			// {"errCode":0,"result":[]} lacks errMsg, so it is dropped and later reported as code
			// -1.
			if (response == null || json == null
					|| json.isNull("errCode") || json.isNull("result")
					|| json.isNull("errMsg")) {
				json = null;
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The checks run in order of precedence: timeout gives -2, then connection failure gives
		// -3, then a missing or invalid reply gives -1. These built objects have no "result" key,
		// so callers should inspect errCode first.
		try {
			if (isTimeout) {
				json = new JSONObject();
				json.put("errCode", -2);
				json.put("errMsg", rString(R.string.connection_timeout));
			} else if (isConnectionFail) {
				json = new JSONObject();
				json.put("errCode", -3);
				json.put("errMsg", rString(R.string.connection_failed));
			} else if (json == null) {
				json = new JSONObject();
				json.put("errCode", -1);
				json.put("errMsg", rString(R.string.respose_wrong));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json;
	}

	private String rString(int id, Object... params) {
		return Util.getLocaleString(mContext, id, params);
	}

	/**
	 * A success-shaped reply with code 0, empty result and empty message.
	 */
	public static JSONObject getEmptyJSONResponse() {
		return getErrorJSONResponse(0, "");
	}

	/**
	 * Unlike the error objects built in getJSONResponse, this object includes an empty "result",
	 * so it has the same three keys as a valid server reply.
	 */
	public static JSONObject getErrorJSONResponse(int errCode, String errMsg) {
		JSONObject res = new JSONObject();

		try {
			res.put("result", "");
			res.put("errCode", errCode);
			res.put("errMsg", errMsg);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return res;
	}
}
