package cn.privodor.happibox.data;

import android.content.Context;

import cn.privodor.happibox.common.Util;
import cn.privodor.happibox.model.Content;
import cn.privodor.happibox.model.ContentWithMediaList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Remembers the entries of a day or a month once read (the calendar asks for 42 days each time
 * it is shown). Any write to the database calls setDirty (through DBHelper), which forgets
 * everything. Callers get their own copies, so a change made to one in memory (e.g. an entry
 * unlocked for viewing) never reaches the cache. It never touches the database itself.
 */
public class ContentCache {
	private static ContentCache sContentCache;
	private final Map<String, List<ContentWithMediaList>> mCache = new HashMap<String, List<ContentWithMediaList>>();
	private long mGeneration = 0;

	public static synchronized ContentCache getInstance(Context context) {
		if (sContentCache == null) {
			sContentCache = new ContentCache();
		}
		return sContentCache;
	}

	private ContentCache() {
	}

	public synchronized void setDirty() {
		mCache.clear();
		// Bumping the generation makes every query that began before this write fail the check in
		// put, so its possibly stale result is dropped.
		mGeneration++;
	}

	/** Taken before a query and given to put, so a result read while a write happened is not kept. */
	public synchronized long getGeneration() {
		return mGeneration;
	}

	/** A copy of the cached list, or null when the key is not cached. */
	public synchronized List<ContentWithMediaList> get(String key) {
		List<ContentWithMediaList> list = mCache.get(key);
		return list == null ? null : copy(list);
	}

	public synchronized void put(String key, List<ContentWithMediaList> list, long generation) {
		// Only a result whose query began after the last setDirty is stored, since an older one
		// may miss a write made meanwhile.
		if (generation == mGeneration) {
			mCache.put(key, copy(list));
		}
	}

	private static List<ContentWithMediaList> copy(List<ContentWithMediaList> list) {
		List<ContentWithMediaList> copied = new ArrayList<ContentWithMediaList>(list.size());
		for (ContentWithMediaList item : list) {
			ContentWithMediaList c = new ContentWithMediaList();
			if (item.content != null) {
				Content content = Content.copyContent(item.content);
				// Calendars are mutable, so each time gets its own copy; a caller moving a date in
				// place cannot change the cached entry.
				content.setContentTime(Util.copyCalendar(item.content.getContentTime()));
				content.setCreatedTime(Util.copyCalendar(item.content.getCreatedTime()));
				content.setUpdatedTime(Util.copyCalendar(item.content.getUpdatedTime()));
				content.setBookName(item.content.getBookName());
				content.setCreatedMemberName(item.content.getCreatedMemberName());
				c.content = content;
			}
			// A new list, so adding or removing media in a copy leaves the cache alone; the media
			// objects in it are the same ones.
			c.mediaList = item.mediaList == null ? null : new ArrayList<>(item.mediaList);
			copied.add(c);
		}
		return copied;
	}
}
