/*
 * Gives subclass activities a localized, formatted string helper through Util.
 */
package cn.privodor.happibox.activity;

import android.app.Activity;

import cn.privodor.happibox.common.Util;

public class ActivityBase extends Activity {

	public String rString(int id, Object... params) {
		return Util.getLocaleString(getApplicationContext(), id, params);
	}

}
