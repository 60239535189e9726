/*
 * Text view that remembers the last hour and minute passed to setTime and shows them as text
 * formatted by DateUtils.getTime for the view's context.
 */
package com.valtavia.app.aquastar.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatTextView;

import com.valtavia.app.aquastar.utils.DateUtils;

public class TimeTextView extends AppCompatTextView {
    int hour;
    int minute;
    @UiThread
    public TimeTextView(@NonNull Context context) {
        super(context);
    }
    @UiThread
    public TimeTextView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }
    @UiThread
    public TimeTextView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    public void setTime(int hour, int min){
        this.hour = hour;
        this.minute = min;
        setText(DateUtils.getTime(getContext(),hour,min));
    }

    /**
     * Returns the value last passed to setTime, or 0 if setTime was never called; text set
     * directly through setText does not change it.
     */
    public int getHour(){
        return hour;
    }


    public int getMinute(){
        return minute;
    }
}
