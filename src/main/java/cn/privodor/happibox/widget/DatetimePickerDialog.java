/*
 * Dialog for picking a date and, unless the all-day box is ticked, a time of day, with every edit
 * written into a single Calendar. The three-argument constructor keeps the caller's Calendar
 * (today when null) as mDateTime and modifies that same object. The pickers and the checkbox write
 * into it directly, and OK passes it to the listener after Util.setToWholeDayDate or
 * Util.setToNotWholeDayDate. While editing, all-day dates are held at 00:00:01 and timed ones with
 * second 0, and the views exist only once onCreate has run init.
 */
package cn.privodor.happibox.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import cn.privodor.happibox.common.Util;
import cn.brivotor.recollection.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DatetimePickerDialog extends Dialog {

    private String rString(int id, Object ... params) {
        return Util.getLocaleString(mContext, id, params);
    }

    Calendar mDateTime;
    boolean mIsOneDay;
    DatePicker mDatePicker;
    TimePicker mTimePicker;
    CheckBox cOneDay;

    Button bClose;
    Button bOK;
    Context mContext;

    TextView tWeekName;
    
    OnDateTimeChangedListener mOnDateTimeChangedListener;

    public DatetimePickerDialog(Context context, int theme,
            Calendar initDateTime) {
        super(context, theme);
        mContext = context;
        mDateTime = initDateTime;
        if (mDateTime == null) {
            mDateTime = Util.getTodayCalendar();
        }
        // Milliseconds are cleared here; seconds are set later in init according to the all-day
        // state.
        mDateTime.set(Calendar.MILLISECOND, 0);

        // The starting all-day state comes from the incoming time and decides both the checkbox
        // and whether the time picker is hidden.
        mIsOneDay = Util.isAllDay(mDateTime);
    }

    public DatetimePickerDialog(Context context) {
        super(context);
    }

    public void setOnDateTimeChangedListener(
            OnDateTimeChangedListener onDateTimeChangedListener) {
        mOnDateTimeChangedListener = onDateTimeChangedListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.date_time_dialog);
        init();
    }

    private void updateWeekName() {
        // 显示星期几
        final SimpleDateFormat df = new SimpleDateFormat("E", Locale.getDefault());
        final String title = df.format(mDateTime.getTime());
        tWeekName.setText(title);
    }

    private void init() {
        setTitle(rString(R.string.please_set_date_and_time));
        setCanceledOnTouchOutside(true);

        mDatePicker = (DatePicker) findViewById(R.id.create_date_picker);
        mTimePicker = (TimePicker) findViewById(R.id.create_time_picker);
        cOneDay = (CheckBox) findViewById(R.id.one_day_checkbox);
        bClose = (Button) findViewById(R.id.close_button);
        bOK = (Button) findViewById(R.id.ok_button);
        tWeekName = (TextView) findViewById(R.id.weekname);
        
        updateWeekName();

        // Calendar and DatePicker both count months from 0, so the month passes through unchanged
        // in both directions.
        mDatePicker.init(mDateTime.get(Calendar.YEAR), mDateTime.get(Calendar.MONTH),
                mDateTime.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker view, int year, int month, int day) {
                        mDateTime.set(Calendar.YEAR, year);
                        mDateTime.set(Calendar.MONTH, month);
                        mDateTime.set(Calendar.DAY_OF_MONTH, day);
                        updateWeekName();
                    }
                });

        mTimePicker.setIs24HourView(true);
        mTimePicker.setCurrentHour(mDateTime.get(Calendar.HOUR_OF_DAY));
        mTimePicker.setCurrentMinute(mDateTime.get(Calendar.MINUTE));
        mTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener(){
            @Override
            public void onTimeChanged(TimePicker view,
                    int hourOfDay, int minute) {
                mDateTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                mDateTime.set(Calendar.MINUTE, minute);
            }
        });

        // Applying the starting state also sets seconds: an all-day date becomes 00:00:01, while a
        // timed one keeps its hour and minute with second 0.
        cOneDay.setChecked(mIsOneDay);
        if (mIsOneDay) {
            mTimePicker.setVisibility(View.GONE);
            mDateTime.set(Calendar.HOUR_OF_DAY, 0);
            mDateTime.set(Calendar.MINUTE, 0);
            mDateTime.set(Calendar.SECOND, 1);
        } else {
            mDateTime.set(Calendar.SECOND, 0);
        }

        cOneDay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                if (isChecked) {
                    mTimePicker.setVisibility(View.GONE);
                    mIsOneDay = true;
                    mDateTime.set(Calendar.HOUR_OF_DAY, 0);
                    mDateTime.set(Calendar.MINUTE, 0);
                    mDateTime.set(Calendar.SECOND, 1);
                } else {
                    // Unticking all-day resets the picker and mDateTime to 12:00; the picker fires
                    // no onTimeChanged when it already shows 12:00.
                    mTimePicker.setCurrentHour(12);
                    mTimePicker.setCurrentMinute(0);
                    mDateTime.set(Calendar.HOUR_OF_DAY, 12);
                    mDateTime.set(Calendar.MINUTE, 0);
                    mTimePicker.setVisibility(View.VISIBLE);
                    mIsOneDay = false;
                    mDateTime.set(Calendar.SECOND, 0);
                }
            }
        });

        // Closing reports nothing to the listener, though edits already made by the pickers remain
        // in mDateTime, which is the caller's Calendar when one was given.
        bClose.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        bOK.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Without a listener, OK does nothing and the dialog stays open; with one, the
                // Calendar is adjusted through Util for the all-day state, handed on, and the
                // dialog closed.
                if (mOnDateTimeChangedListener != null) {
                    if (mIsOneDay) {
                        Util.setToWholeDayDate(mDateTime);
                    } else {
                        Util.setToNotWholeDayDate(mDateTime);
                    }
                    mOnDateTimeChangedListener.onDateTimeChanged(mDateTime);
                    dismiss();
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Receives the edited Calendar, which is the same instance given to the constructor when one
     * was given.
     */
    public interface OnDateTimeChangedListener {
        void onDateTimeChanged(Calendar dateTime);
    }
}
