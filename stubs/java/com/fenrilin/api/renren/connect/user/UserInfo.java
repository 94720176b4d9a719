// Stand-in for com.renren.api.connect.android.users.UserInfo of the Renren SDK, as bundled by the
// share library under com.fenrilin.api.renren.connect.user: one user of a users.getInfo reply.
package com.fenrilin.api.renren.connect.user;

public class UserInfo {

    private long uid;

    private String name;

    UserInfo(long uid, String name) {
        this.uid = uid;
        this.name = name;
    }

    public long getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }
}
