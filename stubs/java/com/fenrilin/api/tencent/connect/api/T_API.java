// Stand-in for com.tencent.weibo.api.T_API of the Tencent Weibo SDK, as bundled by the share library
// under com.fenrilin.api.tencent.connect.api. The real class posts to open.t.qq.com (t/add,
// t/add_pic, user/info); Tencent Weibo cannot be reached from this build, so every call throws and
// the library reports a failed share.
package com.fenrilin.api.tencent.connect.api;

import android.content.Context;

import com.fenrilin.api.tencent.beans.OAuth;

import java.io.IOException;

public class T_API {

    public T_API(Context context) {
    }

    public String add(OAuth oauth, String format, String content, String clientip, String jing, String wei)
            throws Exception {
        throw new IOException("Tencent Weibo cannot be reached: t/add");
    }

    public String add_pic(OAuth oauth, String format, String content, String clientip, byte[] pic)
            throws Exception {
        throw new IOException("Tencent Weibo cannot be reached: t/add_pic");
    }

    public String getUser(OAuth oauth, String format) throws Exception {
        throw new IOException("Tencent Weibo cannot be reached: user/info");
    }
}
