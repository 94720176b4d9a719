/*
 * Inflates the calendar layout into this frame and keeps three parts in step: the month grid, the
 * header with its month label and day strip, and the list of the selected day's entries. A change
 * of selection runs the same pair of steps: loadListViewData refilters the daily list on the
 * grid's selected date, then setHeader syncs the label and strip to the grid. Month flips and
 * flings call only setHeader, so the list is not reloaded then. The public goto and refresh
 * methods let the owner move the grid or reload the list from outside.
 */
package cn.privodor.happibox.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.privodor.happibox.common.Util;
import cn.privodor.happibox.data.DailyContentList;
import cn.privodor.happibox.model.Content;
import cn.privodor.happibox.model.ContentWithMediaList;
import cn.brivotor.recollection.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The calendar view of the home screen: a month grid with a dot on days that have entries, and
 * below it the entries of the selected day. A long press on a day asks the owner for a new entry
 * on that day.
 */
public class CalendarPage extends FrameLayout {
	private Context mContext;
	private RelativeLayout mainLayout;
	private MonthlyPageHeader mHeader;
	private CalendarView mCalendarView;
	private ListView mListView;
	private ContentListViewHolder mHolder;
	private DailyContentList mDailyContentList;
	private OnCalendarLongPress mOnCalendarLongPress;

	/**
	 * Built in each constructor before init, since setHeader, called from init, already uses
	 * monthFormat.
	 */
	final SimpleDateFormat monthFormat;
	final SimpleDateFormat dayFormat;

	public static interface OnCalendarLongPress {
		public void onCellLongPress(Calendar createTime);
	}

	private String rString(int id, Object... params) {
		return Util.getLocaleString(mContext, id, params);
	}

	public CalendarPage(Context context) {
		super(context);
		mContext = context;
		monthFormat = new SimpleDateFormat(rString(R.string.yyyyMM), Locale.getDefault());
		dayFormat = new SimpleDateFormat(rString(R.string.yyyyMMdd), Locale.getDefault());
		init(context);
		setListener();
	}

	public CalendarPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		monthFormat = new SimpleDateFormat(rString(R.string.yyyyMM), Locale.getDefault());
		dayFormat = new SimpleDateFormat(rString(R.string.yyyyMMdd), Locale.getDefault());
		init(context);
		setListener();
	}

	public CalendarPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		monthFormat = new SimpleDateFormat(rString(R.string.yyyyMM), Locale.getDefault());
		dayFormat = new SimpleDateFormat(rString(R.string.yyyyMMdd), Locale.getDefault());
		init(context);
		setListener();
	}

	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mainLayout = (RelativeLayout) inflater.inflate(R.layout.calendar_page, this, false);
		mHeader = (MonthlyPageHeader) mainLayout.findViewById(R.id.time_line);
		mCalendarView = (CalendarView) mainLayout.findViewById(R.id.calendar);
		mListView = (ListView) mainLayout.findViewById(R.id.calendar_listview);
		addView(mainLayout);

		mHolder = new ContentListViewHolder(mContext, mListView);
		// The daily list gets a copy of the grid's selected date, so the two never share one
		// Calendar.
		mDailyContentList = new DailyContentList(mContext, Util.copyCalendar(mCalendarView.getSelectDate()));
		mHolder.setIContentList(mDailyContentList);
		// List and header are filled once here, so the page shows the initial day before any
		// touch.
		loadListViewData();
		setHeader();
	}

	private void setListener() {
		mCalendarView.setOnCellTouchListener(new CalendarView.OnCellTouchListener() {
			@Override
			public void onTouch(Cell cell, String typeName) {
				// CalendarView has already moved its selection to the touched cell.
				Calendar day = Util.copyCalendar(cell.getCalendar());
				// A long press is only forwarded; the list and header are not reloaded for it.
				if ("long".equals(typeName)) {
					if (mOnCalendarLongPress != null) {
						mOnCalendarLongPress.onCellLongPress(day);
					}
				} else {
					// A day of the previous or next month also brings that month up.
					if (day.get(Calendar.MONTH) != mCalendarView.getMonth()
							|| day.get(Calendar.YEAR) != mCalendarView.getYear()) {
						mCalendarView.setDate(day.getTime());
					} else {
						// Within the shown month only a redraw is needed to move the highlight.
						mCalendarView.invalidate();
					}
					loadListViewData();
					setHeader();
				}
			}
		});

		mCalendarView.setOnFlingListener(new CalendarView.OnFlingListener() {
			@Override
			public void flingRight() {
				setHeader();
			}

			@Override
			public void flingLeft() {
				setHeader();
			}

			@Override
			public void flingDown() {
				setHeader();
			}

			@Override
			public void flingUp() {
				setHeader();
			}
		});

		mHeader.preButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flipping the month leaves the selection and its list as they are; setHeader then
				// moves the strip to the new month unless the selection lies in it.
				mCalendarView.previousMonth();
				setHeader();
			}
		});

		mHeader.nextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mCalendarView.nextMonth();
				setHeader();
			}
		});

		mHeader.mTimelineViewHorizontal
				.setOnDateSelectionListener(new MonthlyTimelineView.OnDateUpdateListener() {
					@Override
					public void updateDate(Date date) {
						// Fires when the strip stops: the grid jumps to that date, the list
						// reloads, setHeader puts the month back in the label, and the smaller
						// text and padding set by the update listener are restored.
						mCalendarView.setDate(date);
						loadListViewData();
						setHeader();
						mHeader.showDate.setTextSize(14);
						mHeader.showDate.setPadding(0, 2, 0, 0);
					}
				});
		mHeader.mTimelineViewHorizontal
				.setOnDateUpdateListener(new MonthlyTimelineView.OnDateUpdateListener() {
					@Override
					public void updateDate(Date date) {
						// While the strip moves, the label shows the day under its marker in a
						// larger size.
						mHeader.showDate.setText(dayFormat.format(date));
						mHeader.showDate.setTextSize(17);
						mHeader.showDate.setPadding(0, -5, 0, 0);
					}
				});
	}

	/**
	 * The label shows the month on the grid; the strip stays on the selected day while it is in
	 * that month, otherwise on the first day of the month.
	 */
	private void setHeader() {
		Calendar month = mCalendarView.getCurrentMonth();
		Calendar selected = mCalendarView.getSelectDate();
		mHeader.showDate.setText(monthFormat.format(month.getTime()));
		// Example: the grid shows March and the selection is 20 February, so the strip goes to the
		// March date instead.
		if (selected.get(Calendar.YEAR) == month.get(Calendar.YEAR)
				&& selected.get(Calendar.MONTH) == month.get(Calendar.MONTH)) {
			// setDate on the strip calls no listener, so this cannot loop back into the updateDate
			// handlers above.
			mHeader.mTimelineViewHorizontal.setDate(selected.getTime());
		} else {
			mHeader.mTimelineViewHorizontal.setDate(month.getTime());
		}
	}

	private void loadListViewData() {
		// A copy is passed so the filter holds its own Calendar; the adapter is notified after the
		// holder has reloaded.
		mDailyContentList.setFilters(Util.copyCalendar(mCalendarView.getSelectDate()));
		mHolder.loadListViewData();
		mHolder.listViewAdapter.notifyDataSetChanged();
	}

	public void setOnCalendarLongPress(OnCalendarLongPress l) {
		mOnCalendarLongPress = l;
	}

	/**
	 * A copy, so the caller may change it without moving the selection.
	 */
	public Calendar getSelectedDate() {
		return Util.copyCalendar(mCalendarView.getSelectDate());
	}

	public void listRefresh() {
		// Unlike the goto methods, this does not call setHeader.
		mCalendarView.refresh();
		loadListViewData();
	}

	public void gotoToday() {
		mCalendarView.goToday();
		loadListViewData();
		setHeader();
	}

	public void gotoOneDay(Calendar day) {
		mCalendarView.setDate(day.getTime());
		loadListViewData();
		setHeader();
	}

	public void gotoOneContent(Content content) {
		// gotoOneDay reloads the list first, so the loop below scans that day's entries; with no
		// UUID match the list keeps its position.
		gotoOneDay(content.getContentTime());
		List<ContentWithMediaList> contentList = mHolder.contentList;
		if (contentList == null) {
			return;
		}
		String gotoUUID = content.getContentUUID();
		for (int i = 0; i < contentList.size(); i++) {
			// Matching is by UUID and stops at the first match.
			if (contentList.get(i).content.getContentUUID().equals(gotoUUID)) {
				mListView.setSelection(i);
				break;
			}
		}
	}
}
