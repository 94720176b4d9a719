/*
 * Shows a month-by-month content browser: a header with previous/next buttons, a date label and a
 * timeline sits above a ViewPager whose pages each list one month's content. Page numbers map to
 * months by their offset from the middle page, which stands for the month current at construction.
 * Only three list views exist; each page uses the one at its page number modulo three, refilled
 * with that month's data whenever the pager instantiates the page. Header selections and buttons
 * move the pager, page changes write the month back into the header, and item events from every
 * list go to one outside listener.
 */
package cn.privodor.happibox.widget;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.privodor.happibox.common.Util;
import cn.privodor.happibox.data.MonthlyContentList;
import cn.privodor.happibox.model.Content;
import cn.privodor.happibox.model.ContentWithMediaList;
import cn.brivotor.recollection.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MonthlyPage extends FrameLayout
{
	/**
	 * Resolves a localized string through Util, with optional format arguments.
	 */
	private String rString(int id, Object... args)
	{
		return Util.getLocaleString(mContext, id, args);
	}

	private ViewPager mPagerView;

	private ViewPagerAdapter mPagerAdapter;

	private LayoutInflater mInflater;

	private RelativeLayout mainLayout;

	/**
	 * Anchor for all page/month conversion, moved to day 1 in init; page COUNT/2 stands for this
	 * month.
	 */
	private final Calendar thisMonth = Util.getNowCalendar();

	/**
	 * Formats months for the header label; its pattern comes from a localized resource, so it is
	 * built only after mContext is set.
	 */
	final SimpleDateFormat fullFormat;

	private MonthlyPageHeader myTimelineViewHorizontal;

	private Context mContext;

	/**
	 * The three reused page views; each carries its ContentListViewHolder as its tag.
	 */
	private List<View> mViewList;

	/**
	 * Serves a long virtual run of month pages backed by only three views, returning the view
	 * itself as the page key.
	 */
	public class ViewPagerAdapter extends PagerAdapter
	{

		// Number of month pages; the current month sits in the middle.
		static final int COUNT = 10000;

		@Override
		public int getCount()
		{
			return COUNT;
		}

		/**
		 * Loads the month's data into one of the reused list views and puts
		 * that view into the pager.
		 * 
		 * @param collection
		 *            The ViewPager in which the page will be shown.
		 * @param pageNum
		 *            The page position to be instantiated.
		 * @return The view of the page.
		 */
		@Override
		public Object instantiateItem(View collection, int pageNum)
		{
			Util.logD("ViewPagerAdapter.instantiateItem, pageNum="
					+ String.valueOf(pageNum));
			// Data is loaded before the view is picked, so the holder at pageNum % 3 shows this
			// page's month; pages 4998 and 5001 both use view 0, so whichever was instantiated
			// last owns it.
			loadListViewData(pageNum);
			getViewHolder(pageNum).listViewAdapter.notifyDataSetChanged();

			pageNum = pageNum % mViewList.size();
			final View view = mViewList.get(pageNum);
			((ViewPager) collection).removeView(view);
			((ViewPager) collection).addView(view, 0);

			return view;
		}

		@Override
		public void startUpdate(View container)
		{

		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1)
		{
			// instantiateItem returns the page view itself, so identity is the match.
			return arg0 == arg1;
		}

		@Override
		public void finishUpdate(View container)
		{

		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1)
		{

		}

		@Override
		public Parcelable saveState()
		{
			return null;
		}

		@Override
		public void destroyItem(View collection, int position, Object view)
		{
			// Views are reused, so nothing is destroyed here
		}

	}

	public MonthlyPage(Context context)
	{
		super(context);
		mContext = context;
		fullFormat = new SimpleDateFormat(rString(R.string.yyyyMM),
				Locale.getDefault());
		init(context);
		setListener();
	}

	public MonthlyPage(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mContext = context;
		fullFormat = new SimpleDateFormat(rString(R.string.yyyyMM),
				Locale.getDefault());
		init(context);
		setListener();
	}

	public MonthlyPage(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		mContext = context;
		fullFormat = new SimpleDateFormat(rString(R.string.yyyyMM),
				Locale.getDefault());
		init(context);
		setListener();
	}

	public void init(Context context)
	{
		// Keeping the anchor on day 1 means copies moved with Calendar.add also land on day 1.
		thisMonth.set(Calendar.DAY_OF_MONTH, 1);
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mainLayout = (RelativeLayout) mInflater.inflate(R.layout.monthly_page,
				this, false);

		myTimelineViewHorizontal = (MonthlyPageHeader) mainLayout.findViewById(R.id.myTimelineViewHorizontal);

		addView(mainLayout);

		initPagerView();

		// Posted so the jump to the last row runs after the current message, once the pager has
		// instantiated and filled its pages.
		mPagerView.post(new Runnable()
		{
			@Override
			public void run()
			{
				gotoLastItem();
			}
		});

	}

	private void initPagerView()
	{
		mPagerView = (ViewPager) mainLayout
				.findViewById(R.id.content_list_pagerview);
		mViewList = new ArrayList<View>();
		// Three views suffice because the pager keeps the current page and one neighbour on each
		// side, and three consecutive page numbers have distinct remainders.
		for (int i = 0; i < 3; i++)
		{
			final View view = mInflater.inflate(R.layout.content_listview,
					this, false);
			mViewList.add(view);

			final ListView listView = (ListView) view.findViewById(R.id.listview);
			final ContentListViewHolder viewHolder = new ContentListViewHolder(
					mContext, listView);
			// Each list forwards its events to whatever listener is set at event time and returns
			// false while none is.
			viewHolder.setOnListItemListener(new ContentListViewHolder.OnContentListItemListener()
			{
				@Override
				public boolean onLongItemClick(AdapterView<?> parent,
						View view, int position, long id,
						ContentWithMediaList content)
				{
					return onListItemListener != null
							&& onListItemListener.onLongItemClick(parent,
									view, position, id, content);
				}

				@Override
				public boolean onItemClick(AdapterView<?> parent, View view,
						int position, long id, ContentWithMediaList content)
				{
					return onListItemListener != null
							&& onListItemListener.onItemClick(parent, view,
									position, id, content);
				}

				@Override
				public boolean onDataChanged()
				{
					return onListItemListener != null
							&& onListItemListener.onDataChanged();
				}
			});

			// Every holder starts on the anchor month; loadListViewData re-filters it to the month
			// of the page it serves.
			viewHolder.setIContentList(new MonthlyContentList(mContext,thisMonth));

			view.setTag(viewHolder);
		}

		mPagerAdapter = new ViewPagerAdapter();

		mPagerView.setAdapter(mPagerAdapter);
		// Opens on the anchor month, page 5000.
		mPagerView.setCurrentItem(mPagerAdapter.getCount() / 2);
	}

	private void setListener()
	{
		myTimelineViewHorizontal.mTimelineViewHorizontal
		.setOnDateSelectionListener(new MonthlyTimelineView.OnDateUpdateListener()
				{
			@Override
			public void updateDate(Date date)
			{
				// The copy only supplies a Calendar with thisMonth's settings; setTime replaces
				// the moment, and day 1 normalises it before navigating.
				Calendar gotoDate = Util.copyCalendar(thisMonth);
				gotoDate.setTime(date);
				gotoDate.set(Calendar.DAY_OF_MONTH, 1);
				gotoMonth(gotoDate);
				// Restores the smaller label style that the update listener below enlarges.
				myTimelineViewHorizontal.showDate.setTextSize(14);
				myTimelineViewHorizontal.showDate.setPadding(0, 2, 0, 0);
			}
				});
		myTimelineViewHorizontal.mTimelineViewHorizontal.setOnDateUpdateListener(new MonthlyTimelineView.OnDateUpdateListener()
		{
			public void updateDate(Date date)
			{
				// Shows the timeline's date in the label, enlarged and shifted upward.
				myTimelineViewHorizontal.showDate.setText(fullFormat
						.format(date));
				myTimelineViewHorizontal.showDate.setTextSize(17);
				myTimelineViewHorizontal.showDate.setPadding(0, -5, 0, 0);
			}
		});

		myTimelineViewHorizontal.nextButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mPagerView.arrowScroll(FOCUS_RIGHT);
			}
		});

		myTimelineViewHorizontal.preButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mPagerView.arrowScroll(FOCUS_LEFT);
			}
		});

		mPagerView
		.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
		{

			@Override
			public void onPageSelected(int pageNum)
			{
				// Keeps the header in step when paging by swipe or by the buttons.
				Calendar tCalendar = pageNumToMonth(pageNum);
				setTimeLine(tCalendar);
			}
		});
	}

	public void gotoLastItem(int pageNum)
	{
		ContentListViewHolder viewHolder = getViewHolder(pageNum);
		// Selects the final row of the list that this page number maps to.
		viewHolder.listView.setSelection(viewHolder.listView.getAdapter()
				.getCount() - 1);
	}

	public void gotoLastItem()
	{
		gotoLastItem(mPagerView.getCurrentItem());
	}

	public void gotoFirstItem(int pageNum)
	{
		ContentListViewHolder viewHolder = getViewHolder(pageNum);
		viewHolder.listView.setSelection(0);
	}

	public void gotoFirstItem()
	{
		gotoFirstItem(mPagerView.getCurrentItem());
	}

	public ContentListViewHolder getViewHolder(int pageNum)
	{
		// Pages 5000, 5001 and 5002 map to views 2, 0 and 1.
		pageNum = pageNum % mViewList.size();
		View view = mViewList.get(pageNum);
		return (ContentListViewHolder) view.getTag();
	}

	private void setTimeLine(Calendar tCalendar)
	{
		myTimelineViewHorizontal.showDate.setText(fullFormat.format(tCalendar
				.getTime()));
		myTimelineViewHorizontal.mTimelineViewHorizontal.setDate(tCalendar
				.getTime());
	}

	public void gotoToday()
	{
		// The jump is skipped when already on the anchor page; monthToPageNum reads only year and
		// month, so the current day need not be reset.
		if (mPagerView.getCurrentItem() != mPagerAdapter.getCount() / 2)
		{
			gotoMonth(Util.getNowCalendar());
		}
		gotoLastItem(mPagerView.getCurrentItem());
	}

	public void gotoMonth(Calendar tCalendar)
	{
		// The header is set directly because setCurrentItem fires onPageSelected only when the
		// page actually changes.
		setTimeLine(tCalendar);
		int pageNum = monthToPageNum(tCalendar);
		mPagerView.setCurrentItem(pageNum);
	}

	public void gotoOneContent(Content gotoContent)
	{
		// 此处gotoTimeCalendar = 要跳转的事件的时间
		Calendar gotoTimeCalendar = gotoContent.getContentTime();
		// pageNum = 要跳转的事件所在页的页码
		int pageNum = monthToPageNum(gotoTimeCalendar);
		// The holder is chosen by page number before the switch. The search runs over whatever
		// list it holds, selects the first row with the same UUID, and leaves the selection
		// unchanged if none matches.
		ContentListViewHolder viewHolder = getViewHolder(pageNum);
		// 设置页面跳转
		gotoMonth(gotoTimeCalendar);
		// Listview跳转
		List<ContentWithMediaList> contentList = viewHolder.contentList;
		int size = contentList.size();
		// 通过事件的UUID判断是否为要跳转的事件
		String gotoUUID = gotoContent.getContentUUID();
		for (int i = 0; i < size; i++)
		{
			if (contentList.get(i).content.getContentUUID().equals(gotoUUID))
			{
				// 跳转到索引为i的事件
				viewHolder.listView.setSelection(i);
				break;
			}
		}
	}

	public void gotoOneDay(Calendar gotoTimeCalendar)
	{
		// 此处gotoTimeCalendar = 要跳转的日期
		// Pager跳转
		gotoMonth(gotoTimeCalendar);
		// pageNum = 要跳转的日期所在页的页码
		int pageNum = monthToPageNum(gotoTimeCalendar);
		ContentListViewHolder viewHolder = getViewHolder(pageNum);
		// Listview跳转
		List<ContentWithMediaList> contentList = viewHolder.contentList;
		int size = contentList.size();
		// 通过事件的日期判断是否为要跳转的事件
		int gotoDay = gotoTimeCalendar.get(Calendar.DAY_OF_MONTH);
		for (int i = 0; i < size; i++)
		{
			// Only the day of month is compared, so this relies on the holder listing a single
			// month; the first row on that day is selected, and nothing changes if the day has no
			// content.
			if (contentList.get(i).content.getContentTime().get(
					Calendar.DAY_OF_MONTH) == gotoDay)
			{
				// 跳转到索引为i的事件
				viewHolder.listView.setSelection(i);
				break;
			}
		}
	}

	protected int monthToPageNum(Calendar tCalendar)
	{
		// Example: anchor at month index 2, target one year later at month index 0, gives yearSub
		// 1, monthSub -2, offset 10, page 5010.
		final int yearSub = tCalendar.get(Calendar.YEAR)
				- thisMonth.get(Calendar.YEAR);
		final int monthSub = tCalendar.get(Calendar.MONTH)
				- thisMonth.get(Calendar.MONTH);

		final int pageNumSub = yearSub * 12 + monthSub;
		return mPagerAdapter.getCount() / 2 + pageNumSub;
	}

	protected Calendar pageNumToMonth(int pageNum)
	{
		// Inverse of monthToPageNum: page 4998 yields the anchor moved back two months, with year
		// rollover handled by Calendar.add.
		final int monthSub = pageNum - mPagerAdapter.getCount() / 2;
		final Calendar ret = Util.copyCalendar(thisMonth);
		ret.add(Calendar.MONTH, monthSub);
		return ret;
	}

	public void listRefresh()
	{
		// Reloads the current page and both neighbours; three consecutive pages cover all three
		// reused views.
		for (int offset : new int[] { 0, -1, 1 })
		{
			int pageNum = mPagerView.getCurrentItem() + offset;
			loadListViewData(pageNum);
			getViewHolder(pageNum).listViewAdapter.notifyDataSetChanged();
		}
	}

	private void loadListViewData(int pageNum)
	{
		// Points the holder's MonthlyContentList at the page's month, then reloads; callers notify
		// the adapter afterwards.
		ContentListViewHolder viewHolder = getViewHolder(pageNum);
		Calendar tCalendar = pageNumToMonth(pageNum);
		((MonthlyContentList) viewHolder.getIContentList())
				.setFilters(tCalendar);
		Util.logD("loadListViewData, pageNum=" + String.valueOf(pageNum)
				+ ", month=" + tCalendar.get(Calendar.MONTH));
		viewHolder.loadListViewData();
	}

	/**
	 * Single outside receiver for item events from all three lists; null until set.
	 */
	private ContentListViewHolder.OnContentListItemListener onListItemListener;

	public void setOnListItemListener(
			ContentListViewHolder.OnContentListItemListener l)
	{
		onListItemListener = l;
	}
}
