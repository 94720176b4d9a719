/*
 * Builds the month header from the monthly_timeline layout and exposes its previous and next
 * buttons, date label and MonthlyTimelineView as public fields, so the owning view attaches every
 * listener itself; addListener adds none.
 */
package cn.privodor.happibox.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.brivotor.recollection.R;

public class MonthlyPageHeader extends FrameLayout
{
	private LayoutInflater mInflater;
	private RelativeLayout myTimeline;
	/**
	 * Set once in init and read directly by MonthlyPage to wire clicks and date updates.
	 */
	public Button preButton;
	public Button nextButton;
	public TextView showDate;
	public MonthlyTimelineView mTimelineViewHorizontal;

	public MonthlyPageHeader(Context context)
	{
		super(context);
		init(context);
		addListener();
	}
	
	public MonthlyPageHeader(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
		addListener();
	}
	
	public MonthlyPageHeader(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
		addListener();
	}
	private void init(Context context)
	{
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated without attaching so its children can be looked up before it is added
		// explicitly.
		myTimeline = (RelativeLayout) mInflater.inflate(R.layout.monthly_timeline, this,false);

		preButton = (Button) myTimeline.findViewById(R.id.pre_button);
		nextButton = (Button) myTimeline.findViewById(R.id.next_button);
		showDate = (TextView) myTimeline.findViewById(R.id.show_date);
		mTimelineViewHorizontal = (MonthlyTimelineView)myTimeline.findViewById(R.id.timelineViewHorizontal);
		addView(myTimeline);

	}
	private void addListener()
	{
	}

}
