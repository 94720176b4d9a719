// Stand-in for com.renren.api.connect.android.users.UsersGetInfoHelper of the Renren SDK, as
// bundled by the share library under com.fenrilin.api.renren.connect.user. The real class calls
// Renren's users.getInfo; Renren cannot be reached from this build, so the call fails with a
// RenrenError.
package com.fenrilin.api.renren.connect.user;

import com.fenrilin.api.renren.connect.Renren;
import com.fenrilin.api.renren.connect.exception.RenrenError;

public class UsersGetInfoHelper {

    private Renren renren;

    public UsersGetInfoHelper(Renren renren) {
        this.renren = renren;
    }

    public UsersGetInfoResponseBean getUsersInfo(UsersGetInfoRequestParam param) {
        throw new RenrenError(RenrenError.ERROR_CODE_UNKNOWN_ERROR, "Renren cannot be reached: users.getInfo", null);
    }
}
