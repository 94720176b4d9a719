package com.fenrilin.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrilin.BShare;
import com.fenrilin.core.BSShareItem;
import com.fenrilin.core.Config;
import com.fenrilin.core.Constants;
import com.fenrilin.core.PlatformType;
import com.fenrilin.utils.BSUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The share editor, started by BShare.showShareEditor with action Config.getShareEditorAction()
 * and the item in the extra Constants.KEY_EXTRAS_SHARE_ITEM. The user edits the text and picks
 * platforms from Config.getShareList(); "share" shares the edited item to each picked platform.
 * Platforms that still need authorization open their dialog over this screen, so the screen
 * closes by itself only when every picked platform is already bound.
 */
public class ShareEditorActivity extends Activity {

	private BSShareItem shareItem;

	private EditText editText;

	private List<PlatformType> platforms = new ArrayList<PlatformType>();

	private Set<PlatformType> selected = new HashSet<PlatformType>();

	private PlatformAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(res("layout", "bshare_editor"));
		shareItem = getIntent().getParcelableExtra(Constants.KEY_EXTRAS_SHARE_ITEM);

		platforms.addAll(Config.configObject().getShareList());
		platforms.remove(PlatformType.MORE);
		if (platforms.contains(shareItem.getPlatform())) {
			selected.add(shareItem.getPlatform());
		}

		editText = (EditText) findViewById(res("id", "bs_share_edittext"));
		editText.setText(shareItem.getContent());

		GridView grid = (GridView) findViewById(res("id", "bs_share_platform_grid"));
		adapter = new PlatformAdapter();
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				PlatformType pt = platforms.get(position);
				if (!selected.remove(pt)) {
					selected.add(pt);
				}
				adapter.notifyDataSetChanged();
			}
		});

		findViewById(res("id", "bs_button_back")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(res("id", "bs_button_share")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				share();
			}
		});
	}

	private void share() {
		if (selected.isEmpty()) {
			return;
		}
		BShare bshare = BShare.instance(this);
		boolean allBound = true;
		// Keep the list order, so the shares start in the order the user sees.
		for (PlatformType pt : platforms) {
			if (!selected.contains(pt)) {
				continue;
			}
			allBound &= pt.isOauth() && bshare.isBindAccount(this, pt);
			BSShareItem item = new BSShareItem(pt, shareItem.getTitle(), editText.getText().toString(), shareItem.getUrl());
			item.setImg(shareItem.getImg());
			item.setImageUrl(shareItem.getImageUrl());
			bshare.share(this, item);
		}
		if (allBound) {
			finish();
		}
	}

	private int res(String type, String name) {
		return BSUtils.getResourseIdByName(this, type, name);
	}

	/**
	 * One cell per platform: its logo (the inactive one while the account is not bound), its name
	 * and a mark when picked.
	 */
	private class PlatformAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return platforms.size();
		}

		@Override
		public Object getItem(int position) {
			return platforms.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Context ctx = ShareEditorActivity.this;
			if (convertView == null) {
				convertView = LayoutInflater.from(ctx).inflate(res("layout", "platform_grid_item"), parent, false);
			}
			PlatformType pt = platforms.get(position);
			int logo = 0;
			if (pt.isOauth() && !BShare.instance(ctx).isBindAccount(ctx, pt)) {
				logo = res("drawable", "bshare_platform_item_inactive_" + pt.getPlatformId());
			}
			if (logo == 0) {
				logo = res("drawable", "bshare_platform_item_" + pt.getPlatformId());
			}
			((ImageView) convertView.findViewById(res("id", "bs_platform_logo"))).setImageResource(logo);
			((TextView) convertView.findViewById(res("id", "bs_platfrom_name"))).setText(res("string", pt.getPlatfromName()));
			convertView.findViewById(res("id", "bs_platform_selected")).setVisibility(selected.contains(pt) ? View.VISIBLE : View.INVISIBLE);
			return convertView;
		}
	}
}
