/*
 * A VipActivity screen for the message box. It supplies the title and a page URL built from the
 * server host, the app version code, user id, token, current timestamp and locale, and it hides
 * the inherited save button.
 */
package cn.privodor.happibox.activity;

import android.os.Bundle;
import android.view.View;

import cn.privodor.happibox.common.Constants;
import cn.privodor.happibox.common.Util;
import cn.privodor.happibox.data.PreferenceAdapter;
import cn.privodor.happibox.db.KVDbAdapter;
import cn.brivotor.recollection.R;

import java.util.Locale;

public class MessageActivity extends VipActivity {

	@Override
	public String getUrl() {
		// Example: locale en_US gives
		// "...others/message.php?code=<versionCode>&user_id=<id>&token=<token>&t=<timestamp>&lang=en_US".
		// HTTP_HOST may have been replaced by the online config.
		return Constants.HTTP_HOST + "others/message.php"
				+ String.format("?code=%d&user_id=%d&token=%s&t=%d&lang=%s",
						Constants.APP_VERSION_CODE,
						PreferenceAdapter.getInstance(getApplicationContext()).getCurrentUserID(),
						KVDbAdapter.getInstance(getApplicationContext()).getUserToken(),
						Util.getNowTimestamp(),
						Locale.getDefault().toString());
	}
	@Override
	public int getTitleStringID() {
		return R.string.message_box;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bSave.setVisibility(View.INVISIBLE);
	}


}
