package com.fenrilin.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.fenrilin.BShare;
import com.fenrilin.core.BSShareItem;
import com.fenrilin.core.BShareShareListAdapter;
import com.fenrilin.core.BShareWindowHandler;
import com.fenrilin.core.Config;
import com.fenrilin.core.PlatformType;
import com.fenrilin.utils.BSUtils;

import java.util.ArrayList;

/**
 * The share list: one row per platform of Config.getShareList(), and a "more" button. Picking a
 * row shares the item to that platform.
 */
public class ShareListDialog extends Dialog implements View.OnClickListener {

	private BSShareItem shareItem;

	public ShareListDialog(Context context, BSShareItem shareItem, final BShareWindowHandler windowHandler) {
		super(context, BSUtils.getResourseIdByName(context, "style", "bshare_dialog"));
		this.shareItem = shareItem;
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Runs on every dismiss, including the back key and auto-close after a pick.
				windowHandler.onWindowClose(ShareListDialog.this);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Context ctx = getContext();
		setContentView(BSUtils.getResourseIdByName(ctx, "layout", "bshare_share_list"));
		// The adapter removes MORE from the list it is given, so it gets a copy.
		ListView list = (ListView) findViewById(BSUtils.getResourseIdByName(ctx, "id", "bs_share_button_list_view"));
		list.setAdapter(new BShareShareListAdapter(ctx, new ArrayList<PlatformType>(Config.configObject().getShareList()), this));
		View more = findViewById(BSUtils.getResourseIdByName(ctx, "id", "bs_share_button_more"));
		// With "more" turned off the button is hidden, so the more list cannot be reached from
		// here.
		if (Config.configObject().isShouldDisplayMore()) {
			more.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// getContext() here is the dialog's, since View.OnClickListener has none of
					// its own.
					BShare.instance(getContext()).showMoreList(getContext(), shareItem);
				}
			});
		} else {
			more.setVisibility(View.GONE);
		}
	}

	/**
	 * A row was picked; its tag is the platform.
	 */
	@Override
	public void onClick(View v) {
		// Only views tagged with a PlatformType may use this listener; any other tag makes the
		// cast throw.
		shareItem.setPlatform((PlatformType) v.getTag());
		BShare.instance(getContext()).share(getContext(), shareItem);
		// With auto-close off the list stays open for another pick.
		if (Config.configObject().isAutoCloseShareList()) {
			dismiss();
		}
	}
}
