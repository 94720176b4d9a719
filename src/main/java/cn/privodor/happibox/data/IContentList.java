package cn.privodor.happibox.data;

import cn.privodor.happibox.model.ContentWithMediaList;

import java.util.List;

/**
 * A list of entries with their media that a page or the detail screen shows: the entries of a
 * day, of a month, or of a search.
 */
public interface IContentList {
	List<ContentWithMediaList> getData();

	/**
	 * DailyContentList returns 0 and MonthlyContentList 1.
	 */
	int getType();
}
