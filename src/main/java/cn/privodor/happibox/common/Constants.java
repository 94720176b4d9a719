package cn.privodor.happibox.common;

/**
 * Settings shared by the whole app. None of them is final: MainApplication fills in the version,
 * package, debug flag and channel at start-up, and MainActivity may replace HTTP_HOST with the
 * "http_host" value of the online config.
 */
public class Constants {
	/** Base URL of the app's server, always ending with "/"; the default is the server replacement on this machine. */
	public static String HTTP_HOST = "http://localhost:8080/";

	/**
	 * 0 and "" until MainApplication fills them in.
	 */
	public static int APP_VERSION_CODE = 0;
	public static String APP_VERSION_NAME = "";
	/**
	 * Kept equal to the manifest package until MainApplication sets it.
	 */
	public static String PACKAGE_NAME = "cn.brivotor.recollection";

	/** Cleared by MainApplication when the build is not debuggable; Util.logD logs only while it is set. */
	public static boolean DEBUG = true;

	/** Distribution channel from the manifest meta-data; sent with every API request, so never null. */
	public static String UMENG_CHANNEL = "";
}
