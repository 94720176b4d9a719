// Stand-in for com.renren.api.connect.android.users.UsersGetInfoResponseBean of the Renren SDK, as
// bundled by the share library under com.fenrilin.api.renren.connect.user: the users of a
// users.getInfo reply (a JSON array of objects with uid and name).
package com.fenrilin.api.renren.connect.user;

import com.fenrilin.api.renren.connect.common.ResponseBean;
import com.fenrilin.api.renren.connect.exception.RenrenError;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsersGetInfoResponseBean extends ResponseBean {

    private ArrayList<UserInfo> users = new ArrayList<UserInfo>();

    public UsersGetInfoResponseBean(String response) {
        super(response);
        try {
            JSONArray array = new JSONArray(response);
            for (int i = 0; i < array.length(); i++) {
                JSONObject user = array.getJSONObject(i);
                users.add(new UserInfo(user.getLong("uid"), user.optString("name")));
            }
        } catch (JSONException e) {
            throw new RenrenError(RenrenError.ERROR_CODE_UNABLE_PARSE_RESPONSE, e.getMessage(), response);
        }
    }

    public ArrayList<UserInfo> getUsersInfo() {
        return users;
    }
}
