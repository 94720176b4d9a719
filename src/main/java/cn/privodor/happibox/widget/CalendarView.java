/*
 * Shows one month as a 6-by-7 grid of date cells drawn over a background image, and lets the user
 * select a date and change months. The constructor reads screen metrics and resource dimensions
 * into static sizes and builds a MonthDisplayHelper from the selected date. Each layout change or
 * month change rebuilds the Cell grid through initCells, which asks DailyContentList for each day
 * whether content exists. onDraw paints the week title, every cell, and the selection decoration
 * over the cell matching mSelectedCalendar. Touches go to a GestureDetector: flings switch months
 * and notify OnFlingListener, while taps and long presses set the selected date and notify
 * OnCellTouchListener.
 */
package cn.privodor.happibox.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.MonthDisplayHelper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;

import cn.privodor.happibox.common.Util;
import cn.privodor.happibox.data.DailyContentList;
import cn.privodor.happibox.model.ContentWithMediaList;
import cn.brivotor.recollection.R;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * This view displays a calendar, on which you can select a date, and display days which have contents
 */
public class CalendarView extends ImageView {

	/**
	 * Receives the tapped or long-pressed cell. typeName is "single" for a tap and "long" for a
	 * long press, and the selected date has already been set to the cell's date when this runs.
	 */
	public static interface OnCellTouchListener {
		public abstract void onTouch(Cell cell, String typeName);
	}

	/**
	 * Called after a fling has already moved the calendar: left and up follow nextMonth, right and
	 * down follow previousMonth.
	 */
	public static interface OnFlingListener {
		public abstract void flingRight();
		public abstract void flingLeft();
		public abstract void flingDown();
		public abstract void flingUp();
	}

	public CalendarView(Context context) {
		this(context, null);
	}

	public CalendarView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * These sizes are static, so every CalendarView instance shares them and each constructor and
	 * layout pass overwrites them; the initial values apply only until initCalendarView runs.
	 */
	private static int WEEK_TOP_MARGIN = 0;
	private static int WEEK_LEFT_MARGIN = 0;
	private static int CELL_WIDTH = 46;
	private static int CELL_HEIGH = 35;
	private static int CELL_MARGIN_TOP = 20;
	private static int CELL_MARGIN_LEFT = 0;
	private static float CELL_TEXT_SIZE;
	private static int CELL_CIRCLE_RADIUS = 4;
	
	/**
	 * Values stored in DayInfo.whichMonth that pick the cell type in initCells.
	 */
	private static final int NEXT_MONTH = 1;
	private static final int CURRENT_MONTH = 0;
	private static final int PREVIOUS_MONTH = -1;

	private Drawable mSelectedDecoration = null;
	/**
	 * Lazily created by getSelectDate and returned by reference, so setDate and the tap handlers
	 * change the selection by mutating this object.
	 */
	private Calendar mSelectedCalendar = null;
	private Drawable mWeekTitle = null;
	private MonthDisplayHelper mMonthlyDisplayHelper;
	/**
	 * Six weeks of seven days, matching MonthDisplayHelper's rows with Sunday in column 0; holds
	 * null cells until the first initCells call.
	 */
	private Cell[][] mCells = new Cell[6][7];
	private OnCellTouchListener mOnCellTouchListener = null;
	private OnFlingListener mOnFlingListener = null;
	private DailyContentList dailyContentList;
	private GestureDetector mGesture = null;
	/**
	 * screen metrics, used for the cell width and the week title bounds
	 */
	private DisplayMetrics metrics = new DisplayMetrics();

	public CalendarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Full screen metrics, not the view's own size, set CELL_WIDTH and the right edge of the
		// week title.
		WindowManager tWM = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		tWM.getDefaultDisplay().getMetrics(metrics);
		
		mSelectedDecoration = context.getResources().getDrawable(R.drawable.typeb_calendar_selected);
		mGesture = new GestureDetector(context, new GestureListener());
		setLongClickable(true);
		// Runs last because it needs the metrics filled in above.
		initCalendarView();
	}

	private void initCalendarView() {
		final Resources res = getResources();
		WEEK_TOP_MARGIN = (int) res.getDimension(R.dimen.week_top_margin);
		WEEK_LEFT_MARGIN = (int) res.getDimension(R.dimen.week_left_margin);
		// Seven equal columns across the screen width, for example 1080 px gives 154 px cells,
		// with any remainder left unused.
		CELL_WIDTH = metrics.widthPixels / 7;
		CELL_HEIGH = (int) res.getDimension(R.dimen.cell_height);
		CELL_MARGIN_TOP = (int) res.getDimension(R.dimen.cell_margin_top);
		CELL_MARGIN_LEFT = (int) res.getDimension(R.dimen.cell_margin_left);
		CELL_CIRCLE_RADIUS = (int) res.getDimension(R.dimen.cell_circle_radius);
		CELL_TEXT_SIZE = res.getDimension(R.dimen.cell_text_size);
		mWeekTitle = res.getDrawable(R.drawable.calendar_week);
		setScaleType(ScaleType.FIT_XY);
		setImageResource(R.drawable.calendar_bg);
		
		// The displayed month starts at the selected date's month, today when nothing is selected
		// yet; the same calendar seeds DailyContentList.
		final Calendar cal = getSelectDate();
		mMonthlyDisplayHelper = new MonthDisplayHelper(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),Calendar.SUNDAY);
		dailyContentList = new DailyContentList(this.getContext(), cal);
	}

	/**
	 * Rebuilds mCells for the helper's current month in two passes: first collect each slot's
	 * date, month offset and content flag, then turn them into typed cells with screen bounds.
	 * Needs mMonthlyDisplayHelper and dailyContentList, both set in the constructor.
	 */
	private void initCells() {
		final Calendar tCalendar = Calendar.getInstance();
		class DayInfo {
			public Calendar date;
			public int whichMonth; // -1: previous month, 0: this month, 1: next month
			public boolean hasFlag = false;

			public DayInfo(Calendar date, int month, boolean hasFlag) {
				this.date = Calendar.getInstance();
				// Copies the time because tCalendar is reused for every slot; keeping the
				// reference would make all days share the last date set.
				this.date.setTimeInMillis(date.getTimeInMillis());
				this.whichMonth = month;
				this.hasFlag = hasFlag;
			}
		}
		final DayInfo[][] tmp = new DayInfo[6][7];
		for (int i = 0; i < tmp.length; i ++) {
			int[] tDigitsForRow = mMonthlyDisplayHelper.getDigitsForRow(i);
			for (int j = 0; j < tDigitsForRow.length; j++) {
				// Row digits outside the current month are days of the adjacent months, such as
				// 29, 30, 31 at the start of row 0.
				if (mMonthlyDisplayHelper.isWithinCurrentMonth(i, j)) {
					tCalendar.set(mMonthlyDisplayHelper.getYear(), mMonthlyDisplayHelper.getMonth(), tDigitsForRow[j]);

					boolean hasFlag = this.hasContents(tCalendar);
					tmp[i][j] = new DayInfo(tCalendar, CURRENT_MONTH, hasFlag);
				} else {
					// Only row 0 can hold earlier-month days, so out-of-month digits in later rows
					// belong to the next month.
					if (i == 0) {
						// this is previous month
						mMonthlyDisplayHelper.previousMonth();
						tCalendar.set(mMonthlyDisplayHelper.getYear(), mMonthlyDisplayHelper.getMonth(), tDigitsForRow[j]);
						boolean hasFlag = this.hasContents(tCalendar);
						mMonthlyDisplayHelper.nextMonth();
						tmp[i][j] = new DayInfo(tCalendar, PREVIOUS_MONTH, hasFlag);
					} else {
						// this is next month
						mMonthlyDisplayHelper.nextMonth();
						tCalendar.set(mMonthlyDisplayHelper.getYear(), mMonthlyDisplayHelper.getMonth(), tDigitsForRow[j]);
						boolean hasFlag = this.hasContents(tCalendar);
						mMonthlyDisplayHelper.previousMonth();
						tmp[i][j] = new DayInfo(tCalendar, NEXT_MONTH, hasFlag);
					}
				}
			}
		}

		// Cell (i, j) gets left CELL_MARGIN_LEFT + j * CELL_WIDTH and top CELL_MARGIN_TOP + i *
		// CELL_HEIGH; with 154 px columns, column 3 starts 462 px right of the margin.
		Rect bound = new Rect(CELL_MARGIN_LEFT, CELL_MARGIN_TOP, CELL_MARGIN_LEFT + CELL_WIDTH, CELL_MARGIN_TOP + CELL_HEIGH);
		for (int i = 0; i < mCells.length; i++) {
			for (int j = 0; j < mCells[i].length; j++) {
				if (tmp[i][j].whichMonth == CURRENT_MONTH) {
					// Columns 0 and 6 are Sunday and Saturday because the helper's week starts on
					// Sunday.
					if (j == 0 || j == 6) {
						// red cell
						mCells[i][j] = new RedCell(tmp[i][j].date, new Rect(bound), CELL_TEXT_SIZE, tmp[i][j].hasFlag);
					} else {
						mCells[i][j] = new Cell(tmp[i][j].date, new Rect(bound), CELL_TEXT_SIZE, false, tmp[i][j].hasFlag, CELL_CIRCLE_RADIUS);
					}
				} else if (tmp[i][j].whichMonth == PREVIOUS_MONTH) {
					mCells[i][j] = new GrayCell(tmp[i][j].date, new Rect(bound), CELL_TEXT_SIZE, tmp[i][j].hasFlag);
				} else {
					mCells[i][j] = new LTGrayCell(tmp[i][j].date, new Rect(bound), CELL_TEXT_SIZE, tmp[i][j].hasFlag);
				}
				// Each cell received its own copy of bound, so moving it here leaves earlier cells
				// in place.
				bound.offset(CELL_WIDTH, 0);
			}
			bound.offset(0, CELL_HEIGH);
			// Return to the first column for the next row.
			bound.left = CELL_MARGIN_LEFT;
			bound.right = CELL_MARGIN_LEFT + CELL_WIDTH;
		}
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Only size or position changes rebuild cells, so the grid depends on a first layout
		// having run.
		if (changed) {
			Rect tBound = getDrawable().getBounds();
			// Centres the background image horizontally: a 1080 px wide view with a 1000 px wide
			// image bound gives a 40 px margin, used for both cells and week title.
			int tMargin = (right - left -tBound.width())/2;
			CELL_MARGIN_LEFT = tMargin;
			WEEK_LEFT_MARGIN = CELL_MARGIN_LEFT;
			// The title spans from the margin to the same distance from the screen's right edge
			// and is as tall as the drawable's minimum height.
			mWeekTitle.setBounds(WEEK_LEFT_MARGIN, WEEK_TOP_MARGIN, metrics.widthPixels - WEEK_LEFT_MARGIN, WEEK_TOP_MARGIN + mWeekTitle.getMinimumHeight());
			initCells();
		}
		super.onLayout(changed, left, top, right, bottom);
	}

	public int getYear() {
		return mMonthlyDisplayHelper.getYear();
	}

	public int getMonth() {
		return mMonthlyDisplayHelper.getMonth();
	}

	/**
	 * Moves the helper one month, across year ends as MonthDisplayHelper handles them, then
	 * rebuilds cells and redraws; the selected date is left unchanged.
	 */
	public void nextMonth() {
		mMonthlyDisplayHelper.nextMonth();
		refresh();
	}

	public void previousMonth() {
		mMonthlyDisplayHelper.previousMonth();
		refresh();
	}

	public void refresh() {
		initCells();
		invalidate();
	}

	/**
	 * set current month
	 * @param date
	 */
	public void setDate(final Date date) {
		// A null date is ignored. Otherwise the date is written into the selection object itself,
		// so it both selects that date and shows its month.
		if (date != null) {
			final Calendar cal = getSelectDate();
			cal.setTime(date);
			mMonthlyDisplayHelper = new MonthDisplayHelper(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), Calendar.SUNDAY);
			initCells();
			invalidate();
		}
	}

	/**
	 * whether this day is the first day in the month
	 */
	public boolean firstDay(int day) {
		return day == 1;
	}

	/**
	 * whether this day is the last day in the month
	 */
	public boolean lastDay(int day) {
		// Compares with the length of the displayed month, such as 30 for a 30-day month, not of
		// the month the day came from.
		return mMonthlyDisplayHelper.getNumberOfDaysInMonth() == day;
	}

	/**
	 * switch to current month, such as: June 2011
	 */
	public void goToCurrentMonth() {
		// Shows the month of the current time but leaves the selected date as it was.
		final Calendar cal = Calendar.getInstance();
		mMonthlyDisplayHelper = new MonthDisplayHelper(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), Calendar.SUNDAY);
		initCells();
		invalidate();
	}

	/**
	 * select today
	 */
	public void goToday() {
		mSelectedCalendar = Calendar.getInstance();
		goToCurrentMonth();
	}

	/**
	 * get current month as a Calendar
	 * @return Calendar(YYYY/MM/1)
	 */
	public Calendar getCurrentMonth() {
		// Starts from now, so hour and minute come from the current time; only year, month and day
		// are replaced, giving day 1 of the displayed month.
		final Calendar currentMonth = Calendar.getInstance();
		currentMonth.set(Calendar.YEAR, mMonthlyDisplayHelper.getYear());
		currentMonth.set(Calendar.MONTH, mMonthlyDisplayHelper.getMonth());
		currentMonth.set(Calendar.DAY_OF_MONTH, 1);
		return currentMonth;
	}

	/**
	 * get selected date
	 * @return a Calendar object
	 */
	public Calendar getSelectDate() {
		if (mSelectedCalendar == null) {
			mSelectedCalendar = Calendar.getInstance();
		}
		return mSelectedCalendar;
	}

	/**
	 * True when DailyContentList, filtered to this date, returns a non-null, non-empty list.
	 * Resets the list's filter on every call, once per grid slot during initCells.
	 */
	boolean hasContents(Calendar cal) {
		dailyContentList.setFilters(cal);
		List<ContentWithMediaList> tData = dailyContentList.getData();
		return tData != null && tData.size() != 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch goes to the gesture detector; GestureListener.onDown returning true makes it
		// accept the rest of each gesture.
		return mGesture.onTouchEvent(event);
	}

	/**
	 * set listener when touch on cell
	 * @param listener
	 */
	public void setOnCellTouchListener(OnCellTouchListener listener) {
		mOnCellTouchListener = listener;
	}

	/**
	 * set fling listener
	 * @param listener
	 */
	public void setOnFlingListener(OnFlingListener listener) {
		mOnFlingListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
	    super.onDraw(canvas);

	    drawWeekTitle(canvas);

	    // With no selection yet, the today calendar from Util is used and kept.
	    if (mSelectedCalendar == null) {
	    	mSelectedCalendar = Util.getTodayCalendar();
	    }

	    for (Cell[] i : mCells) {
	    	for (Cell j : i) {
	    		final Calendar date = j.getCalendar();
	    		// The cell is drawn before the decoration so the decoration lands on top of the
	    		// text. Matching is by year, month and day only, so a selected date shown in a
	    		// grey adjacent-month cell is decorated there too.
	    		j.draw(canvas);
	    		// draw selected circle
		    	if (mSelectedCalendar.get(Calendar.YEAR) == date.get(Calendar.YEAR) &&
		    			mSelectedCalendar.get(Calendar.MONTH) == date.get(Calendar.MONTH) &&
		    			mSelectedCalendar.get(Calendar.DAY_OF_MONTH) == date.get(Calendar.DAY_OF_MONTH)) {
		    		// The decoration is stretched to the cell's bound.
		    		mSelectedDecoration.setBounds(j.getBound());
		    		mSelectedDecoration.draw(canvas);
		    	}
		    }
	    }
	}

	private void drawWeekTitle(Canvas canvas) {
		Rect tBound = mWeekTitle.getBounds();

		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		// Titles use 60 percent of the day-number text size: a 40 px cell text gives 24 px titles.
		paint.setTextSize(CELL_TEXT_SIZE * 0.6f);
		paint.setColor(Color.GRAY);
		String[] tTitle = {"\u661f\u671f\u65e5", "\u661f\u671f\u4e00", "\u661f\u671f\u4e8c", "\u661f\u671f\u4e09", "\u661f\u671f\u56db", "\u661f\u671f\u4e94", "\u661f\u671f\u516d"};
		for (int i = 0; i < 7; i++) {
			float dx = paint.measureText(tTitle[i]) / 2;
			// Half the text height; adding it to the bound's vertical centre as the baseline
			// roughly centres each title vertically.
			float dy = (-paint.ascent() + paint.descent()) / 2;
			// Centres each title in its seventh of the bounds; with a 1050 px width, column 0 is
			// centred 75 px right of the bounds' left edge.
			canvas.drawText(tTitle[i], tBound.left + (i + 0.5f) * tBound.width() / 7 - dx,
					tBound.top + tBound.height() / 2f + dy, paint);
		}
	}

	/**
	 * Days before the displayed month. Its grey colour also makes Cell.draw paint the content dot
	 * in the text colour.
	 */
	private static class GrayCell extends Cell {
		public GrayCell(Calendar date, Rect rect, float textSize, boolean hasFlag) {
			super(date, rect, textSize, false, hasFlag, CELL_CIRCLE_RADIUS);
			mPaint.setColor(Color.GRAY);
		}
	}

	/**
	 * Days after the displayed month, in light grey, which Cell.draw also treats as using the text
	 * colour for the dot.
	 */
	private static class LTGrayCell extends Cell {
		public LTGrayCell(Calendar date, Rect rect, float textSize, boolean hasFlag) {
			super(date, rect, textSize, false, hasFlag, CELL_CIRCLE_RADIUS);
			mPaint.setColor(Color.LTGRAY);
		}
	}

	/**
	 * Weekend days of the displayed month in partly transparent red; since that is not grey, the
	 * content dot uses Cell's fixed dot colour.
	 */
	private static class RedCell extends Cell {
		public RedCell(Calendar date, Rect rect, float textSize, boolean hasFlag) {
			super(date, rect, textSize, false, hasFlag, CELL_CIRCLE_RADIUS);
			mPaint.setColor(0xDDDD0000);
		}
	}

	class GestureListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return super.onDoubleTap(e);
		}

		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true claims the gesture; otherwise the detector would not go on to report
			// taps, flings or long presses.
			return true;
		}

		@Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2,
	                float velocityX, float velocityY) {
	        // A fling needs more than 100 px of travel and more than 200 px/s on that axis, and
	        // horizontal tests are checked first. Dragging from x 500 to 350 at 800 px/s moves 150
	        // px left and shows the next month.
	        if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 200) {
	        	nextMonth();
	        	if (mOnFlingListener != null) {
	        		mOnFlingListener.flingLeft();
	        	}
	        } else if (e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 200) {
	        	previousMonth();
	        	if (mOnFlingListener != null) {
	        		mOnFlingListener.flingRight();
	        	}
	        } else if (e2.getY() - e1.getY() > 100 && Math.abs(velocityY) > 200) {
	        	previousMonth();
	        	if (mOnFlingListener != null) {
	        		mOnFlingListener.flingDown();
	        	}
	        } else if (e1.getY() - e2.getY() > 100 && Math.abs(velocityY) > 200) {
	        	nextMonth();
	        	if (mOnFlingListener != null) {
	        		mOnFlingListener.flingUp();
	        	}
	        }
	        // Returns false even when the month changed.
	        return false;
	    }

		@Override
		public void onLongPress(MotionEvent e) {
			// Cell bounds tile without overlap, since Rect.contains excludes the right and bottom
			// edges, so at most one cell matches, though the loop keeps running after it. The
			// selection is set before the listener runs so the listener can read it through
			// getSelectDate.
			if (mOnCellTouchListener != null) {
				for (Cell[] i : mCells) {
					for (Cell j : i) {
						if (j.hitTest((int) e.getX(), (int) e.getY())) {
							final Calendar cal = getSelectDate();
							cal.setTimeInMillis(j.getCalendar().getTimeInMillis());
							mOnCellTouchListener.onTouch(j, "long");
						}
					}
				}
			}
			super.onLongPress(e);
		}

		@Override
	    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
	                float distanceY){
	        return super.onScroll(e1, e2, distanceX, distanceY);
	    }

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if (mOnCellTouchListener != null) {
				for (Cell[] i : mCells) {
					for (Cell j : i) {
						if (j.hitTest((int) e.getX(), (int) e.getY())) {
							final Calendar cal = getSelectDate();
							cal.setTimeInMillis(j.getCalendar().getTimeInMillis());
							mOnCellTouchListener.onTouch(j, "single");
							// Consumes the tap once a cell matches; taps outside all cells fall
							// through to the default handling.
							return true;
						}
					}
				}
			}
			return super.onSingleTapUp(e);
		}
	}
}
