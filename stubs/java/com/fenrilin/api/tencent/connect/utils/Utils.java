// Stand-in for com.tencent.weibo.utils.Utils of the Tencent Weibo SDK, as bundled by the share
// library under com.fenrilin.api.tencent.connect.utils: small helpers.
package com.fenrilin.api.tencent.connect.utils;

public class Utils {

    /**
     * Dotted IPv4 address of an int as WifiInfo.getIpAddress gives it (lowest byte first).
     */
    public static String intToIp(int ip) {
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >>> 24) & 0xFF);
    }
}
