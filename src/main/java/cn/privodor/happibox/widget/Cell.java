/*
 * Draws one day of the calendar grid: the day number centred in its bound, underlined when the
 * date is today, and a small dot below it when the day has content. The paint's colour picks the
 * dot colour: grey and light grey keep the text colour, while any other colour uses a fixed dot
 * colour and then restores the text colour. hitTest and getBound let the calendar map touches and
 * the selection decoration to this cell.
 */
package cn.privodor.happibox.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import cn.privodor.happibox.common.Util;

import java.util.Calendar;

/**
 * An area at the {@link CalendarView}, it knows how to draw itself. in addition, it can tell whether a point
 * is in this Cell.
 */
public class Cell {
	/**
	 * Public, and subclasses recolour it after this constructor; draw reads the colour to pick the
	 * dot colour.
	 */
	public Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
	protected int dx;
	protected int dy;
	protected boolean mHasFlag = false;
	protected Calendar mDate;
	protected Rect mBound = null;
	protected int mCircleRadius = 4;

	/**
	 * Keeps date and bound by reference. dx and dy are measured once here from the text size and
	 * day number, so a later text size change would not update them.
	 */
	public Cell(Calendar date, Rect bound, float textSize, boolean isBold, boolean hasFlag, int circleRadius) {
		mDate = date;
		mBound = bound;
		mHasFlag = hasFlag;
		mCircleRadius = circleRadius;
		mPaint.setTextSize(textSize);
		mPaint.setColor(Color.BLACK);
		mPaint.setFakeBoldText(isBold);
		dx = (int) mPaint.measureText(String.valueOf(getDayOfMonth())) / 2;
		// Half of the text height from ascent to descent; draw uses half of this again, putting
		// the baseline a quarter text height below the bound's centre.
		dy = (int) (-mPaint.ascent() + mPaint.descent()) / 2;
	}

	public void setColor(int color) {
		mPaint.setColor(color);
	}

	protected void draw(Canvas canvas) {
		mPaint.setUnderlineText(isToday());
		canvas.drawText(String.valueOf(getDayOfMonth()), mBound.centerX() - dx, mBound.centerY() + dy * 0.5f, mPaint);
		if (mHasFlag) {
			if (mPaint.getColor() == Color.GRAY || mPaint.getColor() == Color.LTGRAY) {
				// The dot sits two radii below the text baseline: radius 4 puts its centre 8 px
				// lower.
				canvas.drawCircle(mBound.centerX(), mBound.centerY() + dy * 0.5f + mCircleRadius * 2, mCircleRadius, mPaint);
			} else {
				int oldColor = mPaint.getColor();
				// The old colour is restored so the next draw still sees the cell's own colour.
				mPaint.setColor(Color.parseColor("#667e9e"));
				canvas.drawCircle(mBound.centerX(), mBound.centerY() + dy * 0.5f + mCircleRadius * 2, mCircleRadius, mPaint);
				mPaint.setColor(oldColor);
			}
		}
	}

	public int getDayOfMonth() {
		// Called for its side effect of creating a calendar when mDate is null.
		getCalendar();
		return mDate.get(Calendar.DAY_OF_MONTH);
	}

	public Calendar getCalendar() {
		if (mDate == null) {
			mDate = Calendar.getInstance();
		}
		return mDate;
	}

	public boolean isToday() {
		Calendar date = getCalendar();
		Calendar today = Util.getTodayCalendar();
		// Compares year, month and day only, so the time of day is ignored.
		return (date.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH) &&
        		date.get(Calendar.MONTH) == today.get(Calendar.MONTH) &&
        		date.get(Calendar.YEAR) == today.get(Calendar.YEAR));
	}

	public boolean hitTest(int x, int y) {
		// Rect.contains includes the left and top edges and excludes the right and bottom ones.
		return mBound.contains(x, y);
	}

	public Rect getBound() {
		return mBound;
	}

	@Override
	public String toString() {
		return String.valueOf(getDayOfMonth()) + "(" + mBound.toString() + ")";
	}
}
