package cn.privodor.happibox.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the device is online and whether it is on Wi-Fi. The active network is read
 * again when the cached answer is older than a few seconds, so two questions asked in one step
 * (a sync asks isWifi twice) get the same answer while a long-lived instance never goes stale.
 */
public class NetworkManager {
	private static final long MAX_AGE_MS = 3000;
	private static NetworkManager sNetworkManager;
	private Context mContext;
	private NetworkInfo mNetworkInfo;
	private long mReadAt = 0;

	public static synchronized NetworkManager getInstance(Context context) {
		if (sNetworkManager == null) {
			// Returns null when no instance exists yet and no context is given.
			if (context == null) {
				return null;
			}
			// The application context is kept so that the singleton holds no activity alive.
			sNetworkManager = new NetworkManager(context.getApplicationContext());
		}
		return sNetworkManager;
	}

	private NetworkManager(Context context) {
		mContext = context;
	}

	public synchronized void refreshNetworkInfo() {
		ConnectivityManager cm = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service or no active network counts as offline.
		mNetworkInfo = cm == null ? null : cm.getActiveNetworkInfo();
		mReadAt = System.currentTimeMillis();
	}

	private synchronized NetworkInfo getNetworkInfo() {
		long now = System.currentTimeMillis();
		// now < mReadAt catches a wall clock set back. Without it, the old answer would be kept
		// for the whole gap.
		if (now - mReadAt > MAX_AGE_MS || now < mReadAt) {
			refreshNetworkInfo();
		}
		return mNetworkInfo;
	}

	public boolean isOffline() {
		NetworkInfo info = getNetworkInfo();
		return info == null || !info.isConnected();
	}

	public boolean isOnline() {
		return !isOffline();
	}

	public boolean isWifi() {
		NetworkInfo info = getNetworkInfo();
		return info != null && info.isConnected()
				&& info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
