/*
 * Gives the entries of one day, with their media, for the books now selected, trying ContentCache
 * before the database. getData takes the cache generation first and builds a key from user, day
 * and book selection. On a miss it queries ContentDbAdapter, binds media through MediaDbAdapter
 * and stores the result under that generation. MonthlyContentList also uses cacheKey.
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
 * The entries of one day in the selected books, read through ContentCache.
 */
public class DailyContentList implements IContentList {
	private Context mContext;
	private Calendar mDay;

	public DailyContentList(Context context, Calendar day) {
		mContext = context;
		setFilters(day);
	}

	/** The day is copied, as callers reuse and change their Calendar. */
	public void setFilters(Calendar day) {
		mDay = Util.copyCalendar(day);
	}

	@Override
	public List<ContentWithMediaList> getData() {
		ContentCache cache = ContentCache.getInstance(mContext);
		// Taken before the query, so a write during the query makes put drop the result.
		long generation = cache.getGeneration();
		String[] bookUUIDs = BookDbAdapter.getInstance(mContext).selectSelectedBookUUIDs();
		String key = cacheKey(mContext, "day", Util.getDateTimeString(mDay, "yyyyMMdd"), bookUUIDs);
		List<ContentWithMediaList> data = cache.get(key);
		if (data == null) {
			List<Content> contentList = ContentDbAdapter.getInstance(mContext)
					.selectContentListByDay(mDay, bookUUIDs);
			data = MediaDbAdapter.getInstance(mContext).bindMediaListToContentList(contentList);
			cache.put(key, data, generation);
		}
		return data;
	}

	@Override
	public int getType() {
		return 0;
	}

	/** One key per user, period and book selection, e.g. "day:12:20130501:aB3,xY9". */
	static String cacheKey(Context context, String kind, String period, String[] bookUUIDs) {
		StringBuilder sb = new StringBuilder(kind).append(':')
				.append(PreferenceAdapter.getInstance(context).getCurrentUserID()).append(':')
				.append(period).append(':');
		// Ids are joined with commas in the order given, so ["a","b"] gives "a,b" and the same
		// books in another order make another key; an empty selection ends the key at ":".
		for (int i = 0; i < bookUUIDs.length; i++) {
			sb.append(i == 0 ? "" : ",").append(bookUUIDs[i]);
		}
		return sb.toString();
	}
}
