// Stand-in for com.tencent.weibo.utils.Configuration of the Tencent Weibo SDK, as bundled by the
// share library under com.fenrilin.api.tencent.connect.utils: settings shared by the API calls.
package com.fenrilin.api.tencent.connect.utils;

public class Configuration {

    /** Client IP address sent with each post. */
    public static String wifiIp = "127.0.0.1";
}
