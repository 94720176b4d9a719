// Stand-in for com.umeng.update.UmengUpdateAgent of the Umeng SDK (checks for a newer version of
// the app and offers to download it). There is no update service here, so no update is ever found.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

	public static void update(Context context) {
	}
}
