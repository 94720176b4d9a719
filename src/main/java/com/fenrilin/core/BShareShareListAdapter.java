/*
 * Builds the rows of a list of share platforms. Each row shows a platform's icon and name, both
 * looked up by resource name at run time, and stores the platform as the row's tag. One click
 * listener is shared by all rows and reads that tag to tell which platform was picked. The
 * constructor first drops MORE from the list it is given, and getView reuses rows that were
 * already inflated through a holder kept in the view's tag.
 */
package com.fenrilin.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrilin.utils.BSUtils;

import java.util.List;

public class BShareShareListAdapter extends BaseAdapter {
	
	private List<PlatformType> platforms;
	private Context ctx;
	private View.OnClickListener listener;
	
	public BShareShareListAdapter(Context ctx, List<PlatformType> platforms, View.OnClickListener listener) {
		this.ctx = ctx;
		this.platforms = platforms;
		// This changes the caller's list object itself, not a copy, so the caller also sees MORE
		// gone. List.remove(Object) drops only its first occurrence.
		this.platforms.remove(PlatformType.MORE);
		this.listener = listener;
	}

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
		// Every row reports id 0, so ids cannot tell rows apart; the platform comes from getItem
		// or from the container's tag instead.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		PlatformType pt = platforms.get(position);
		Context context = ctx;
		// A recycled view that has no holder tag is treated like a missing view and inflated
		// fresh, so the cast in the else branch only ever sees a view this method tagged.
		if(convertView == null || convertView.getTag() == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(BSUtils.getResourseIdByName(context, "layout", "bshare_share_list_item"), null);
			holder.container = convertView.findViewById(BSUtils.getResourseIdByName(context, "id", "ll_bs_share_list_item"));
			holder.icon = (ImageView) convertView.findViewById(BSUtils.getResourseIdByName(context, "id", "iv_bs_share_list_item"));
			holder.name = (TextView) convertView.findViewById(BSUtils.getResourseIdByName(context, "id", "tv_bs_share_list_item"));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// The drawable name is built from the platform id; an id of 3, for example, looks up
		// "bshare_platform_item_3".
		holder.icon.setBackgroundResource(BSUtils.getResourseIdByName(context, "drawable", "bshare_platform_item_" + pt.getPlatformId()));
		holder.name.setText(context.getText(BSUtils.getResourseIdByName(context, "string", pt.getPlatfromName())));
		holder.container.setClickable(true);
		// The platform goes on the container, not on the row, so the shared listener gets it from
		// the clicked view's getTag().
		holder.container.setTag(pt);
		holder.container.setOnClickListener(listener);
		return convertView;
	}
	
	private static class ViewHolder {
		View container;
		ImageView icon;
		TextView name;
	}

}
