/*
 * Gives content entries that match a keyword, each bound to its media list, as an IContentList
 * whose getType is 2. The keyword is set by the constructor and can be replaced through setFilters
 * before the next getData call.
 */
package cn.privodor.happibox.data;

import android.content.Context;

import cn.privodor.happibox.db.ContentDbAdapter;
import cn.privodor.happibox.db.MediaDbAdapter;
import cn.privodor.happibox.model.Content;
import cn.privodor.happibox.model.ContentWithMediaList;

import java.util.List;

public class SearchContentList implements IContentList {
	private Context mContext;
	private String mKeyword;

	public SearchContentList(Context context, String keyword) {
		mContext = context;
		mKeyword = keyword;
	}

	public void setFilters(String keyword) {
		mKeyword = keyword;
	}

	@Override
	public List<ContentWithMediaList> getData() {
		// A null keyword yields null rather than an empty list, so callers must check the result.
		if (mKeyword == null) {
			return null;
		} else {
			// No book UUID list is passed to the keyword search.
			String[] book_uuids = null;
			List<Content> content_list = ContentDbAdapter.getInstance(mContext)
					.selectContentByKeyword(mKeyword, book_uuids);
			return MediaDbAdapter.getInstance(mContext)
					.bindMediaListToContentList(content_list);
		}

	}

	@Override
	public int getType() {
		return 2;
	}
}
