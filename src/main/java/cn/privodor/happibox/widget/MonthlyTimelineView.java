package cn.privodor.happibox.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import cn.brivotor.recollection.R;

import java.util.Calendar;
import java.util.Date;

/**
 * A horizontal ruler of days, centred on the current date, with a marker in the middle. Dragging
 * or flinging the strip reports the date under the marker through the update listener; when the
 * strip stops, the date under the marker is reported once through the selection listener.
 * setDate moves the strip from code and reports nothing.
 */
public class MonthlyTimelineView extends View {

	public static interface OnDateUpdateListener {
		public void updateDate(Date date);
	}


	private OnDateUpdateListener mOnDateSelectionListener;
	private OnDateUpdateListener mOnDateUpdateListener;

	/** The date under the marker when the strip is at rest. */
	private Calendar mDate = Calendar.getInstance();
	/** How far the strip is dragged from mDate, in pixels; positive moves to later days. */
	private float mOffset = 0;
	/** The last whole-day offset reported to the update listener while moving. */
	private int mLastReportedDays = 0;
	private boolean mMoving = false;

	/**
	 * Each day is 10 dp wide, so at density 2 a day is 20 px.
	 */
	private final float mDayWidth;
	private final Paint mTickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mMarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private GestureDetector mGesture;
	private Scroller mScroller;
	private int mLastScrollX;

	public MonthlyTimelineView(Context context) {
		this(context, null);
	}

	public MonthlyTimelineView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MonthlyTimelineView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		float density = context.getResources().getDisplayMetrics().density;
		mDayWidth = 10 * density;

		int textColor = Color.DKGRAY;
		float textSize = context.getResources().getDimension(R.dimen.timeline_text_size);
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TinyTimelineViewHorizontal);
			textColor = a.getColor(R.styleable.TinyTimelineViewHorizontal_textColor, textColor);
			textSize = a.getDimension(R.styleable.TinyTimelineViewHorizontal_textSize, textSize);
			a.recycle();
		}
		mTextPaint.setColor(textColor);
		mTextPaint.setTextSize(textSize);
		mTickPaint.setColor(textColor);
		mTickPaint.setStrokeWidth(density);
		mMarkPaint.setColor(0xDDDD0000);
		mMarkPaint.setStrokeWidth(2 * density);

		mScroller = new Scroller(context);
		mGesture = new GestureDetector(context, new GestureListener());
	}

	public void setOnDateSelectionListener(OnDateUpdateListener l) {
		mOnDateSelectionListener = l;
	}

	public void setOnDateUpdateListener(OnDateUpdateListener l) {
		mOnDateUpdateListener = l;
	}

	/**
	 * Places the strip on this date. No listener is called, so owners can call it from their own
	 * selection handling without a loop.
	 */
	public void setDate(Date d) {
		if (d == null) {
			return;
		}
		if (!mScroller.isFinished()) {
			// A running fling would otherwise keep moving the strip away from the date set here.
			mScroller.forceFinished(true);
		}
		mMoving = false;
		mDate.setTime(d);
		mOffset = 0;
		mLastReportedDays = 0;
		invalidate();
	}

	public Date getDate() {
		return mDate.getTime();
	}

	private int offsetDays() {
		// Math.round rounds half up: with 20 px days, 30 px gives 2 days, -30 px gives -1, and 25
		// px gives 1.
		return Math.round(mOffset / mDayWidth);
	}

	private Date dateAtMarker() {
		Calendar c = (Calendar) mDate.clone();
		c.add(Calendar.DAY_OF_MONTH, offsetDays());
		return c.getTime();
	}

	private void moveBy(float dx) {
		mMoving = true;
		mOffset += dx;
		int days = offsetDays();
		// The listener fires only when the whole-day offset changes, not on every pixel of a drag.
		if (days != mLastReportedDays) {
			mLastReportedDays = days;
			if (mOnDateUpdateListener != null) {
				mOnDateUpdateListener.updateDate(dateAtMarker());
			}
		}
		invalidate();
	}

	/**
	 * Ends a drag or fling: the strip rests on the day under the marker, which is reported as the
	 * selection.
	 */
	private void commit() {
		// A tap with no drag or fling reports no selection.
		if (!mMoving) {
			return;
		}
		mMoving = false;
		// Whole days go into mDate and the rest of the offset is dropped, so the strip snaps to
		// the day under the marker.
		mDate.add(Calendar.DAY_OF_MONTH, offsetDays());
		mOffset = 0;
		mLastReportedDays = 0;
		invalidate();
		if (mOnDateSelectionListener != null) {
			mOnDateSelectionListener.updateDate(mDate.getTime());
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = mGesture.onTouchEvent(event);
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		// The detector runs first, so a fling on this ACTION_UP has already started the scroller,
		// and commit waits for computeScroll to finish it.
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
				&& mScroller.isFinished()) {
			commit();
		}
		// Returning true on ACTION_DOWN keeps the rest of the gesture coming to this view.
		return handled || action == MotionEvent.ACTION_DOWN;
	}

	@Override
	public void computeScroll() {
		if (mScroller.isFinished()) {
			return;
		}
		if (mScroller.computeScrollOffset()) {
			int x = mScroller.getCurrX();
			// mLastScrollX - x makes a fling move the same way as a drag: a leftward fling has
			// negative velocity, which adds to mOffset and brings later days.
			moveBy(mLastScrollX - x);
			mLastScrollX = x;
			if (mScroller.isFinished()) {
				commit();
			} else {
				postInvalidate();
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		float center = width / 2f;

		// The day under the marker sits at center - (mOffset mod dayWidth).
		int baseDays = offsetDays();
		// For example, with 20 px days and mOffset 50, baseDays is 3 and that day is drawn at
		// center + 10.
		float baseX = center - (mOffset - baseDays * mDayWidth);
		// The two extra days cover the partly visible ticks at both edges.
		int half = (int) (center / mDayWidth) + 2;

		Calendar day = (Calendar) mDate.clone();
		day.add(Calendar.DAY_OF_MONTH, baseDays - half);
		for (int i = -half; i <= half; i++) {
			float x = baseX + i * mDayWidth;
			int dom = day.get(Calendar.DAY_OF_MONTH);
			float tick;
			if (dom == 1) {
				tick = height * 0.6f;
				// Calendar.MONTH starts at 0, so 1 is added to label the month.
				String label = String.valueOf(day.get(Calendar.MONTH) + 1);
				canvas.drawText(label, x + 2, height * 0.4f, mTextPaint);
			} else if (day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
				tick = height * 0.35f;
			} else {
				tick = height * 0.2f;
			}
			canvas.drawLine(x, height - tick, x, height, mTickPaint);
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		canvas.drawLine(center, 0, center, height, mMarkPaint);
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			if (!mScroller.isFinished()) {
				mScroller.forceFinished(true);
			}
			// This keeps a scrolling parent from taking over the horizontal drag.
			getParent().requestDisallowInterceptTouchEvent(true);
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Dragging to the left brings later days under the marker.
			moveBy(distanceX);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// mMoving is set here so commit reports a selection when the fling ends, even if it
			// moved less than a day.
			mMoving = true;
			mLastScrollX = 0;
			// The scroller starts at 0 with unbounded x, so computeScroll uses only the change
			// from mLastScrollX.
			mScroller.fling(0, 0, (int) velocityX, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
			invalidate();
			return true;
		}
	}
}
