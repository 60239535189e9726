/*
 * Shows and edits the settings of the valve in MainActivity.mSelectedValve, reading each value
 * from the SprinklerContent.Sprinkler that SprinklerManager returns for that valve's MAC address
 * and also deriving a status title and line for the valve. Row taps open SettingDialog choices,
 * and check changes go to OnCheckedChanged. Both paths change the cached sprinkler value first and
 * then call MainActivity.write with the matching BLE property. onCreate must set sprinklerManager
 * and onCreateView must bind the views before update or updateSensor run. After onResume, monitor
 * polls every second: updateSwitchBtn mirrors the device's manual state into the Manual row, then
 * updateSensor refreshes signal, battery, humidity and status, handing schedule-based status to
 * frequncy. The sprinkler field, wateringMode, preManualBtnState and btnSubscription are state
 * shared across these paths.
 */
package com.valtavia.app.aquastar;

import android.animation.Animator;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.valtavia.app.aquastar.data.Constants;
import com.valtavia.app.aquastar.data.MyCycle;
import com.valtavia.app.aquastar.data.ReadResult;
import com.valtavia.app.aquastar.data.SprinklerContent;
import com.valtavia.app.aquastar.data.SprinklerManager;
import com.valtavia.app.aquastar.ui.CheckboxLinearLayout;
import com.valtavia.app.aquastar.utils.ByteUtils;
import com.valtavia.app.aquastar.utils.DataUtils;
import com.valtavia.app.aquastar.utils.DateUtils;
import com.valtavia.app.aquastar.view.SettingDialog;
import com.trello.rxlifecycle.android.FragmentEvent;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Each CheckboxLinearLayout row reports taps to OnClick and switch changes to OnCheckedChanged
 * through this fragment, so detaching a row's listener silences both paths for that row.
 */
public class ValveSettingFragment extends MyBaseFragment implements View.OnClickListener,CheckboxLinearLayout.CheckboxLinearLayoutListener {
    private static final String TAG = "ValveSettingFragment";

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;

    /**
     * Assigned in onAttach, which throws unless the host implements the interface, and cleared in
     * onDetach.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Container of the program rows. update shows it only while the stored on/off value is above
     * zero, and OnCheckedChanged fades it in or out.
     */
    View proSection;
    /**
     * Holds 0 for by-frequency and 1 for by-week-day. The device value from getGwOnOff is this
     * plus one while the program is on, and 0 while it is off, so update maps 1 to 0, 2 to 1, and
     * 0 to the default 0.
     */
    private int wateringMode = 0;
    /**
     * The one-second poll started by monitor. OnCheckedChanged unsubscribes it before a manual
     * write so the poll cannot flip the Manual row while the write is pending.
     */
    private Subscription btnSubscription;
    /**
     * Last manual state applied to mManual. updateSwitchBtn touches the checkbox only when the
     * device state differs from this value.
     */
    private boolean preManualBtnState;
    private boolean preRainBtnState;
    /**
     * Re-fetched by MAC address in update and updateSensor. Dialog and check handlers act on
     * whichever instance was fetched last.
     */
    private SprinklerContent.Sprinkler sprinkler;
    private SprinklerManager sprinklerManager;
    View mMoistureDivider;
    View mMoistureDivider2;
    View mBottomCorner;
    /**
     * Callbacks to the host. onValveSettingEvent receives CODE_BY_FREQ or CODE_BY_WD from the
     * watering mode dialog.
     */
    public interface OnFragmentInteractionListener {
        void onValveSettingEvent(int event, String message);
        void onBleDataChanged();
    }

    private CheckboxLinearLayout mWateringMode;
    private CheckboxLinearLayout mManual;
    private CheckboxLinearLayout mProgram;
    private CheckboxLinearLayout mRainDelay;
    private CheckboxLinearLayout mWateringDuration;
    private CheckboxLinearLayout mPause;
    private CheckboxLinearLayout mMoisture;
    private CheckboxLinearLayout mHumidity;
    private CheckboxLinearLayout mEco;
    private CheckboxLinearLayout mMoistureDuration;


    private TextView mDeviceName;
    private TextView mValveName;
    private TextView mValveTitle;
    private TextView mValveStatus;
    private ImageView mRssi;
    private TextView mBattery;
    private TextView mSensorTitle;
    private ImageView mSensorRssi;
    private TextView mSensorBatt;
    private ScrollView mContent;

    /**
     * Maps the raw signal strength to a drawable through DataUtils.rssi2pic. The null check covers
     * calls that arrive before onCreateView has bound mRssi.
     */
    @Override
    protected void updateRssi(int rssi) {
        if (mRssi != null) {
            mRssi.setImageResource(DataUtils.rssi2pic(rssi));
        }
    }
    @Override
    protected void updateData(ReadResult readResult) {
    }
    /**
     * Rebuilds every row from the cached sprinkler state. Listeners are removed first so the
     * setChecked and setSecondText calls below are not treated as user input and written back, and
     * they are restored at the end.
     */
    @Override
    public void update() {
        if (MainActivity.mSelectedValve == null) return;
        mManual.setListener(null);
        mProgram.setListener(null);
        mMoistureDuration.setListener(null);
        mWateringMode.setListener(null);
        mRainDelay.setListener(null);
        mWateringDuration.setListener(null);
        mPause.setListener(null);
        mMoisture.setListener(null);
        mEco.setListener(null);

        // When no sprinkler matches the MAC address, the method returns here and the rows keep
        // their previous content.
        sprinkler = sprinklerManager.getSprinklerByMacAddress(MainActivity.mSelectedValve.sprinklerMacAddress);
        if (sprinkler == null) return;

        // The manual duration is stored 1-based, so a stored 3 selects the third entry of
        // R.array.manual.
        int time = sprinkler.getGatewayManualDuration(MainActivity.mSelectedValve.id);
        mManual.setSecondText(getResources().getStringArray(R.array.manual)[time-1]);
        mManual.setChecked(sprinkler.getGatewayManual(MainActivity.mSelectedValve.id));
        preManualBtnState = sprinkler.getGatewayManual(MainActivity.mSelectedValve.id);
        int mode = sprinkler.getGwOnOff(MainActivity.mSelectedValve.id);
        Log.d(TAG, "mode:" + mode);
        // mode 1 maps to wateringMode 0 (frequency) and mode 2 maps to 1 (week day). With mode 0
        // the program is off and the watering mode label falls back to by-frequency.
        if(mode>0){
            wateringMode = mode-1;
        } else {
            wateringMode = 0;
        }
        Log.d(TAG, "wateringMode:" + wateringMode);
        mProgram.setChecked(mode>0);


        // Alpha and visibility are set directly, with no animation, so a later fade in
        // OnCheckedChanged starts from a matching state.
        proSection.setAlpha(mode > 0 ? 1.0f : 0.0f);
        proSection.setVisibility(mode > 0 ? View.VISIBLE : View.GONE);

        mWateringMode.setSecondText(getString(wateringMode == 0 ? R.string.by_frequency : R.string.by_week_day));
        int rainDelayTime = sprinkler.getRainyDelay(MainActivity.mSelectedValve.id);
        Log.d(TAG, "Rain delay:" + rainDelayTime);
        mRainDelay.setChecked(sprinkler.getRainy(MainActivity.mSelectedValve.id));
        // The rain delay is stored in hours. Values up to 24 map one entry per hour, at index
        // hours - 1. Larger values count whole days after the first 24 entries.
        if(rainDelayTime<=24) {
            mRainDelay.setSecondText(getResources().getStringArray(R.array.rain_delay)[rainDelayTime-1]);
        } else {
            // For example, 72 hours gives 24 + 48 / 24 = 26, so the 26th entry (array index 25) is
            // shown. adjustDialog turns entry 26 back into 24 + 2 * 24 = 72.
            int index = 24 + ((rainDelayTime-24)/24);
            mRainDelay.setSecondText(getResources().getStringArray(R.array.rain_delay)[index-1]);
        }
        preRainBtnState = sprinkler.getRainy(MainActivity.mSelectedValve.id);
        boolean eco = sprinkler.getEco(MainActivity.mSelectedValve.id);

        mEco.setChecked(eco);
        // The eco duration and pause rows can be edited only while eco is on. OnCheckedChanged
        // keeps them in step when the switch changes.
        mWateringDuration.enable(eco);
        mPause.enable(eco);
        // The eco watering duration and the pause duration are both 1-based indexes into the same
        // R.array.eco_watering_duration list.
        mWateringDuration.setSecondText(getResources().getStringArray(R.array.eco_watering_duration)[ sprinkler.getEcoDuration(MainActivity.mSelectedValve.id)-1 ]);
        mPause.setSecondText(getResources().getStringArray(R.array.eco_watering_duration)[sprinkler.getPauseDuration(MainActivity.mSelectedValve.id)-1]);
        boolean moisture = sprinkler.getMoisture(MainActivity.mSelectedValve.id);
        mMoisture.setChecked(moisture);
        mMoistureDuration.enable(moisture);
        // The threshold is shown as its stored number plus " %". adjustDialog stores it as a
        // multiple of 10.
        mMoistureDuration.setSecondText(sprinkler.getMoistureValue(MainActivity.mSelectedValve.id)+" %");
        mDeviceName.setText(sprinkler.name);
        mValveName.setText(MainActivity.mSelectedValve.getName());
        mManual.setListener(this);
        mProgram.setListener(this);
        mMoistureDuration.setListener(this);
        mWateringMode.setListener(this);
        mRainDelay.setListener(this);
        mEco.setListener(this);
        mWateringDuration.setListener(this);
        mPause.setListener(this);
        mMoisture.setListener(this);
        // Scrolls back to the top so a refreshed valve starts at its first row.
        mContent.fullScroll(ScrollView.FOCUS_UP);

    }
    /**
     * Works out the status for the valve's watering program. The first half handles frequency mode
     * and sets b13. The second half handles week-day cycles and sets c9, then finds the next cycle
     * start. A chain of if blocks then sets mValveTitle and mValveStatus, and a later block that
     * matches overwrites an earlier one. All durations here are in seconds.
     */
    private void frequncy() {
        Log.d(TAG,"frequency");
        boolean eco = sprinkler.getEco(MainActivity.mSelectedValve.id);


        long tmp_now = DateUtils.getCurTime();
        // Stored start time plus DateUtils.timeShift(), on the same seconds scale as tmp_now. b1
        // is how many seconds the valve is past it.
        long a3_1_1 = sprinkler.getGwStartTime(MainActivity.mSelectedValve.id) + DateUtils.timeShift();
        Log.d(TAG, "tmp_now:" + tmp_now + ", a3_1_1:" + a3_1_1);
        long b1 = tmp_now - a3_1_1;
        // b2 is the repeat period (frequency hours times 3600) and b3 the watering length (minutes
        // times 60). b3 is then capped at b2 so watering never runs longer than one period.
        long b2 = sprinkler.getGwFreq(MainActivity.mSelectedValve.id) * 60 * 60;
        long b3 = sprinkler.getGwDuration(MainActivity.mSelectedValve.id) * 60;
        Log.d(TAG, "b2:" + b2 + ", b3:" + b3);
        b3 = b3 > b2 ? b2 : b3;
        // b4 is the offset inside the current period and b5 the watering time left, which is
        // negative once watering for this period is over. Example: b2 = 86400, b3 = 1800, b1 =
        // 87000 gives b4 = 600 and b5 = 1200.
        long b4 = b1 % b2;
        long b5 = b3 - b4;
        // b6 is the eco watering slot and b7 the eco pause, both in seconds. With eco off b7
        // becomes 0, so b8 = b6 and b9 never lands in a pause.
        long b6 = sprinkler.getEcoDuration(MainActivity.mSelectedValve.id)* 60;
        long b7 = sprinkler.getPauseDuration(MainActivity.mSelectedValve.id)* 60;
        if(!eco)  b7 = 0;
        long b8 = b6 + b7;
        long b9 = b4 % b8;
        Log.d(TAG, "b1:" + b1 + ", b2:" + b2 + ", b3:" + b3 + ", b4:" + b4 + ", b5:" + b5 + ", b7:" + b7+ ", b8:" + b8);
        // b10 is the on-time left in the current eco slot, clamped to 0..b5. b11 is the pause time
        // left, or 0 while still inside the on-slot. Example: b6 = b7 = 300, b8 = 600. If b9 = 0,
        // then b10 = 300 and b11 = 600 - 0, which is above b7, so b11 = 0. If b9 = 400, then b10 =
        // 0 and b11 = 300 - 100 = 200.
        long b10 = b6 - b9;
        if(b10 < 0){
            b10 = 0;
        } else {
            if(b10 > b5) b10 = b5;
        }
        long b11 = b7 - (b9 - b6);
        if(b11 > b7){
            b11 = 0;
        } else {
            if(b11 > b5) b11 = b5;
        }
        // If the start time is still ahead, it is the next start. Otherwise the next start is the
        // next period boundary. Example: b2 = 86400 and b4 = 600 gives now + 85800.
        long nextStartTime = a3_1_1;
        if (tmp_now >= a3_1_1) {
            nextStartTime = tmp_now + (b2 - b4);
        }
        Log.d(TAG, "b4:" + b4 + ", b5:" + b5 + ", b10:" + b10);
        // b13 stays 0 outside the watering part of the period. It becomes 1 when eco on-time
        // remains and the start is already past, and 2 otherwise. With the numbers above (b4 =
        // 600, b5 = 1200, b10 = 300) b13 is 1.
        long b13 = 0 ;
        if (b4 > 0 && b5 > 0) {
            b13 = 2;
            if (b5 > 0 && b10 > 0 && tmp_now > a3_1_1) {
                b13 = 1;
            }
        }


        // dayOfWeek runs 0 for Sunday to 6 for Saturday because Calendar.SUNDAY is 1. Cycles are
        // copied, then sorted by today's start time through MyCycleCompare, so the loops below
        // meet earlier cycles first.
        Calendar today = Calendar.getInstance();
        int dayOfWeek = today.get(Calendar.DAY_OF_WEEK) - 1;
        List<MyCycle> cycles = new ArrayList<MyCycle>(MainActivity.mSelectedValve.myCycles);
        Collections.sort(cycles, new MyCycleCompare(today));
        Log.d("valve_status_state_9", "myCycles.size():"+cycles.size());
        long current = System.currentTimeMillis()/1000;
        // now is minutes since midnight and tod seconds since midnight, both taken from the
        // current clock.
        int now = DateUtils.getHour(current)*60 + DateUtils.getMin(current);
        int tod = now*60+ DateUtils.getSec(current);
        int total_sec = 86400;

        long c4=0;
        long c6=0;
        long c7=0;
        long c9=0;

        // Stops at the first enabled cycle on today's weekday whose window contains tod. If no
        // cycle contains it, c4, c6, c7 and c9 stay 0.
        for (MyCycle cycle: cycles) {
            // Each cycle starts from today's time; only its own next-day check shifts it.
            tod = now*60 + DateUtils.getSec(current);

            int startTime = cycle.hour*60 + cycle.minute;
            int endTime = startTime + cycle.duration;

            // tomorrowIndex wraps Saturday (6) to Sunday (0). When nextDay holds, tod is moved one
            // day forward (total_sec = 86400) before the window test.
            int tomorrowIndex = (dayOfWeek+1)>=7 ? 0: dayOfWeek+1;
            boolean nextDay = (endTime*60) > 1440 && (now+1440)<endTime && cycle.getWeekday()[tomorrowIndex];

            if(nextDay){
                tod += total_sec;
            }
            if(!cycle.cycleEnable || !cycle.getWeekday()[dayOfWeek])
                continue;
            if(tod < startTime*60 || tod >= endTime*60)
                continue;
            // c4 is the cycle time left. Example: a cycle at 06:00 (startTime 360) lasting 30
            // minutes, with tod = 22200 (06:10), gives 1800 - 600 = 1200.
            c4 = cycle.duration*60 - (tod - startTime*60);

            // c5 is the offset inside the eco on-plus-pause cycle counted from the cycle start. c6
            // and c7 are the on-time and pause time left, clamped exactly like b10 and b11 but
            // bounded by c4.
            long c5 = (tod - startTime*60)%b8;
            c6 = b6-c5;
            if(c6 < 0){
                c6 = 0;
            } else {
                if(c6 > c4) c6 = c4;
            }
            Log.d("valve_status_state_10", "c5:"+c5 + ", b6:"+b6+", b7:"+b7);
            c7 = b7 - (c5 - b6);
            if(c7 > b7){
                c7 = 0;
            } else {
                if(c7 > c4) c7 = c4;
            }
            Log.d("valve_status_state_10", "c4:"+c4 + ", c5:"+c5+", c6:"+c6+", c7:"+c7);
            // c9 is 1 when the valve should be watering now and 2 when inside the cycle but
            // pausing or at its very first second.
            if (c4 > 0 && c6 > 0 && tod > (startTime*60)) {
                c9 = 1;
            } else {
                c9 = 2;
            }
            break;
        }
        Log.d("valve_status_state_10", "c9:"+c9);
        // Searches forward for the next cycle start, from today over up to eight days. On each
        // day, cycles are tried in sorted order, skipping non-watering days, disabled cycles and
        // starts before the moment captured in today. The first hit sets nextCycleStartTime and
        // leaves nexyDay at that day's 0-based weekday.
        boolean mois_up = false;
        int nexyDay = 0;
        Calendar tomorrow = Calendar.getInstance();
        long nextCycleStartTime = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy EE HH:mm");
        Log.d("valve_status_state_8", "current day:"+sdf.format(today.getTime()));
        for(int dayCount=0;dayCount<=7;dayCount++) {
            nexyDay = tomorrow.get(Calendar.DAY_OF_WEEK)-1;
            Log.d("valve_status_state_8", "checking dayIndex:"+nexyDay);
            Log.d("valve_status_state_8", "TimeInMillis:"+tomorrow.getTimeInMillis());
            Log.d("valve_status_state_8", "Time is "+sdf.format(tomorrow.getTime()));
            for (MyCycle cycle : cycles) {
                long wateringTime = cycle.wateringStartTimeInMillis(tomorrow);
                Log.d("valve_status_state_8", cycle.toString(getContext()));
                Log.d("valve_status_state_8", "wateringStartTime:"+wateringTime);
                Calendar _cal = Calendar.getInstance();
                _cal.setTimeInMillis(wateringTime);
                Log.d("valve_status_state_8", "wateringStartTime:"+sdf.format(_cal.getTime()));
                if(!cycle.isWateringDay(nexyDay)) {
                    Log.d("valve_status_state_8", "不是灑水日");
                    continue;
                }
                if(!cycle.cycleEnable) {
                    Log.d("valve_status_state_8", "開關沒開");
                    continue;
                }
                // Only the first pass uses the current time of day. Later passes start from
                // midnight, so every start on those days is later than today.
                if(wateringTime < today.getTimeInMillis()) continue;
                Log.d("valve_status_state_8", "set nextCycleStartTime:"+wateringTime);
                nextCycleStartTime = wateringTime;
                break;
            }
            Log.d("valve_status_state_8", "nextCycleStartTime:"+nextCycleStartTime);
            if(nextCycleStartTime != 0){
                break;
            }
            // Moves the probe to midnight of the following day before the next pass.
            tomorrow.set(Calendar.HOUR_OF_DAY, 0);
            tomorrow.set(Calendar.MINUTE, 0);
            tomorrow.set(Calendar.SECOND, 0);
            tomorrow.set(Calendar.MILLISECOND, 0);
            tomorrow.add(Calendar.DATE, 1);
        }

        // mois_up is true when moisture control is on and the sensor reading has reached the
        // threshold. Example: threshold 40 and humidity 45 gives true, which selects state 7 or 11
        // with "40%" shown.
        int moisture = sprinkler.getMoisture(MainActivity.mSelectedValve.id) ? 1 : 0;
        int moisture_level = sprinkler.getMoistureValue(MainActivity.mSelectedValve.id);
        // A sensor humidity of 0 from the sprinkler falls back to the value in the last scan
        // result, if any. Battery and RSSI use the same fallback below.
        int sensor_mumidity = sprinkler.getSensorHumidity(MainActivity.mSelectedValve.id)==0 && sprinkler.getScanResult() != null ? sprinkler.getScanResult().sensorMumidity(MainActivity.mSelectedValve.id): sprinkler.getSensorHumidity(MainActivity.mSelectedValve.id);

        Log.d(TAG, "A6_1:"+sensor_mumidity+", A6_2:"+moisture_level);
        mois_up = moisture == 1 && (sensor_mumidity>=moisture_level);
        boolean a1 = sprinkler.getGatewayManual(MainActivity.mSelectedValve.id);
        boolean a2 = sprinkler.getGwOnOff(MainActivity.mSelectedValve.id)>0 ? true : false;
        boolean a4 = sprinkler.getRainy(MainActivity.mSelectedValve.id);
        int a3 = sprinkler.getGwOnOff(MainActivity.mSelectedValve.id);
        Log.d(TAG, "a1:"+a1+", a2:"+a2+", a4:"+a4+", a3:"+a3+", mois_up:"+mois_up+
                ", b13:"+b13+", a6:"+moisture
        );
        // st_num starts as 1 with manual on, 2 with both manual and program off, and 0 otherwise,
        // then 3 when the program runs under rain delay. The blocks below replace it, and it is
        // only logged.
        int st_num = (a1== false && a2== false) ? 2: (a1? 1: 0);
        st_num = (a1== false && a2== true && a4== true)? 3: st_num;

        //無手動開啟，開啟程序，無雨水，頻率
        if(a1==false && a2==true && a4==false && a3==1 && b13==0){
            // nextStartTime carries the timeShift added above, so it is subtracted again before
            // the weekday and time are formatted.
            String start_time = DateUtils.getWeekday(nextStartTime- DateUtils.timeShift());
            int part1_hr = DateUtils.getHour(nextStartTime- DateUtils.timeShift());
            int part1_min = DateUtils.getMin(nextStartTime- DateUtils.timeShift());

            mValveTitle.setText(R.string.valve_status_state_4);
            String time = DateUtils.getTime(getContext(), part1_hr, part1_min);
            mValveStatus.setText(start_time+" "+time);
            st_num = 4;
        }
        //無手動開啟，開啟程序，無雨水，頻率，b5秒
        if(a1==false && a2==true && a4==false && a3==1 && mois_up==false &&
                b13==1 ){
                mValveTitle.setText(R.string.valve_status_state_5);

            String f_time = "";
            // b5 is split by 60 into h and min. When h is 0 the shorter format string is used.
            // Example: b5 = 1200 gives h = 20 and min = 0.
            int h = (int) b5/60;
            int min = (int) b5%60;
            if(h==0){
                f_time = String.format(getContext().getString(R.string.valve_status_manual_remain_time_format_sec_only), min);
            } else {
                f_time = String.format(getContext().getString(R.string.valve_status_manual_remain_time_format), h, min);
            }
            mValveStatus.setText(f_time);
            st_num = 5;
        }
        //無手動開啟，開啟程序，無雨水，頻率
        if(a1==false && a2==true && a4==false && a3==1 && mois_up==false &&
                b13==2 ){
            st_num = 6;
            mValveTitle.setText(R.string.valve_status_state_6);
            String f_time = "";
            // Same split as above, applied to the remaining pause b11.
            int h = (int) b11/60;
            int min = (int) b11%60;
            if(h==0){
                f_time = String.format(getContext().getString(R.string.valve_status_manual_remain_time_format_sec_only), min);
            } else {
                f_time = String.format(getContext().getString(R.string.valve_status_manual_remain_time_format), h, min);
            }
            mValveStatus.setText(f_time);
        }
        //無手動開啟，開啟程序，無雨水，頻率，土壤濕度動作
        if(a1==false && a2==true && a4==false && a3==1 && mois_up==true && b13!= 0){
            mValveTitle.setText(R.string.valve_status_state_7);
            // Shows the moisture threshold, not the measured humidity.
            mValveStatus.setText(moisture_level+"%");
            st_num = 7;
        }
        //無手動開啟，開啟程序，無雨水，週期，等待
        if(a1==false && a2==true && a4==false && a3==2 && c9==0){
            st_num = 8;
            mValveTitle.setText(R.string.valve_status_state_8);

            // nextCycleStartTime stays 0 when no enabled cycle starts within the eight searched
            // days, and the empty-cycle text is shown instead.
            if(nextCycleStartTime != 0) {
                Calendar _cal = Calendar.getInstance();
                _cal.setTimeInMillis(nextCycleStartTime);
                String start_time = DateUtils.getWeekday(nexyDay+1) + " " + DateUtils.getTime(getContext(), _cal.get(Calendar.HOUR_OF_DAY), _cal.get(Calendar.MINUTE));
                mValveStatus.setText(start_time);
            } else {
                mValveStatus.setText(R.string.empty_cycle);
            }
        }
        Log.d(
                "lai_test_9","a1:"+a1+", a2="+a2+", a3:"+a3+", a4:"+a4+", mois_up:"+mois_up+
                        ", c9:"+c9);
        //無手動開啟，開啟程序，無雨水，週期
        if(a1==false && a2==true && a4==false && a3==2 && mois_up==false && c9==1){
            st_num = 9;
            mValveTitle.setText(R.string.valve_status_state_9);

            String f_time = "";
            // Same split by 60, applied to the remaining cycle time c4.
            int h = (int) c4/60;
            int min = (int) c4%60;
            Log.d("valve_status_state_9", "c4:"+c4+", min:"+h+", sec:"+min);
            if(h==0){
                f_time = String.format(getContext().getString(R.string.valve_status_manual_remain_time_format_sec_only), min);
            } else {
                f_time = String.format(getContext().getString(R.string.valve_status_manual_remain_time_format), h, min);
            }
            mValveStatus.setText(f_time);
        }
        //無手動開啟，開啟程序，無雨水，週期
        if(a1==false && a2==true && a4==false && a3==2 && mois_up==false && c9==2){
            st_num = 10;
            mValveTitle.setText(R.string.valve_status_state_10);

            String f_time = "";
            // Same split by 60, applied to the remaining cycle pause c7.
            int h = (int) c7/60;
            int min = (int) c7%60;
            if(h==0){
                f_time = String.format(getContext().getString(R.string.valve_status_manual_remain_time_format_sec_only), min);
            } else {
                f_time = String.format(getContext().getString(R.string.valve_status_manual_remain_time_format), h, min);
            }
            mValveStatus.setText(f_time);
        }

        //無手動開啟，開啟程序，無雨水，週期，土壤濕度動作
        if(a1==false && a2==true && a4==false && a3==2 && mois_up==true && c9!= 0){
            mValveTitle.setText(R.string.valve_status_state_11);
            mValveStatus.setText(moisture_level+"%");
            st_num = 11;
        }

        // Each valve owns five bytes of the manual record, starting at id * 5. The blocks below
        // apply only when that slice is a first byte of 01 or 02 followed by four zero bytes, and
        // they then replace states 5, 6, 9 and 10 with states 12 to 15.
        if (sprinkler.getManualEC06() != null) {
            byte[] time = ByteUtils.subbytes(sprinkler.getManualEC06(), MainActivity.mSelectedValve.id * 5, (MainActivity.mSelectedValve.id * 5 + 5));

            if((DataUtils.bytesToHex(time).equals("0100000000") || DataUtils.bytesToHex(time).equals("0200000000")) &&
                    a1==false && a2==true && a4==false && a3==1 && mois_up==false &&
                    b13==1 ){

                //無手動開啟，開啟程序，無雨水，頻率，b5秒
                mValveTitle.setText(R.string.valve_status_state_12);

                String start_time = DateUtils.getWeekday(nextStartTime- DateUtils.timeShift());
                int part1_hr = DateUtils.getHour(nextStartTime- DateUtils.timeShift());
                int part1_min = DateUtils.getMin(nextStartTime- DateUtils.timeShift());

                mValveStatus.setText(start_time+" "+DateUtils.getTime(getContext(), part1_hr, part1_min));
                st_num = 12;
            }

            if((DataUtils.bytesToHex(time).equals("0100000000") || DataUtils.bytesToHex(time).equals("0200000000")) &&
                    a1==false && a2==true && a4==false && a3==1 && mois_up==false &&
                    b13==2 ){
                st_num = 13;
                String start_time = DateUtils.getWeekday(nextStartTime- DateUtils.timeShift());
                int part1_hr = DateUtils.getHour(nextStartTime- DateUtils.timeShift());
                int part1_min = DateUtils.getMin(nextStartTime- DateUtils.timeShift());

                mValveTitle.setText(R.string.valve_status_state_13);
                mValveStatus.setText(start_time+" "+DateUtils.getTime(getContext(), part1_hr, part1_min));
            }
            if((DataUtils.bytesToHex(time).equals("0100000000") || DataUtils.bytesToHex(time).equals("0200000000")) &&
                    a1==false && a2==true && a4==false && a3==2 && mois_up==false &&
                    c9==1){
                mValveTitle.setText(R.string.valve_status_state_14);

                if(nextCycleStartTime != 0) {
                    Calendar _cal = Calendar.getInstance();
                    _cal.setTimeInMillis(nextCycleStartTime);
                    String start_time = DateUtils.getWeekday(nexyDay+1) + " " + DateUtils.getTime(getContext(), _cal.get(Calendar.HOUR_OF_DAY), _cal.get(Calendar.MINUTE));
                    mValveStatus.setText(start_time);
                } else {
                    mValveStatus.setText(R.string.empty_cycle);
                }
                st_num = 14;
            }
            if((DataUtils.bytesToHex(time).equals("0100000000") || DataUtils.bytesToHex(time).equals("0200000000")) &&
                    a1==false && a2==true && a4==false && a3==2 && mois_up==false &&
                    c9==2){

                st_num = 15;
                // State 15 reuses the state 8 title and shows the next cycle start like state 8.
                mValveTitle.setText(R.string.valve_status_state_8);
                if(nextCycleStartTime != 0) {
                    Calendar _cal = Calendar.getInstance();
                    _cal.setTimeInMillis(nextCycleStartTime);
                    String start_time = DateUtils.getWeekday(nexyDay+1) + " " + DateUtils.getTime(getContext(), _cal.get(Calendar.HOUR_OF_DAY), _cal.get(Calendar.MINUTE));
                    mValveStatus.setText(start_time);
                } else {
                    mValveStatus.setText(R.string.empty_cycle);
                }
            }

        }

        // Same zero-to-scan-result fallback as the humidity above. A sensor battery of 0xEE
        // overrides every schedule status with state 16.
        int sensor_batt = sprinkler.getSensorBatt(MainActivity.mSelectedValve.id)==0 && sprinkler.getScanResult() != null ? sprinkler.getScanResult().sensorBatt(MainActivity.mSelectedValve.id): sprinkler.getSensorBatt(MainActivity.mSelectedValve.id);
        if(sensor_batt==0xee) {
            mValveTitle.setText(R.string.valve_status_state_16);
            mValveStatus.setText(R.string.valve_status_state_16_1);
        }

        // Checked last, so a BLE battery text of "0%" wins over every other status set in this
        // method.
        if(sprinkler.getBleBattValue().equals("0%")) {
            mValveTitle.setText(R.string.valve_status_state_17);
            mValveStatus.setText(R.string.valve_status_state_17_1);
        }
        Log.d(TAG, "st_num:"+st_num);
    }
    /**
     * Orders cycles by their watering start computed against the given Calendar, earliest first.
     */
    class MyCycleCompare implements Comparator<MyCycle> {
        Calendar mCalendar;

        MyCycleCompare(Calendar calendar) {
            mCalendar = calendar;
        }

        @Override
        public int compare(MyCycle cycle1, MyCycle cycle2) {
            return Long.compare(cycle1.wateringStartTimeInMillis(mCalendar), cycle2.wateringStartTimeInMillis(mCalendar));
        }
    }
    @Override
    public void OnClickDelete(CheckboxLinearLayout layout){

    }

    @Override
    public void OnClickTitle(CheckboxLinearLayout layout){

    }

    /**
     * Sends row taps to the matching dialog. Taps on the program, eco and moisture rows start no
     * dialog here; those rows act only through OnCheckedChanged.
     */
    @Override
    public void OnClick(CheckboxLinearLayout layout){
        if(layout.equals(mManual)){
            showManual();
        } else if(layout.equals(mWateringMode)){
            showWateringModeDialog();
        } else if(layout.equals(mRainDelay)){
            showRainDelayAdjust();
        } else if(layout.equals(mWateringDuration)){
            showWateringDuration();
        } else if(layout.equals(mPause)){
            showEcoPauseDuration();
        } else if(layout.equals(mMoistureDuration)){
            showAdjMosDialog();
        }
    }
    /**
     * Runs on every monitor tick and whenever the fragment becomes visible. Without a current MAC
     * address in MainActivity it resets every reading to placeholders. Otherwise it refreshes
     * battery, humidity and signal, then picks the status in priority order: an active manual run,
     * then an active rain delay, then the schedule through frequncy.
     */
    protected void updateSensor() {
        if(MainActivity.mSelectedValve == null) {
            return;
        }
        Log.d(TAG, "updateSensor:"+MainActivity.mSelectedValve.id);
        sprinkler = sprinklerManager.getSprinklerByMacAddress(MainActivity.mSelectedValve.sprinklerMacAddress);
        mDeviceName.setText(sprinkler!=null? sprinkler.name: "");
        mValveName.setText(MainActivity.mSelectedValve.getName());
        if(sprinkler!=null && sprinkler.getScanResult()!=null) {
            // The sensor views follow the scan result's hasSensor flag. The RSSI check below can
            // still hide the sensor battery.
            mSensorTitle.setVisibility(sprinkler.getScanResult().hasSensor() ? View.VISIBLE : View.GONE);
            mSensorBatt.setVisibility(sprinkler.getScanResult().hasSensor() ? View.VISIBLE : View.GONE);
            mSensorRssi.setVisibility(sprinkler.getScanResult().hasSensor() ? View.VISIBLE : View.GONE);
        }
        if(getActivity()!=null && TextUtils.isEmpty(((MainActivity)getActivity()).getCurrentMacAddress())){
            mSensorBatt.setVisibility(View.INVISIBLE);
            mSensorRssi.setVisibility(View.INVISIBLE);
            mHumidity.setSecondText("-- %");
            mSensorBatt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bt_0, 0, 0, 0);
            mSensorBatt.setText("-- %");
            mSensorRssi.setImageResource(R.drawable.picto_wifi_0);

            mRssi.setImageResource(R.drawable.ble_signal_0);
            mValveTitle.setText("");
            mValveStatus.setText("");
            mBattery.setText("-- %");
            mBattery.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bt_0, 0, 0, 0);
        } else {
            if(sprinkler != null) {
                // The BLE battery comes from the sprinkler of the activity's current MAC address,
                // not from the selected valve's sprinkler looked up above.
                String bleBat = SprinklerManager.Companion.getInstance(getActivity()).getSprinklerByMacAddress(((MainActivity) getActivity()).getCurrentMacAddress()).getBleBattValue();
                mBattery.setText(bleBat);
                int bleBatResId = SprinklerManager.Companion.getInstance(getActivity()).getSprinklerByMacAddress(((MainActivity) getActivity()).getCurrentMacAddress()).getBleBattResId();
                mBattery.setCompoundDrawablesWithIntrinsicBounds(bleBatResId, 0, 0, 0);
                // A zero from the sprinkler falls back to the value from the last scan result, if any.
                int humidity = sprinkler.getSensorHumidity(MainActivity.mSelectedValve.id) == 0 && sprinkler.getScanResult() != null ? sprinkler.getScanResult().sensorMumidity(MainActivity.mSelectedValve.id) : sprinkler.getSensorHumidity(MainActivity.mSelectedValve.id);
                mHumidity.setSecondText(humidity + "%");

                int batt = sprinkler.getSensorBatt(MainActivity.mSelectedValve.id) == 0 && sprinkler.getScanResult() != null ? sprinkler.getScanResult().sensorBatt(MainActivity.mSelectedValve.id) : sprinkler.getSensorBatt(MainActivity.mSelectedValve.id);
                int rssi = sprinkler.getSensorRssi(MainActivity.mSelectedValve.id) == 0 && sprinkler.getScanResult() != null ? sprinkler.getScanResult().sensorRssi(MainActivity.mSelectedValve.id) : sprinkler.getSensorRssi(MainActivity.mSelectedValve.id);
                // A sensor RSSI of 0xF0, 0xF1 or 0xF2 hides the sensor battery and the moisture
                // rows. mBottomCorner is shown instead of the two dividers in that case.
                if (rssi == 0xF0 || rssi == 0xF1 || rssi == 0xF2) {
                    mSensorBatt.setVisibility(View.INVISIBLE);
                } else {
                    mSensorBatt.setVisibility(View.VISIBLE);
                }
                if (rssi == 0xF0 || rssi == 0xF1 || rssi == 0xF2) {
                    mMoistureDivider.setVisibility(View.GONE);
                    mMoistureDivider2.setVisibility(View.GONE);
                    mBottomCorner.setVisibility(View.VISIBLE);
                    mMoisture.setVisibility(View.GONE);
                    mMoistureDuration.setVisibility(View.GONE);
                    mHumidity.setVisibility(View.GONE);

                } else {
                    mMoistureDivider.setVisibility(View.VISIBLE);
                    mMoistureDivider2.setVisibility(View.VISIBLE);
                    mBottomCorner.setVisibility(View.GONE);
                    mMoisture.setVisibility(View.VISIBLE);
                    mMoistureDuration.setVisibility(View.VISIBLE);
                    mHumidity.setVisibility(View.VISIBLE);
                }
                // A battery of 0xEE is shown as 0% with the empty battery icon instead of going
                // through DataUtils.battery2pic.
                if (batt == 0xee) {
                    mSensorBatt.setText("0%");
                    mSensorBatt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bt_0, 0, 0, 0);
                } else {
                    mSensorBatt.setText(batt + "%");
                    mSensorBatt.setCompoundDrawablesWithIntrinsicBounds(DataUtils.battery2pic(batt), 0, 0, 0);
                }
                mSensorRssi.setImageResource(DataUtils.signal2pic(rssi));
                int valve = MainActivity.mSelectedValve.id;
                // Both the manual record and the rain delay record must be present, or the status
                // text is not updated on this tick.
                if (sprinkler.getManualEC06() != null && sprinkler.getRainDelayInfo() != null) {

                    // First byte of the valve's five-byte manual record, masked to 0..255.
                    int tAB = (int)(sprinkler.getManualEC06()[valve * 5 + 0])&0xFF;
                    Log.d("lai_test", "getManualEC06 index:" + valve + ", manualFirstByte:" + tAB);

                    // The four bytes after it hold an end time, which DateUtils.convertSeconds
                    // turns into seconds and which is compared with the current time in seconds.
                    byte[] time = ByteUtils.subbytes(sprinkler.getManualEC06(), valve * 5 + 1, (valve * 5 + 1) + 4);

                    Log.d("lai_test", "getManualEC06 index:" + valve + ", time:" + DataUtils.bytesToHex(time));
                    Log.d("lai_test", "sprinkler.getRainDelayInfo()" + DataUtils.bytesToHex(sprinkler.getRainDelayInfo()));


                    // A manual run counts as active when the first byte is 01 or 02 and the end
                    // time is not all zero. This is the same rule used by isStatusChanged and
                    // updateSwitchBtn.
                    if ((tAB == 0x01 || tAB == 0x02) && !DataUtils.bytesToHex(time).equals("00000000")) {
                        long manual_time = DateUtils.convertSeconds(time);
                        Log.d("lai_test", "timer_time:" + manual_time);
                        long second = manual_time - (System.currentTimeMillis() / 1000);
                        Log.d("lai_test", "second index:" + second);
                        // The seconds left are split by DateUtils.splitToComponentTimesNoHour.
                        // part[1] is clamped at 0 so an end time already passed does not show a
                        // negative value.
                        int[] part = DateUtils.splitToComponentTimesNoHour(second);
                        mValveTitle.setText(R.string.valve_status_state_1);
                        String f_time = "";
                        int min = part[1]<0? 0: part[1];
                        if(part[0]==0){
                            f_time = String.format(getContext().getString(R.string.valve_status_manual_remain_time_format_sec_only), min);
                        } else {
                            f_time = String.format(getContext().getString(R.string.valve_status_manual_remain_time_format), part[0], min);
                        }
                        mValveStatus.setText(f_time);
                    } else {
                        byte[] sensorBytes = sprinkler.getRainDelayInfo();
                        // The rain delay record has four bytes per valve, starting at id * 4.
                        byte[] out = ByteUtils.subbytes(sensorBytes, valve * 4, (valve * 4) + 4);
                        // The rain delay end time is shown only while the program is on, the rain
                        // switch is on and the valve's four bytes are not all zero.
                        if (sprinkler.getGwOnOff(MainActivity.mSelectedValve.id) > 0 && sprinkler.getRainy(MainActivity.mSelectedValve.id) && !DataUtils.bytesToHex(out).equals("00000000")) {
                            Log.d("lai_test", "time:" + DataUtils.bytesToHex(out));
                            long t = DateUtils.convertSeconds(out);
                            Calendar cal = Calendar.getInstance();
                            cal.setTimeInMillis(t * 1000);

                            // old_year and year hold day-of-year values. Whether they differ picks
                            // one of two format strings, and the system 12/24-hour setting picks
                            // the variant.
                            int old_year = cal.get(Calendar.DAY_OF_YEAR);
                            int year = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);

                            SimpleDateFormat sdf = DateFormat.is24HourFormat(getContext()) ? new SimpleDateFormat(getString(old_year != year ? R.string.valve_rain_delay_date_format_24h : R.string.valve_rain_delay_date_format2_24h)) : new SimpleDateFormat(getString(old_year != year ? R.string.valve_rain_delay_date_format : R.string.valve_rain_delay_date_format2));
                            String time_str = sdf.format(cal.getTime());
                            mValveTitle.setText(R.string.valve_status_state_3);
                            mValveStatus.setText(time_str);
                        } else {

                            boolean pOnOff = sprinkler.getGwOnOff(MainActivity.mSelectedValve.id) > 0 ? true : false;
                            Log.d("lai_test", "getGatewayManual, pOnOff:" + pOnOff + ", manualFirstByte:" + tAB);

                            // State 2 (off) is shown when there is no manual run and the program
                            // is off. frequncy runs in this branch in every case and may overwrite
                            // it.
                            if ((tAB == 0x00 || DataUtils.bytesToHex(time).equals("00000000")) && !pOnOff) {
                                mValveTitle.setText(R.string.valve_status_state_2);
                                mValveStatus.setText(R.string.off);
                            }
                            frequncy();
                        }

                    }
                }
            }
        }
    }

    /**
     * Packs both strings into the arguments bundle, which onCreate reads back.
     */
    public static ValveSettingFragment newInstance(String param1, String param2) {
        ValveSettingFragment fragment = new ValveSettingFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public ValveSettingFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // update and the dialog handlers use this manager, so it must be set before any of them
        // run.
        sprinklerManager = SprinklerManager.Companion.getInstance(getContext());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        Log.d(TAG, "onCreateView");
        // Binds every row and text view. update, updateSensor and onDestroyView dereference these
        // fields, so they can run only after this method.
        View v = inflater.inflate(R.layout.fragment_valve_setting, container, false);

        proSection = v.findViewById(R.id.program_section);

        mWateringMode = v.findViewById(R.id.watering_mode);
        mManual= v.findViewById(R.id.manual);
        mProgram= v.findViewById(R.id.program);
        mRainDelay= v.findViewById(R.id.rain_delay);
        mWateringDuration= v.findViewById(R.id.watering_duration);
        mPause= v.findViewById(R.id.pause);
        mMoisture= v.findViewById(R.id.moisture);
        mHumidity= v.findViewById(R.id.current_status);
        mMoistureDuration= v.findViewById(R.id.adjust_moisture);
        mMoistureDivider = v.findViewById(R.id.moisture_divider);
        mMoistureDivider2 = v.findViewById(R.id.moisture_divider_2);
        mBottomCorner = v.findViewById(R.id.bottom_corner);

        mEco = v.findViewById(R.id.eco);
        mDeviceName = v.findViewById(R.id.device_name);
        mValveName = v.findViewById(R.id.valve_name);
        mBattery = v.findViewById(R.id.bt);
        mRssi = v.findViewById(R.id.ble_signal);
        mSensorTitle = v.findViewById(R.id.sensor_title);
        mSensorRssi = v.findViewById(R.id.sensor_rssi);
        mSensorBatt = v.findViewById(R.id.sensor_batt);

        mValveTitle = v.findViewById(R.id.valve_status_title);
        mValveStatus = v.findViewById(R.id.valve_status_valve);
        // Only the device and valve names are filled here; the rows stay empty until update runs.
        if(MainActivity.mSelectedValve != null) {
            SprinklerManager sprasHash = SprinklerManager.Companion.getInstance(getContext());
            SprinklerContent.Sprinkler sprinkler = sprasHash.getSprinklerByMacAddress(MainActivity.mSelectedValve.sprinklerMacAddress);
            mDeviceName.setText(sprinkler != null ? sprinkler.name: "");
            mValveName.setText(MainActivity.mSelectedValve.getName());
        }

        mContent = v.findViewById(R.id.content);

        return v;
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        Log.d(TAG, "onDestroyView");
        // Detaches every row listener so no callback reaches this fragment after its views are
        // gone.
        mMoistureDuration.setListener(null);
        mWateringMode.setListener(null);
        mRainDelay.setListener(null);
        mWateringDuration.setListener(null);
        mPause.setListener(null);
        mMoisture.setListener(null);
        mEco.setListener(null);
        mProgram.setListener(null);
        mManual.setListener(null);
    }


    /**
     * Offers the two watering modes and preselects the one in wateringMode. On confirm, the
     * by-frequency label stores on/off value 1 and the by-week-day label stores 2, writing ON_OFF
     * only when the value changes. Choosing a mode while the stored value is 0 therefore also
     * makes it non-zero.
     */
    private void showWateringModeDialog() {
        ArrayList<String> arrayList = new ArrayList<>();
        arrayList.add(getString(R.string.by_frequency));
        arrayList.add(getString(R.string.by_week_day));
        SettingDialog dialog = SettingDialog.newInstance(arrayList, new SettingDialog.OnItemSelectedListener() {
            @Override
            public void OnItemSelected(String item) {
                Log.d(TAG, item);
            }

            @Override
            public void OnItemSelectionConfirm(String item, DialogFragment dialogFragment,ArrayList<Boolean> selections){
                if(item!=null && !item.isEmpty()){
                    Log.d(TAG, "OnItemSelectionConfirm:"+item);
                    mWateringMode.setSecondText(item);
                    if(getString(R.string.by_frequency).equals(item)){
                        mListener.onValveSettingEvent(Constants.CODE_BY_FREQ, item);
                        if(sprinkler.getGwOnOff(MainActivity.mSelectedValve.id)!=1) {
                            sprinkler.setGwOnOff(MainActivity.mSelectedValve.id, 1);
                            wateringMode = 0;
                            ((MainActivity) getActivity()).write(Constants.BleUUID.Property.ON_OFF);
                        }
                    } else if(getString(R.string.by_week_day).equals(item)){
                        mListener.onValveSettingEvent(Constants.CODE_BY_WD, item);
                        if(sprinkler.getGwOnOff(MainActivity.mSelectedValve.id)!=2) {
                            sprinkler.setGwOnOff(MainActivity.mSelectedValve.id, 2);
                            wateringMode = 1;
                            ((MainActivity) getActivity()).write(Constants.BleUUID.Property.ON_OFF);
                        }
                    }
                    dialogFragment.dismiss();
                }
            }
            @Override
            public void OnCancel(DialogFragment dialogFragment,int item) {
                Log.d(TAG, "OnCancel:"+item);
                // On cancel, the dialog's item index is stored as on/off value item + 1 and
                // written unconditionally, and the label and wateringMode follow it.
                sprinkler.setGwOnOff(MainActivity.mSelectedValve.id, item+1);
                mWateringMode.setSecondText(getString(item==0? R.string.by_frequency: R.string.by_week_day));
                wateringMode = item;
                ((MainActivity)getActivity()).write(Constants.BleUUID.Property.ON_OFF);
                mListener.onValveSettingEvent(item==0? Constants.CODE_BY_FREQ: Constants.CODE_BY_WD, "");
            }
        }).setLeftBtn(R.string.setting).setRightBtn(R.string.setting).setTitle(R.string.watering_mode).setMode(SettingDialog.DIALOG_MODE.ONE_BTN).setDefault(wateringMode);
        dialog.show(getActivity().getSupportFragmentManager(), "watering_mode");
    }

    /**
     * Moisture choices are the keys of Constants.Moisture.valueMap in its iteration order.
     * adjustDialog turns the 0-based position k of the chosen key into the stored value (k + 1) *
     * 10.
     */
    private void showAdjMosDialog(){
        ArrayList<String> arrayList = new ArrayList<>();
        for(Object entry : Constants.Moisture.valueMap.entrySet()) {
            String moisture = ((java.util.Map.Entry<String, Integer>) entry).getKey();
            arrayList.add(moisture);
        }
        adjustDialog(R.string.adjust_moisture, mMoistureDuration, arrayList);
    }

    private void showRainDelayAdjust(){
        String hours[] = getResources().getStringArray(R.array.rain_delay);
        ArrayList<String> arrayList = new ArrayList<>();
        for(String h : hours) {
            arrayList.add(h);
        }
        adjustDialog(R.string.rain_delay, mRainDelay, arrayList);
    }

    private void showWateringDuration(){
        String hours[] = getResources().getStringArray(R.array.eco_watering_duration);
        ArrayList<String> arrayList = new ArrayList<>();
        for(String h : hours) {
            arrayList.add(h);
        }
        adjustDialog(R.string.eco_watering_duration, mWateringDuration, arrayList);
    }

    private void showEcoPauseDuration(){
        String hours[] = getResources().getStringArray(R.array.eco_watering_duration);
        ArrayList<String> arrayList = new ArrayList<>();
        for(String h : hours) {
            arrayList.add(h);
        }

        adjustDialog(R.string.eco_pause, mPause, arrayList);
    }

    private void showManual(){
        String hours[] = getResources().getStringArray(R.array.manual);
        ArrayList<String> arrayList = new ArrayList<>();
        for(String h : hours) {
            arrayList.add(h);
        }
        adjustDialog(R.string.manual, mManual, arrayList);
    }

    /**
     * Shared picker for the manual, rain delay, eco duration, pause and moisture rows, told apart
     * by the identity of view. On confirm, the chosen label is mapped back to its stored number,
     * the property is written only when that number changed, and the row's second text becomes the
     * label. The current second text is the default, so view must be a CheckboxLinearLayout.
     */
    private void adjustDialog(int title, View view, ArrayList<String> choices){
        ArrayList<String> arrayList = new ArrayList<>();
        for(String c: choices)
        arrayList.add(c);
        SettingDialog dialog = SettingDialog.newInstance(arrayList, new SettingDialog.OnItemSelectedListener() {
            @Override
            public void OnItemSelected(String item) {
            }

            @Override
            public void OnItemSelectionConfirm(String item, DialogFragment dialogFragment,ArrayList<Boolean> selections){
                if(item!=null && !item.isEmpty()){
                    int i;
                    if(view == mManual){
                        String hours_item[] = getResources().getStringArray(R.array.manual);
                        for(i=0; i<hours_item.length; i++) {
                            if(hours_item[i].equals(item)){
                                // The manual duration is stored 1-based, so the first entry stores
                                // 1.
                                if(sprinkler.getGatewayManualDuration(MainActivity.mSelectedValve.id)!=(i+1)) {
                                    sprinkler.setGatewayManualDuration(MainActivity.mSelectedValve.id, (i+1));
                                    ((MainActivity)getActivity()).write(Constants.BleUUID.Property.MANUAL);

                                }
                                break;
                            }
                        }

                    } else if(view == mRainDelay){
                        String hours_item[] = getResources().getStringArray(R.array.rain_delay);
                        for(i=0; i<hours_item.length; i++) {
                            if(hours_item[i].equals(item)){
                                // Makes i 1-based. Entries 1 to 24 are stored directly as hours.
                                i++;
                                if(i<=24) {
                                    if(sprinkler.getRainyDelay(MainActivity.mSelectedValve.id)!=i) {
                                        sprinkler.setRainyDelay(MainActivity.mSelectedValve.id, i);
                                        ((MainActivity)getActivity()).write(Constants.BleUUID.Property.RAINY);
                                    }
                                } else {
                                    // entries past the first 24 are whole days
                                    i = 24 + ((i-24)*24);
                                    if(sprinkler.getRainyDelay(MainActivity.mSelectedValve.id)!=i) {
                                        sprinkler.setRainyDelay(MainActivity.mSelectedValve.id, i);
                                        ((MainActivity)getActivity()).write(Constants.BleUUID.Property.RAINY);
                                    }
                                }
                                break;
                            }
                        }
                    } else if(view == mWateringDuration){
                        String hours_item[] = getResources().getStringArray(R.array.eco_watering_duration);
                        for(i=0; i<hours_item.length; i++) {
                            if(hours_item[i].equals(item)){
                                // The 1-based position is stored as the eco duration; for example,
                                // the second entry stores 2.
                                i++;
                                if(sprinkler.getEcoDuration(MainActivity.mSelectedValve.id)!=i) {
                                    sprinkler.setEcoDuration(MainActivity.mSelectedValve.id, i );
                                    ((MainActivity)getActivity()).write(Constants.BleUUID.Property.ENERGY);
                                }
                                break;
                            }
                        }
                    } else if(view == mPause){
                        String hours_item[] = getResources().getStringArray(R.array.eco_watering_duration);
                        for(i=0; i<hours_item.length; i++) {
                            if(hours_item[i].equals(item)) {
                                // The 1-based position is stored as the pause duration, the same
                                // mapping as the eco duration.
                                i++;
                                if(sprinkler.getPauseDuration(MainActivity.mSelectedValve.id)!=i) {
                                    sprinkler.setPauseDuration(MainActivity.mSelectedValve.id, i);
                                    ((MainActivity)getActivity()).write(Constants.BleUUID.Property.ENERGY);
                                }
                                break;
                            }

                        }
                    } else if(view == mMoistureDuration){
                        // i counts keys until the chosen one. Example: the third key leaves i at
                        // 2, which becomes 3 * 10 = 30.
                        i = 0;
                        for(Object entry : Constants.Moisture.valueMap.entrySet()) {
                            String moisture = ((java.util.Map.Entry<String, Integer>) entry).getKey();
                            if(moisture.equals(item)) {
                                int moistureValue = sprinkler.getMoistureValue(MainActivity.mSelectedValve.id);
                                i++;
                                i = i*10;
                                if(moistureValue!=i){
                                    sprinkler.setMoistureValue(MainActivity.mSelectedValve.id, i);
                                    ((MainActivity)getActivity()).write(Constants.BleUUID.Property.HUMIDITY);
                                }
                                break;
                            }
                            i++;
                        }

                    }
                    // The row text is set to the chosen label whether or not a stored value
                    // changed.
                    if(view instanceof CheckboxLinearLayout) {
                        ((CheckboxLinearLayout)view).setSecondText(item);
                    } else {
                        ((TextView)view).setText(item);
                    }
                    dialogFragment.dismiss();
                }
            }
            @Override
            public void OnCancel(DialogFragment dialogFragment,int item) {

            }
        }).setTitle(title).setDefault(((CheckboxLinearLayout)view).getSecondText());
        dialog.show(getActivity().getSupportFragmentManager(), "adjust"+title);
    }
    /**
     * Routes clicks by view id to the same dialogs that OnClick opens for the rows.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.adjust_moisture: {
                showAdjMosDialog();
                break;
            }
            case R.id.rain_delay: {
                showRainDelayAdjust();
                break;
            }
            case R.id.watering_duration: {
                showWateringDuration();
                break;
            }
            case R.id.pause: {
                showEcoPauseDuration();
                break;
            }
            case R.id.watering_mode: {
                showWateringModeDialog();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Handles row switches. Each branch compares with the cached value first, so a write only
     * happens when the switch changes it. Program uses onOffValue = wateringMode + 1 when checked
     * and 0 when not, so re-enabling returns to the last mode.
     */
    @Override
    public void OnCheckedChanged(CheckboxLinearLayout layout, boolean isChecked){
        Log.d(TAG,"OnCheckedChanged:"+isChecked);
        if(layout.equals(mProgram)){
            int onOffValue = isChecked? wateringMode+1: 0;
            Log.d(TAG, "wateringMode:" + onOffValue);
            mWateringMode.setSecondText(getString(wateringMode == 0 ? R.string.by_frequency : R.string.by_week_day));
            Log.d(TAG, "onOffValue:"+onOffValue);
            if (sprinkler.getGwOnOff(MainActivity.mSelectedValve.id) != (onOffValue)) {
                sprinkler.setGwOnOff(MainActivity.mSelectedValve.id, onOffValue);
                ((MainActivity) getActivity()).write(Constants.BleUUID.Property.ON_OFF);
            }
            // Visibility is set to VISIBLE at the start of a fade-in and to GONE only at the end
            // of a fade-out, so both fades are visible.
            proSection.animate()
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            if (isChecked) {
                                proSection.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (!isChecked) {
                                proSection.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    })
                    .alpha(isChecked ? 1.0f : 0.0f);
        } else if(layout.equals(mMoisture)){
            // Moisture and eco toggles also enable or disable their dependent rows before writing.
            if(sprinkler.getMoisture(MainActivity.mSelectedValve.id)!=isChecked) {
                sprinkler.setMoisture(MainActivity.mSelectedValve.id, isChecked);
                mMoistureDuration.enable(isChecked);
                ((MainActivity)getActivity()).write(Constants.BleUUID.Property.HUMIDITY);
            }
        } else if(layout.equals(mEco)){
            if(sprinkler.getEco(MainActivity.mSelectedValve.id)!=isChecked) {
                sprinkler.setEco(MainActivity.mSelectedValve.id, isChecked);
                mWateringDuration.enable(isChecked);
                mPause.enable(isChecked);
                ((MainActivity)getActivity()).write(Constants.BleUUID.Property.ENERGY);
            }
        } else if(layout.equals(mManual)){
            // For the manual switch the one-second poll is stopped first, so updateSwitchBtn
            // cannot flip the row back before the device answers. Once the write completes,
            // waitForState polls until the device reports the new state, then monitor restarts the
            // poll.
            if (sprinkler.getGatewayManual(MainActivity.mSelectedValve.id) != isChecked) {
                btnSubscription.unsubscribe();

                sprinkler.setGatewayManual(MainActivity.mSelectedValve.id, isChecked);

                ((MainActivity) getActivity()).write(Constants.BleUUID.Property.MANUAL, new MainActivity.MyCallback() {
                    @Override
                    public void DoTask() {
                        waitForState(isChecked, () -> monitor());
                    }
                });
            }
        } else if(layout.equals(mRainDelay)){
            // The rain switch is written with an empty callback, so nothing waits for the device
            // to confirm it.
            if (sprinkler.getRainy(MainActivity.mSelectedValve.id) != isChecked) {
                sprinkler.setRainy(MainActivity.mSelectedValve.id, isChecked);

                ((MainActivity) getActivity()).write(Constants.BleUUID.Property.RAINY, new MainActivity.MyCallback() {
                    @Override
                    public void DoTask() {
                    }
                });
            }
        }
    }

    /**
     * Fails fast when the host does not implement OnFragmentInteractionListener, because mListener
     * is used without a null check.
     */
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Cleared so the fragment holds no reference to the host after it is detached.
     */
    public void onDetach() {
        super.onDetach();
        Log.d(TAG, "onDetach");
        mListener = null;
    }


    /**
     * Shows a progress dialog and polls every Constants.WAIT_FOR_STATUS_CHANGE milliseconds.
     * takeWhile stops as soon as isStatusChanged matches mode, or once x reaches 10. Both the
     * error path and completion dismiss the dialog and run myCallback. The poll is also bound to
     * the fragment's PAUSE event.
     */
    private void waitForState(boolean mode, MainActivity.MyCallback myCallback) {
        ((MainActivity)getActivity()).showProgressDialog(R.string.reading);

        // poll every 500 ms, for at most about 5 seconds
        Observable.interval(Constants.WAIT_FOR_STATUS_CHANGE, TimeUnit.MILLISECONDS)
                .takeWhile(x -> {
                    Log.d(TAG, "takeWhile:" + x);
                    if (isStatusChanged(mode)) {
                        Log.d(TAG, "status is changed as desire");
                        return false;
                    }
                    Log.d(TAG, "status hasn't been changed");
                    return x < 10;
                })
                .compose(this.bindUntilEvent(FragmentEvent.PAUSE))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(x -> Log.d(TAG, "next:" + String.valueOf(x)), e -> {
                    Log.e(TAG, "err:" + e.getMessage());
                    ((MainActivity)getActivity()).dismissProgressDialog();
                    myCallback.DoTask();
                }, () -> {
                    Log.d(TAG, "complete");
                    ((MainActivity)getActivity()).dismissProgressDialog();
                    myCallback.DoTask();
                });
    }

    /**
     * A manual run counts as active when the valve's first byte is 01 or 02 and the following four
     * bytes are not all zero. The method returns whether that matches mode, and returns false
     * while there is no manual record.
     */
    private boolean isStatusChanged(boolean mode) {
        int valve = MainActivity.mSelectedValve.id;

        if(mManual!=null && sprinkler.getManualEC06()!=null) {
            Log.d(TAG, "isStatusChanged: manualValue=" + DataUtils.bytesToHex(sprinkler.getManualEC06()));
            boolean test = (sprinkler.getManualEC06()[valve*5] & 0xFF)==0x01 || (sprinkler.getManualEC06()[valve*5] & 0xFF)==0x02;
            if(test){
                byte[] byteArray = sprinkler.getManualEC06();
                test = !DataUtils.bytesToHex(ByteUtils.subbytes(byteArray, valve*5 + 1, (valve*5 + 5))).equals("00000000");
            }
            return mode==test;
        }
        return false;
    }

    private void waitForStateRainDelay(boolean mode, MainActivity.MyCallback myCallback) {
        ((MainActivity)getActivity()).showProgressDialog(R.string.reading);

        Observable.interval(Constants.WAIT_FOR_STATUS_CHANGE, TimeUnit.MILLISECONDS)
                .takeWhile(x -> {
                    Log.d(TAG, "waitForStateRainDelay takeWhile:" + x);
                    if (isStatusChangedRainDelay(mode)) {
                        Log.d(TAG, "waitForStateRainDelay is changed as desire");
                        return false;
                    }
                    Log.d(TAG, "waitForStateRainDelay hasn't been changed");
                    return x < 10;
                })
                .compose(this.bindUntilEvent(FragmentEvent.PAUSE))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(x -> {
                    Log.d(TAG, "next:" + String.valueOf(x));
                    ((MainActivity)getActivity()).dismissProgressDialog();
                    myCallback.DoTask();
                }, e -> {
                    Log.e(TAG, "err:" + e.getMessage());
                    ((MainActivity)getActivity()).dismissProgressDialog();
                }, () -> {
                    Log.d(TAG, "complete");
                    ((MainActivity)getActivity()).dismissProgressDialog();
                });
    }

    private boolean isStatusChangedRainDelay(boolean mode) {
        int valve = MainActivity.mSelectedValve.id;


        if(mRainDelay!=null) {
            byte[] rainDelayInfo = sprinklerManager.getSprinklerRainDelayInfo(((MainActivity)getActivity()).getCurrentMacAddress());
            if(rainDelayInfo!=null) {
                boolean test = fromByteArray(ByteUtils.subbytes(rainDelayInfo, valve * 4, (valve * 4 + 4)))>0;
                return mode == test;
            }
        }
        return false;
    }

    /**
     * Starts the one-second refresh each time the fragment resumes. The poll is bound to PAUSE, so
     * it ends when the fragment pauses.
     */
    @Override
    public void onResume() {
        super.onResume();
        monitor();
    }

    /**
     * Replaces any earlier poll, then on every tick on the main thread mirrors the manual state
     * first and refreshes the sensor and status after. Errors are ignored.
     */
    private void monitor(){
        if(btnSubscription!=null) btnSubscription.unsubscribe();
        btnSubscription = Observable.interval(1000, TimeUnit.MILLISECONDS)
                .compose(this.bindUntilEvent(FragmentEvent.PAUSE))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Long>() {
                    @Override
                    public void onCompleted(){}
                    @Override
                    public void onError(Throwable e){}
                    @Override
                    public void onNext(Long x) {
                        updateSwitchBtn();
                        updateSensor();
                    }
                });

    }

    /**
     * Refreshes at once when the fragment becomes visible instead of waiting for the next tick.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser) {
            updateSensor();
        }
    }

    int fromByteArray(byte[] bytes) {
        return ByteBuffer.wrap(bytes).getInt();
    }

    /**
     * Uses the same active rule as isStatusChanged. When the result differs from
     * preManualBtnState, the row is updated through setCheckedNoLinsten so OnCheckedChanged does
     * not write it back. The cached sprinkler value is updated too, so later comparisons in
     * OnCheckedChanged see the device state.
     */
    private void updateSwitchBtn(){
        if(MainActivity.mSelectedValve == null) {
            return;
        }
        int valve = MainActivity.mSelectedValve.id;
        if(mManual!=null) {

            if(sprinkler.getManualEC06()!=null) {
                byte[] out = sprinkler.getManualEC06();
                Log.d(TAG, "manualValue=" + DataUtils.bytesToHex(out));
                boolean test = (out[valve*5] & 0xFF) == 0x01 || (out[valve*5] & 0xFF)==0x02 ;
                if (test) {
                    test = !DataUtils.bytesToHex(ByteUtils.subbytes(out, valve*5 + 1, (valve*5 + 5))).equals("00000000");
                }

                if (preManualBtnState != test) {
                    preManualBtnState = test;
                    Log.d(TAG, "mManual setCheckedNoLinsten=" + test);
                    mManual.setCheckedNoLinsten(test);
                    sprinkler.setGatewayManual(valve, test);
                }
            }
        }

    }
}
