/*
 * Receives a broadcast and only logs the subject and text extras of the incoming intent, with no
 * further handling.
 */
package cn.privodor.happibox.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.privodor.happibox.common.Util;

public class ActionSendReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Util.logD("ActionSendReceiver onReceive");
		// Either extra is null when the sender did not set it.
		String title = intent.getStringExtra(Intent.EXTRA_SUBJECT);
		String desc = intent.getStringExtra(Intent.EXTRA_TEXT);
		Util.logD(title);
		Util.logD(desc);
	}

}
