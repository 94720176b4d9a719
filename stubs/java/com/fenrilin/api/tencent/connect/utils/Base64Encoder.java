// Stand-in for com.tencent.weibo.utils.Base64Encoder of the Tencent Weibo SDK, as bundled by the
// share library under com.fenrilin.api.tencent.connect.utils: standard Base64, done by the JDK.
package com.fenrilin.api.tencent.connect.utils;

import java.util.Base64;

public class Base64Encoder {

    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
