/*
 * Shows the platforms from Config.getMoreList() as a list of their display names, and shares the
 * dialog's item to whichever one is tapped. onCreate fills platforms and the name list in the same
 * order, so a list position indexes both. The tap handler sets the platform on the item and passes
 * it to BShare. Dismissal, by tap or otherwise, is reported to the window handler.
 */
package com.fenrilin.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fenrilin.BShare;
import com.fenrilin.core.BSShareItem;
import com.fenrilin.core.BShareWindowHandler;
import com.fenrilin.core.Config;
import com.fenrilin.core.PlatformType;
import com.fenrilin.utils.BSUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The "more" list: the platforms of Config.getMoreList() by name. Picking one shares the item to
 * it.
 */
public class MoreDialog extends Dialog implements AdapterView.OnItemClickListener {

	private BSShareItem shareItem;

	/**
	 * Filled once in onCreate. Its order must match the adapter's rows, because onItemClick looks
	 * entries up by position.
	 */
	private List<PlatformType> platforms = new ArrayList<PlatformType>();

	public MoreDialog(Context context, BSShareItem shareItem, final BShareWindowHandler windowHandler) {
		super(context, BSUtils.getResourseIdByName(context, "style", "bshare_dialog"));
		this.shareItem = shareItem;
		// Fires on every dismissal, including the auto-close in onItemClick, so the handler hears
		// of each close exactly once per dismiss.
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				windowHandler.onWindowClose(MoreDialog.this);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Context ctx = getContext();
		setContentView(BSUtils.getResourseIdByName(ctx, "layout", "bshare_more"));
		// The more list may be null.
		if (Config.configObject().getMoreList() != null) {
			platforms.addAll(Config.configObject().getMoreList());
		}
		List<CharSequence> names = new ArrayList<CharSequence>();
		for (PlatformType pt : platforms) {
			// Each name is a string resource found by the platform's name, so a platform with no
			// matching resource id makes getText fail.
			names.add(ctx.getText(BSUtils.getResourseIdByName(ctx, "string", pt.getPlatfromName())));
		}
		ListView list = (ListView) findViewById(BSUtils.getResourseIdByName(ctx, "id", "bs_more_list"));
		list.setAdapter(new ArrayAdapter<CharSequence>(ctx, BSUtils.getResourseIdByName(ctx, "layout", "bshare_more_list_item"),
				BSUtils.getResourseIdByName(ctx, "id", "tv_bs_more_list_item"), names));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position maps straight to platforms because names was built from that list in the
		// same order.
		shareItem.setPlatform(platforms.get(position));
		BShare.instance(getContext()).share(getContext(), shareItem);
		// With auto-close off, the dialog stays open for further shares.
		if (Config.configObject().isAutoCloseShareList()) {
			dismiss();
		}
	}
}
