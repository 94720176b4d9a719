/*
 * Gives one month's entries with their media for the selected books, in the same way as
 * DailyContentList: the generation first, then a cache key, then on a miss the month query and
 * media binding, stored only if no write happened in between.
 */
package cn.privodor.happibox.data;

import android.content.Context;

import cn.privodor.happibox.common.Util;
import cn.privodor.happibox.db.BookDbAdapter;
import cn.privodor.happibox.db.ContentDbAdapter;
import cn.privodor.happibox.db.MediaDbAdapter;
import cn.privodor.happibox.model.Content;
import cn.privodor.happibox.model.ContentWithMediaList;

import java.util.Calendar;
import java.util.List;

/**
 * The entries of one month (only its year and month count) in the selected books, read through
 * ContentCache.
 */
public class MonthlyContentList implements IContentList {
	private Context mContext;
	private Calendar mMonth;

	public MonthlyContentList(Context context, Calendar month) {
		mContext = context;
		setFilters(month);
	}

	/** The month is copied, as the caller's Calendar must stay unchanged. */
	public void setFilters(Calendar month) {
		mMonth = Util.copyCalendar(month);
	}

	@Override
	public List<ContentWithMediaList> getData() {
		ContentCache cache = ContentCache.getInstance(mContext);
		long generation = cache.getGeneration();
		String[] bookUUIDs = BookDbAdapter.getInstance(mContext).selectSelectedBookUUIDs();
		// With kind "month" and "yyyyMM", May 2013 for user 12 and book aB3 gives
		// "month:12:201305:aB3", so every day of a month shares one key.
		String key = DailyContentList.cacheKey(mContext, "month",
				Util.getDateTimeString(mMonth, "yyyyMM"), bookUUIDs);
		List<ContentWithMediaList> data = cache.get(key);
		if (data == null) {
			List<Content> contentList = ContentDbAdapter.getInstance(mContext)
					.selectContentListByMonth(mMonth, bookUUIDs);
			data = MediaDbAdapter.getInstance(mContext).bindMediaListToContentList(contentList);
			cache.put(key, data, generation);
		}
		return data;
	}

	@Override
	public int getType() {
		// 1 marks a month list; DailyContentList returns 0.
		return 1;
	}
}
