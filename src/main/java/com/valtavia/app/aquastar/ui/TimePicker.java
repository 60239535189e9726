/*
 * Platform time picker with an added 12-hour text getter and a one-call setter for the 24-hour
 * hour and the minute.
 */
package com.valtavia.app.aquastar.ui;

import android.content.Context;
import android.util.AttributeSet;

public class TimePicker extends android.widget.TimePicker {
    public TimePicker(Context context) {
        super(context);
    }

    public TimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TimePicker(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Returns 12-hour text from the 0–23 picker hour. For example, 13:05 gives "01:05 PM", noon
     * gives "12:00 PM" and midnight gives "12:00 AM".
     */
    public String getTime() {
        int hour, minute;
        String am_pm;
        hour = getCurrentHour();
        minute = getCurrentMinute();
        if (hour < 12) {
            am_pm = "AM";
        } else {
            hour = hour - 12;
            am_pm = "PM";
        }
        if (hour == 0) hour = 12;
        return pad(hour)
                + ":" + pad(minute) + " " + am_pm;
    }

    /**
     * Zero-pads single-digit values to two characters, so 5 becomes "05" and 12 stays "12".
     */
    private static String pad(int c) {
        if (c >= 10)
            return String.valueOf(c);
        else
            return "0" + String.valueOf(c);
    }

    /**
     * The hour is on the picker's 0–23 scale, so setTime(13, 5) makes getTime return "01:05 PM".
     */
    public void setTime(int hour, int minute) {
        setCurrentHour(hour);
        setCurrentMinute(minute);
    }
}
