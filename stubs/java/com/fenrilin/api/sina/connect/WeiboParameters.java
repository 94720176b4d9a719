// Stand-in for com.weibo.net.WeiboParameters of the Sina Weibo SDK (OAuth 1), as bundled by the
// share library under com.fenrilin.api.sina.connect: the ordered parameters of an API call.
package com.fenrilin.api.sina.connect;

import java.util.ArrayList;
import java.util.List;

public class WeiboParameters {

    private final List<String> keys = new ArrayList<String>();

    private final List<String> values = new ArrayList<String>();

    public void add(String key, String value) {
        keys.add(key);
        values.add(value);
    }
}
