/*
 * Three-row date picker for year, month and day, each listed in descending order. The constructor
 * reads optional minYear, maxYear and manualInit XML attributes and runs init unless manualInit is
 * true. A caller that sets the year range in code must therefore use manualInit and call init
 * afterwards. init builds the year row, moves every row to today, hides day entries past the
 * month's end, and installs a callback that keeps mYear, mMonth and mDay in sync and reports them.
 * monthDays drives both the hiding and the day lookup.
 */
package com.quanovo.libv2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

import com.quanovo.libv2.util.Log;
import com.quanovo.libv2.view.drampicker.DrumPicker;

import java.util.Calendar;
import java.util.Date;

public class DateDrumPicker extends DrumPicker {
    private final static String TAG = DateDrumPicker.class.getSimpleName();


    DatePicker.OnDateChangedListener mListener = null;

    private static final String[] MONTH = { "12", "11", "10", "09", "08", "07", "06", "05", "04",
            "03", "02", "01" };
    private static final String[] DAYS = { "31", "30", "29", "28", "27", "26", "25", "24", "23",
            "22", "21", "20", "19", "18", "17", "16", "15", "14", "13", "12", "11", "10", "09",
            "08", "07", "06", "05", "04", "03", "02", "01" };

    /**
     * Built by init from mMaxYear down to mMinYear, e.g. 2030 to 1970 gives 61 entries with 2030
     * at index 0.
     */
    private String[] YEAR;

    private int mHeight;
    private int mYear = 0;
    private int mMonth = 0;
    private int mDay = 0;
    private Calendar mCalendar = null;
    private int mMaxYear = 2030;
    private int mMinYear = 1970;

    public DateDrumPicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        String minYear = attrs != null ? attrs.getAttributeValue(null, "minYear") : null;
        setMinYear(minYear);
        String maxYear = attrs != null ? attrs.getAttributeValue(null, "maxYear") : null;
        setMaxYear(maxYear);

        String init = attrs != null ? attrs.getAttributeValue(null,"manualInit") : null;
        if (init == null || !"true".equals(init.toLowerCase())){
            init();
        }
    }

    public DateDrumPicker(Context context) {
        this(context, null);
    }

    public void init() {
        YEAR = new String[mMaxYear - mMinYear + 1];
        int index = 0;
        for (int y = mMaxYear; y >= mMinYear; y--) {
            YEAR[index++] = String.valueOf(y);
        }

        mCalendar = Calendar.getInstance();

        mHeight = addRow(YEAR, 120);
        addRow(MONTH, 70);
        addRow(DAYS, 70);

        final String year = Integer.toString(mCalendar.get(Calendar.YEAR));
        for (int i = 0; i< YEAR.length; i++){
            String y = YEAR[i];
            if (year.equals(y)){
                setPosition(0, i);
                break;
            }
        }

        // Calendar.MONTH is zero-based and MONTH is descending, so March (2) maps to index 9,
        // which holds 03.
        setPosition(1, 11 - mCalendar.get(Calendar.MONTH));
        setPosition(2, 30);

        int oldy = mCalendar.get(Calendar.YEAR);
        int oldm = mCalendar.get(Calendar.MONTH);
        int oldd = mCalendar.get(Calendar.DAY_OF_MONTH);
        resizeDay(oldy, oldm + 1);

        // last day of the current month
        mCalendar.add(Calendar.MONTH, 1);
        // Adding a month first lets day 1 minus one day land on the last day; from January 31 the
        // add gives the end of February, then February 1, then January 31.
        mCalendar.set(Calendar.DAY_OF_MONTH, 1);
        mCalendar.add(Calendar.DAY_OF_MONTH, -1);
        int day = mCalendar.get(Calendar.DAY_OF_MONTH);

        // The callback treats positions as counting only visible days, so the position is last day
        // minus today; for the 10th of a 30-day month that is 20, read back as DAYS[1 + 20], which
        // is 10.
        setPosition(2, day - oldd);

        // Puts back today's date, which the last-day calculation moved.
        mCalendar.set(Calendar.YEAR, oldy);
        mCalendar.set(Calendar.MONTH, oldm);
        mCalendar.set(Calendar.DAY_OF_MONTH, oldd);

        mYear = oldy;
        mMonth = oldm + 1;
        mDay = oldd;

        setOnPostionChangedListener(new OnPositionChangedListener() {
            @Override
            public void onPositionChanged(int itemPos, int pos) {
                if (pos >= 0) {
                    Log.d("test", "itemPos:" + itemPos + "pos:" + pos);
                    int adjust;
                    switch (itemPos) {
                        case 0:
                            mYear = Integer.parseInt(YEAR[pos]);
                            resizeDay(mYear, mMonth);
                            keepDay();

                            break;
                        case 1:
                            mMonth = Integer.parseInt(MONTH[pos]);
                            resizeDay(mYear, mMonth);
                            keepDay();
                            break;
                        case 2:
                            // skip the hidden days beyond the end of the month
                            adjust = monthDays(mYear, mMonth);
                            // For February 2023 (28 days) the offset is 3, so position 0 reads
                            // DAYS[3], which is 28; monthDays gives -1 only for a month outside 1
                            // to 12, and then no offset is used.
                            mDay = Integer.parseInt(DAYS[ ( adjust > -1 ? 31 - adjust : 0) + pos]);
                            break;
                    }

                    if (mListener != null) {
                        // Reuses DatePicker's listener type with a null view and a one-based
                        // month.
                        mListener.onDateChanged(null, mYear, mMonth, mDay);
                    }
                }
            }
        });
    }

    private void keepDay() {
        // keep the day row on mDay, or on the last day when the month is shorter
        int days = monthDays(mYear, mMonth);
        // Clamping keeps the day valid after moving to a shorter month, e.g. 31 becomes 30 in
        // April, and the row follows mDay.
        if (mDay > days) {
            mDay = days;
        }
        setPosition(2, days - mDay);
    }

    private void resizeDay(int year, int month){
        final int day = monthDays(year, month);
        Log.d(TAG, "day=" + day + "::" + month);
        // hide the days the month does not have
        resize(2, new IsGoneListener() {
            @Override
            public boolean isGone(View item, int row) {
                // DAYS[row] is 31 - row, so this hides the days above the month length; for 28
                // days rows 0 to 2 (31, 30, 29) are hidden.
                return (30 - row) >= day;
            }
        });
    }

    public void setOnDateChangedListener(DatePicker.OnDateChangedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int h = View.MeasureSpec.makeMeasureSpec(mHeight, View.MeasureSpec.getMode(heightMeasureSpec));
        super.onMeasure(widthMeasureSpec, h);
    }

    boolean isGone(View item) {
        return false;
    }

    public void setYear(int year) {
        if (year >= mMinYear && year <= mMaxYear){
            // YEAR is descending, so 2020 in a 1970 to 2030 range goes to index 60 - 50 = 10.
            setPosition(0, YEAR.length - 1 - (year - mMinYear));
            mYear = year;
        }
    }

    public void setMonth(int month) {
        if (month >= 1 && month <= 12) {
            // MONTH is descending, so month 3 goes to index 9.
            setPosition(1, MONTH.length - month);
            mMonth = month;
        }
    }

    public void setDay(int day) {
        if (day >= 1 && day <= 31) {
            resizeDay(mYear, mMonth);

            int days = monthDays(mYear, mMonth);
            setPosition(2, days - day);
            mDay = day > days ? days : day;
        }
    }

    /**
     * Returns the month's length for a one-based month, with February taken from isLeapYear, and
     * -1 for any other value.
     */
    static int monthDays(int year, int month) {
        switch (month) {
        case 1:
        case 3:
        case 5:
        case 7:
        case 8:
        case 10:
        case 12:
            return 31;

        case 4:
        case 6:
        case 9:
        case 11:
            return 30;

        case 2:
            return isLeapYear(year) ? 29 : 28;
        default:
            return -1;
        }
    }

    static boolean isLeapYear(int year) {
        // Gregorian rule: 2024 and 2000 are leap years, 1900 is not.
        return (year % 4 == 0 && (year % 100 != 0 || (year % 400 == 0)));
    }

    public void setMinYear(String minYear) {
        try{
            if (minYear != null ) {

                // The value now, in any case, means the current year, since Date.getYear counts
                // from 1900; text that is not a number leaves mMinYear unchanged.
                if ("now".equals(minYear.toLowerCase()) ){
                    Date date = new Date();
                    mMinYear = date.getYear() + 1900;
                }
                else{
                    int iYear = Integer.valueOf(minYear);
                    mMinYear = iYear;

                }
            }
        }
        catch (NumberFormatException ex){

        }



    }

    /**
     * Takes effect only on the next init, since the year row is built there.
     */
    public void setMinYear(int minYear) {
        mMinYear =  minYear;

    }

    public void setMaxYear(String maxYear) {
        try{
            if (maxYear != null ) {

                if ("now".equals(maxYear.toLowerCase()) ){
                    Date date = new Date();
                    mMaxYear = date.getYear() + 1900;
                }
                else{
                    int iYear = Integer.valueOf(maxYear);
                    mMaxYear = iYear;

                }
            }
        }
        catch (NumberFormatException ex){

        }



    }

    public void setMaxYear(int maxYear) {

        mMaxYear =  maxYear;

    }
}
