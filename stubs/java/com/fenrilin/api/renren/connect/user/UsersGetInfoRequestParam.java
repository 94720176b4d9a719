// Stand-in for com.renren.api.connect.android.users.UsersGetInfoRequestParam of the Renren SDK, as
// bundled by the share library under com.fenrilin.api.renren.connect.user: the users to look up
// (null for the signed-in user).
package com.fenrilin.api.renren.connect.user;

public class UsersGetInfoRequestParam {

    private String[] uids;

    public UsersGetInfoRequestParam(String[] uids) {
        this.uids = uids;
    }
}
