package cn.privodor.happibox.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.privodor.happibox.common.Util;
import cn.privodor.happibox.widget.EmojiTextView;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * A SimpleAdapter whose values may also be visibility keywords ("gone", "visible", "invisible",
 * and the misspelt "invisiable"), drawable ids or thumbnail file paths for image views; text goes
 * through EmojiTextView so emoji codes show as images. Taps on the bound image views of a row
 * are reported with the row's position.
 */
public class ImageSimpleAdapter extends SimpleAdapter {

	public interface OnImgTypeClickListener {
		void OnItemClick(View v, int position);
	}

	private Context mContext;
	private int[] mTo;
	private OnImgTypeClickListener mOnImgTypeClickListener;

	public ImageSimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
			String[] from, int[] to) {
		super(context, data, resource, from, to);
		mContext = context;
		mTo = to;
		// The binder always returns true, so SimpleAdapter's own binding never runs and every
		// value goes through bindValue.
		setViewBinder(new ViewBinder() {
			@Override
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				bindValue(view, data);
				return true;
			}
		});
	}

	public void setOnImgTypeClickListener(OnImgTypeClickListener listener) {
		mOnImgTypeClickListener = listener;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		if (mOnImgTypeClickListener != null) {
			// Rows are recycled, so the listeners are set again on each call and each captures
			// this call's position.
			for (int id : mTo) {
				View v = row.findViewById(id);
				if (v instanceof ImageView) {
					v.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View clicked) {
							mOnImgTypeClickListener.OnItemClick(clicked, position);
						}
					});
				}
			}
		}
		return row;
	}

	private void bindValue(View view, Object data) {
		if ("gone".equals(data)) {
			view.setVisibility(View.GONE);
			return;
		}
		if ("invisible".equals(data) || "invisiable".equals(data)) {
			view.setVisibility(View.INVISIBLE);
			return;
		}
		// Any value other than the hiding keywords shows the view again, because a recycled row
		// may have been hidden for an earlier item.
		view.setVisibility(View.VISIBLE);
		if ("visible".equals(data)) {
			return;
		}
		if (view instanceof ImageView) {
			bindImage((ImageView) view, data);
		} else if (view instanceof EmojiTextView) {
			((EmojiTextView) view).setText(data == null ? "" : data.toString());
		} else if (view instanceof TextView) {
			((TextView) view).setText(data == null ? "" : data.toString());
		}
	}

	/** An Integer is a drawable id, a String the path of a thumbnail, decoded once and cached. */
	private void bindImage(ImageView view, Object data) {
		if (data instanceof Integer) {
			view.setImageResource((Integer) data);
		} else if (data instanceof String) {
			File file = new File((String) data);
			// The modification time is part of the key, so a file rewritten at the same path is
			// decoded again.
			String key = file.getPath() + "@" + file.lastModified();
			Bitmap bitmap = BitmapCache.getBitmap(key);
			if (bitmap == null) {
				// Both sizes are 0 when the view has no layout params.
				ViewGroup.LayoutParams lp = view.getLayoutParams();
				bitmap = Util.loadImage(mContext, Uri.fromFile(file), lp == null ? 0 : lp.width,
						lp == null ? 0 : lp.height);
				BitmapCache.putBitmap(key, bitmap);
			}
			view.setImageBitmap(bitmap);
		} else {
			// Null and other types clear the image, so a recycled view does not keep another row's
			// picture.
			view.setImageDrawable(null);
		}
	}
}
