/*
 * Reports a completed share to a statistics endpoint. It builds a GET query from the platform id,
 * the configured publisher id, the shared URL, the di field and a caller-supplied user identifier,
 * then sends it through one shared HTTP client. The static initializer builds that client once per
 * class load. postShareStatistic returns the raw response, or null when arguments are missing or
 * anything fails.
 */
package com.fenrilin;

import android.text.TextUtils;
import android.util.Log;

import com.fenrilin.core.BSShareItem;
import com.fenrilin.core.Config;
import com.fenrilin.core.PlatformType;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public final class ShareStatistic {

	/**
	 * Static and package-visible; read on every call and sent as the di query parameter only when
	 * non-empty.
	 */
	static String di;

	/**
	 * One client for the whole process, built in the static block below and reused by every call.
	 */
	private static final HttpClient httpClient;
	private static final String STATISTIC_URL = "http://api.bshare.cn/share/stats.json";

	static {

		final HttpParams params = new BasicHttpParams();
		// Caps pooled connections across all hosts at 20.
		ConnManagerParams.setMaxTotalConnections(params, 20);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

		SchemeRegistry schemeRegistry = new SchemeRegistry();

		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));

		schemeRegistry.register(new Scheme("https", SSLSocketFactory
				.getSocketFactory(), 443));

		// The thread-safe manager is what lets postShareStatistic be called from several threads
		// on the single static client.
		ClientConnectionManager cm = new ThreadSafeClientConnManager(params,
				schemeRegistry);

		httpClient = new DefaultHttpClient(cm, params);

		// Read and connect timeouts are both 20000 ms, so a stalled server can block the caller
		// for about 20 seconds in each phase.
		httpClient.getParams().setParameter(
				CoreConnectionPNames.SO_TIMEOUT, 20000);
		httpClient.getParams().setParameter(
				CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);
		// Waiting for a free pooled connection gives up after 4000 ms; this value is passed as a
		// Long.
		httpClient.getParams().setParameter(
				"http.connection-manager.timeout", new Long(4000));
		httpClient.getParams().setParameter("http.protocol.head-body-timeout", 4000);
	}
	
	/**
	 * Runs synchronously on the calling thread. Returns null when type or shareItem is null or
	 * when encoding or the request throws. On success the response is returned with its entity
	 * unread.
	 */
	public static HttpResponse postShareStatistic(PlatformType type,
			BSShareItem shareItem, String userIdentify) {
		HttpResponse response = null;

		if (type != null && shareItem != null) {
			try {
				StringBuilder sb = new StringBuilder(STATISTIC_URL);
				// site always comes first, so each later parameter starts with an ampersand.
				sb.append("?site=" + type.getPlatformId());
				
				// Optional parameters are UTF-8 URL-encoded and appended only when non-empty; for
				// example, a url "a b" is sent as url=a+b.
				if (!TextUtils.isEmpty(Config.configObject().getPublisherUUID()))
					sb.append("&publisherUuid="
							+ URLEncoder.encode(Config.configObject()
									.getPublisherUUID(), "utf-8"));

				if (!TextUtils.isEmpty(shareItem.getUrl()))
					sb.append("&url="
							+ URLEncoder.encode(shareItem.getUrl(), "utf-8"));

				if (!TextUtils.isEmpty(di))
					sb.append("&di=" + URLEncoder.encode(di, "utf-8"));

				if (!TextUtils.isEmpty(userIdentify))
					sb.append("&ui=" + URLEncoder.encode(userIdentify, "utf-8"));

				sb.append("&type=" + 12);

				String url = sb.toString();

				HttpGet httpget = new HttpGet(url);

				Log.e("bShare", url);
				
				response = httpClient.execute(httpget);
				
				Log.e("bShare", String.valueOf(response.getStatusLine()));
				
				return response;
			} catch (final UnsupportedEncodingException uee) {
				Log.e("bShare" ,"UnsupportedEncodingException", uee);
			} catch (final ClientProtocolException cpe) {
				Log.e("bShare" ,"ClientProtocolException", cpe);
			} catch (final IOException ioe) {
				Log.e("bShare" ,"IOException", ioe);
			}catch (final Exception ee) {
				Log.e("bShare" ,"Unknown Exception", ee);
			}
			// Reached only after a caught exception, because the success path returns inside the
			// try block.
			response = null;
		}
		return response;
	}
}
