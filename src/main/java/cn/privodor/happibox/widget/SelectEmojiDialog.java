/*
 * Shows every icon in Emoji.EMOJI_ICONS in a grid and hands the one the user picks to
 * OnEmojiSelectedListener, then closes. init builds one map per icon in array order, holding its
 * drawable resource id under "emoji_icon", which ImageSimpleAdapter binds to the R.id.emoji_icon
 * view of each cell. Clicks on the image and clicks on the grid cell both go to selectEmojiIcon
 * with the same position. Because the list keeps array order, that position indexes straight back
 * into EMOJI_ICONS.
 */
package cn.privodor.happibox.widget;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import cn.privodor.happibox.common.Util;
import cn.privodor.happibox.lib.ImageSimpleAdapter;
import cn.brivotor.recollection.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectEmojiDialog extends Dialog {
	private Activity mActivity;
	private OnEmojiSelectedListener mOnEmojiSelectedListener;

	public SelectEmojiDialog(Activity context, int theme) {
		super(context, theme);
		mActivity = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_emoji_dialog);
		setCanceledOnTouchOutside(true);

		init();
	}

	private void init() {
		GridView gridview = (GridView) findViewById(R.id.emoji_gridview);
		// One single-key map per icon is the row shape ImageSimpleAdapter takes, with the key list
		// and view-id list below pairing "emoji_icon" with R.id.emoji_icon.
		List<Map<String, Integer>> emojiHashList = new ArrayList<Map<String, Integer>>();

		for (int i = 0; i < Emoji.EMOJI_ICONS.length; i++) {
			Map<String, Integer> map = new HashMap<String, Integer>();
			map.put("emoji_icon", Emoji.EMOJI_ICONS[i].getResID());
			emojiHashList.add(map);
		}

		ImageSimpleAdapter adapter = new ImageSimpleAdapter(mActivity, emojiHashList, R.layout.select_emoji_dialog_item,
				new String[] { "emoji_icon" }, new int[] { R.id.emoji_icon });

		// The image inside a cell gets its own click callback, so tapping the icon selects the
		// emoji just as tapping the rest of the cell does.
		adapter.setOnImgTypeClickListener(new ImageSimpleAdapter.OnImgTypeClickListener() {
			@Override
			public void OnItemClick(View v, int position) {
				selectEmojiIcon(position);
			}
		});
		gridview.setAdapter(adapter);

		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectEmojiIcon(position);
			}
		});
	}

	/**
	 * The listener is called before dismiss, and the dialog closes whether or not a listener is
	 * set.
	 */
	private void selectEmojiIcon(int position) {
		Util.logD(Emoji.EMOJI_ICONS[position].getCode());
		if (mOnEmojiSelectedListener != null)
			mOnEmojiSelectedListener.onEmojiSelected(Emoji.EMOJI_ICONS[position]);

		dismiss();
	}

	public void setOnEmojiSelectedListener(OnEmojiSelectedListener listener) {
		mOnEmojiSelectedListener = listener;
	}

	public interface OnEmojiSelectedListener {
		public void onEmojiSelected(Emoji.EmojiIcon emoji);
	}
}
