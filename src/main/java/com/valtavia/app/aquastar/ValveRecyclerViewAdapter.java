/*
 * Binds one sprinkler's valve items into RecyclerView rows: row 0 also shows the controller's
 * name, BLE signal and battery, and every row shows the sensor signal and battery for its position
 * plus the valve's name and picture. The constructor resolves that sprinkler once, from the first
 * item's MAC address through the SprinklerManager singleton, and each bind reads this shared
 * object. Clicks and the current-device check go through ValveInteractionListener. A private
 * chain, updateValveStatus then frequency, turns the sprinkler's manual-timer bytes, rain-delay
 * bytes, mode, weekly cycles, moisture and battery readings into a status label and value written
 * to two TextViews.
 */
package com.valtavia.app.aquastar;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valtavia.app.aquastar.data.MyCycle;
import com.valtavia.app.aquastar.data.SprinklerContent;
import com.valtavia.app.aquastar.data.SprinklerManager;
import com.valtavia.app.aquastar.data.ValveContent;
import com.valtavia.app.aquastar.ui.AnimateFirstDisplayListener;
import com.valtavia.app.aquastar.utils.ByteUtils;
import com.valtavia.app.aquastar.utils.DataUtils;
import com.valtavia.app.aquastar.utils.DateUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Row layout is the same for every position; only position 0 gets the controller header, and all
 * per-row values are reset on each bind because holders are recycled.
 */
public class ValveRecyclerViewAdapter extends RecyclerView.Adapter<ValveRecyclerViewAdapter.ViewHolder> {
    private static final String TAG = ValveRecyclerViewAdapter.class.getSimpleName();
    /**
     * Kept as the list passed in; getItemCount and every bind read it directly.
     */
    private final List<ValveContent.ValveItem> mValues;
    private final ValveInteractionListener mListener;
    SprinklerManager mSprinklerManager;
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    /**
     * Fallback pictures picked by position modulo the list size, so position 5 gets index 5 % 4 =
     * 1, which is valve_2.
     */
    private final List<Integer> mDefaultPic;

    /**
     * Sorts cycles in ascending order of watering start time, each computed against the same
     * calendar. frequency sorts with this before scanning, so the earliest qualifying cycle is
     * found first.
     */
    class MyCycleCompare implements Comparator<MyCycle> {
        Calendar mCalendar;

        MyCycleCompare(Calendar calendar) {
            this.mCalendar = calendar;
        }

        @Override
        public int compare(MyCycle item1, MyCycle item2) {
            // Long.compare avoids the overflow that subtracting two millisecond values and casting
            // to int could cause.
            return Long.compare(item1.wateringStartTimeInMillis(mCalendar), item2.wateringStartTimeInMillis(mCalendar));
        }
    }

    Context mContext;
    private DisplayImageOptions contentImageOptions;

    SprinklerContent.Sprinkler sprinkler;

    /**
     * items must not be empty because items.get(0) is read. Only the first item's MAC address is
     * used, so every row is shown against that one sprinkler.
     */
    public ValveRecyclerViewAdapter(Context context, List<ValveContent.ValveItem> items, ValveInteractionListener listener) {
        mContext = context;
        mValues = items;
        mListener = listener;

        mDefaultPic = new ArrayList<>();
        mDefaultPic.add(R.drawable.valve_1);
        mDefaultPic.add(R.drawable.valve_2);
        mDefaultPic.add(R.drawable.valve_3);
        mDefaultPic.add(R.drawable.valve_4);

        // resetViewBeforeLoading clears a recycled ImageView before a new load, so it cannot
        // briefly show another row's picture. RGB_565 uses 2 bytes per pixel instead of the 4 of
        // ARGB_8888, and considerExifParams applies the image's EXIF orientation.
        contentImageOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        mSprinklerManager = SprinklerManager.Companion.getInstance(context);
        // Looked up once here; the bind and status code read sprinkler without a null check, so
        // this lookup has to succeed.
        sprinkler = mSprinklerManager.getSprinklerByMacAddress(items.get(0).sprinklerMacAddress);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so layout params resolve.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_valve_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        // controller (sprinkler)
        if (position == 0) {
            // The controller header must be made visible here and hidden for other positions,
            // since a holder first bound at position 0 can later be reused for any row.
            holder.mBleStatusView.setVisibility(View.VISIBLE);

            holder.mDeviceName.setText(sprinkler.name);

            // TextUtils.isEmpty is true for null or empty, so either result from getCurrentDevice
            // shows a zero-signal icon, "--%" and an empty battery icon instead of the sprinkler's
            // values.
            if (TextUtils.isEmpty(mListener.getCurrentDevice())) {
                holder.mBle.setImageResource(R.drawable.ble_signal_0);
                holder.mBt.setText("--%");
                holder.mBt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bt_0, 0, 0, 0);
            } else {
                holder.mBle.setImageResource(sprinkler.getBleRssiPic());
                holder.mBt.setText(sprinkler.getBleBattValue());
                holder.mBt.setCompoundDrawablesWithIntrinsicBounds(sprinkler.getBleBattResId(), 0, 0, 0);
            }
        } else {
            // Hiding with GONE removes the header's space entirely for non-controller rows.
            holder.mBleStatusView.setVisibility(View.GONE);
        }

        // sensor
        if (TextUtils.isEmpty(mListener.getCurrentDevice())) {
            // INVISIBLE keeps the sensor block's layout space. The placeholder icon and text are
            // still set so a recycled row cannot keep another row's values.
            holder.mSensorRssiIv.setVisibility(View.INVISIBLE);
            holder.mSensorBatt.setVisibility(View.INVISIBLE);
            holder.mSensorRssiIv.setImageResource(R.drawable.picto_wifi_0);
            holder.mSensorBatt.setText("--%");
            holder.mSensorBatt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bt_0, 0, 0, 0);
        } else {
            // A zero from the sprinkler falls back to the value from the last scan result, if any.
            int sensorRssi = sprinkler.getSensorRssi(position) == 0 && sprinkler.getScanResult() != null ? sprinkler.getScanResult().sensorRssi(position) : sprinkler.getSensorRssi(position);
            // Same fallback for the battery value: for example, when getSensorBatt(3) is 0 and a
            // scan result exists, that result's sensorBatt(3) is used; with no scan result the 0
            // stays.
            int sensorBatt = sprinkler.getSensorBatt(position) == 0 && sprinkler.getScanResult() != null ? sprinkler.getScanResult().sensorBatt(position) : sprinkler.getSensorBatt(position) ;
            // RSSI values 240..242 hide the battery indicator
            if (sensorRssi != 240 && sensorRssi != 241 && sensorRssi != 242) {
                holder.mSensorRssiIv.setVisibility(View.VISIBLE);
                holder.mSensorBatt.setVisibility(View.VISIBLE);
            } else {
                // The signal icon is visible in both branches; only the battery text changes
                // visibility.
                holder.mSensorRssiIv.setVisibility(View.VISIBLE);
                holder.mSensorBatt.setVisibility(View.INVISIBLE);
            }
            // DataUtils.signal2pic maps the raw value to a drawable; 240 to 242 are passed to it
            // as well.
            holder.mSensorRssiIv.setImageResource(DataUtils.signal2pic(sensorRssi));
            // A battery value of 238 is shown as "0%" with the empty icon instead of going through
            // battery2pic and printing 238%.
            if (sensorBatt == 238) {
                holder.mSensorBatt.setText("0%");
                holder.mSensorBatt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bt_0, 0, 0, 0);
            } else {
                holder.mSensorBatt.setText(sensorBatt + "%");
                holder.mSensorBatt.setCompoundDrawablesWithIntrinsicBounds(DataUtils.battery2pic(sensorBatt), 0, 0, 0);
            }
        }

        // Sensor block visibility is only set when a scan result exists; otherwise the row keeps
        // whatever visibility its recycled view last had.
        if (sprinkler.getScanResult() != null) {
            holder.mSensor.setVisibility(sprinkler.getScanResult().hasSensor() ? View.VISIBLE : View.GONE);
        }

        holder.mValve.setVisibility(View.VISIBLE);

        // valve
        holder.mItem = mValues.get(position);
        // mItem is set before the listeners are attached. The listeners read holder.mItem when
        // clicked, so they always act on the item most recently bound to this holder.
        holder.mValveName.setText(mValues.get(position).getName());
        // Tapping the name and tapping the edit button both lead to onEditClick; the picture and
        // the enter button both lead to onDetailClick.
        holder.mValveName.setOnClickListener(v -> {
            if (null != mListener) {
                mListener.onEditClick(holder.mItem);
            }
        });

        holder.mEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    mListener.onEditClick(holder.mItem);
                }
            }
        });

        holder.mPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    mListener.onDetailClick(holder.mItem);
                }
            }
        });

        holder.mEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    mListener.onDetailClick(holder.mItem);
                }
            }
        });

        // With no picture path, any pending load on this ImageView is cancelled first so a late
        // image from an earlier bind cannot replace the default picture.
        if (TextUtils.isEmpty(mValues.get(position).pic)) {
            ImageLoader.getInstance().cancelDisplayTask(holder.mPic);
            holder.mPic.setImageResource(mDefaultPic.get(position%(mDefaultPic.size())));
        } else {
            ImageLoader.getInstance().displayImage(mValues.get(position).pic, holder.mPic, contentImageOptions, animateFirstListener);
        }

        // Both status views are hidden on every bind, so nothing in this method displays the
        // status produced by updateValveStatus.
        holder.mValveTitle.setVisibility(View.GONE);
        holder.mValveStatus.setVisibility(View.GONE);

    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Checks run in priority order: an active manual timer, then an active rain delay, then off,
     * and finally frequency, which may overwrite the off text. manualEC06 is read as 5 bytes per
     * valve (1 mode byte, 4 time bytes) and rainDelayInfo as 4 bytes per valve. If either array is
     * null, the method returns and both TextViews are left unchanged.
     */
    private void updateValveStatus(int id, TextView mState, TextView mValue) {

        Log.d("lai_test", "=========  id:" + id);

        if (sprinkler.getManualEC06() == null || sprinkler.getRainDelayInfo() == null) {
            Log.d("lai_test", "could not update =========  id:" + id);
            return;
        }

        // Masking with 0xFF reads the signed byte as 0..255, so a mode byte above 127 is not
        // negative.
        int manual = (sprinkler.getManualEC06()[id * 5]&0xFF);
        Log.d("lai_test", "getManualEC06 index:" + id + ", manualFirstByte:" + manual);

        // The 4 time bytes follow the mode byte: for id 2 the range runs from index 11 up to 15,
        // giving bytes 11 to 14. Their hex form is compared against 8 zero digits below.
        byte[] timer_time_byte = ByteUtils.subbytes(sprinkler.getManualEC06(), id*5 + 1, id*5 + 5);

        Log.d("lai_test", "getManualEC06 index:" + id + ", time:" + DataUtils.bytesToHex(timer_time_byte));
        Log.d("lai_test", "sprinkler.getRainDelayInfo()" + DataUtils.bytesToHex(sprinkler.getRainDelayInfo()));

        // A manual state needs mode 1 or 2 and a non-zero time; mode 1 with an all-zero time falls
        // through to the later checks.
        if (  (manual == 1 || manual == 2) &&
                !DataUtils.bytesToHex(timer_time_byte).equals("00000000")) {

            // 在此之後還剩多少秒
            long timer_time = DateUtils.convertSeconds(timer_time_byte);
            Log.d("lai_test", "timer_time:" + timer_time);
            // convertSeconds yields epoch seconds, so subtracting the current epoch seconds gives
            // the time left. The result is negative once the timer time has passed, which is why
            // the seconds field is clamped to 0 below.
            long time_remain = timer_time - System.currentTimeMillis()/1000L;
            Log.d("lai_test", "time remain(sec):" + time_remain);
            // Element 0 picks the seconds-only format when it is 0 and the two-field format
            // otherwise. Element 1 fills the seconds slot.
            int[] timeArr = DateUtils.splitToComponentTimesNoHour(time_remain);

            String mValueStr = "";

            if (timeArr[0] == 0) {
                mValueStr = String.format(mContext.getString(R.string.valve_status_manual_remain_time_format_sec_only).toString(), timeArr[1] < 0 ? 0: timeArr[1] );
            } else {
                mValueStr = String.format(mContext.getString(R.string.valve_status_manual_remain_time_format).toString(), timeArr[0] , timeArr[1] < 0 ? 0: timeArr[1]);
            }

            mState.setText(R.string.valve_status_state_1);
            mValue.setText(mValueStr);
            return;
        }

        // This valve's 4 rain-delay bytes, for example indexes 4 to 7 for id 1.
        byte[] rain_delay_time_byte = ByteUtils.subbytes(sprinkler.getRainDelayInfo(), id*4, id*4+4);
        // All three must hold: the mode from getGwOnOff is above 0, the rainy flag is set, and the
        // delay time is non-zero.
        if (sprinkler.getGwOnOff(id) > 0 &&
                sprinkler.getRainy(id) &&
                !DataUtils.bytesToHex(rain_delay_time_byte).equals("00000000")) {
            // 今天是第幾天
            Log.d("lai_test", "time:" + DataUtils.bytesToHex(rain_delay_time_byte));

            long time = DateUtils.convertSeconds(rain_delay_time_byte);
            Calendar calendar = Calendar.getInstance();
            // The seconds value is multiplied by 1000 as a long, because Calendar works in
            // milliseconds.
            calendar.setTimeInMillis(time * 1000l);
            // Only the day of year is compared. A different day selects the format without "2" in
            // its name, while the same day selects format2.
            int rainDay = calendar.get(Calendar.DAY_OF_YEAR);
            int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);

            SimpleDateFormat sdf;

            // The 24-hour or 12-hour pattern follows the device's system setting.
            if (DateFormat.is24HourFormat(mContext)) {
                sdf = new SimpleDateFormat(mContext.getString(rainDay != today ? R.string.valve_rain_delay_date_format_24h : R.string.valve_rain_delay_date_format2_24h));
            } else {
                sdf = new SimpleDateFormat(mContext.getString(rainDay != today ? R.string.valve_rain_delay_date_format : R.string.valve_rain_delay_date_format2));
            }

            mState.setText(R.string.valve_status_state_3);
            mValue.setText(sdf.format(calendar.getTime()));
            return;
        }

        boolean pOnOff = sprinkler.getGwOnOff(id) > 0;

        Log.d("lai_test", "getGatewayManual id=" + id + ", pOnOff:" + pOnOff + ", manualFirstByte:" + manual);

        // There is no return after setting "off", so frequency always runs next and any branch it
        // matches replaces this text.
        if (
                (manual == 0 || DataUtils.bytesToHex(timer_time_byte).equals("00000000")) &&
                !pOnOff
        ) {
            mState.setText(R.string.valve_status_state_2);
            mValue.setText(R.string.off);
        }

        frequency(id, mState, mValue);
    }

    // 灑水排程頻率
    private void frequency(int id, TextView mState, TextView mValue) {
        Log.d(TAG, "frequency");

        ValveContent.ValveItem valveItem = sprinkler.valves.get(id);

        boolean eco = sprinkler.getEco(id);

        long tmp_now = DateUtils.getCurTime();
        // timeShift is added to the stored start here and subtracted again when b12 is formatted,
        // so both comparisons and display use the same base.
        long a3_1_1 = sprinkler.getGwStartTime(id)+DateUtils.timeShift();
        Log.d(TAG, "tmp_now:" + tmp_now +", a3_1_1:" + a3_1_1);

        // b1 is the seconds elapsed since the start. b2 turns the frequency from hours into
        // seconds, and b3 turns the duration from minutes into seconds.
        long b1 = tmp_now - a3_1_1;
        long b2 = sprinkler.getGwFreq(id)*60*60;
        long b3 = sprinkler.getGwDuration(id)*60;

        Log.d(TAG, "b2:" + b2 + ", b3:" + b3);

        // The duration cannot exceed the period: a frequency of 1 h (3600) with a duration of 90
        // min (5400) gives b3 = 3600.
        if (b3 > b2) {
            b3 = b2;
        }

        // b4 is the offset into the current period and b5 the watering time left in it, negative
        // once past. For b1 = 4000, b2 = 3600, b3 = 1200: b4 = 400 and b5 = 800.
        long b4 = b1%b2;
        long b5 = b3 - b4;
        // b6 is one eco watering burst in seconds and b7 the pause after it; with eco off the
        // pause is forced to 0.
        long b6 = sprinkler.getEcoDuration(id)*60;

        long b7 = sprinkler.getPauseDuration(id)*60;

        if (!eco) {
            b7 = 0;
        }

        // b8 is one burst plus its pause, and b9 the position inside it. For example, b6 = 300 and
        // b7 = 120 give b8 = 420, and b4 = 400 gives b9 = 400.
        long b8 = (b6 + b7);
        long b9 = b4%b8;

        Log.d(TAG, "b1:" + b1+ ", b2:" + b2 + ", b3:" + b3 +", b4:" + b4 + ", b5:" + b5 + ", b7:" + b7 + ", b8:" + b8);

        // Burst time left, clamped to 0..b5. With b9 = 400 and b6 = 300 this is -100, which
        // becomes 0.
        long b10 = b6 - b9;

        if (b10 < 0) {
            b10 = 0;
        } else if (b10 > b5) {
            b10 = b5;
        }

        // Pause time left. Continuing the example, 120 - (400 - 300) = 20 s. While still inside
        // the burst (b9 < b6) the result exceeds b7 and is set to 0. It is also capped at b5.
        long b11 = b7 - (b9 - b6);

        if (b11 > b7) {
            b11 = 0;
        } else if (b11 > b5){
            b11 = b5;
        }

        // Next period start: the configured start if it lies in the future, otherwise now + b2 -
        // b4. For example, now 10000, b2 3600 and b4 400 give 13200.
        long b12 = tmp_now < a3_1_1 ? a3_1_1 : tmp_now + b2 - b4;

        Log.d(TAG, "b4:" + b4 + ", b5:" + b5 + ", b10:" + b10);

        long b13 = 0l;
        // b13 is 0 outside the watering window (b4 or b5 not positive). Inside it, b13 is 1 when
        // burst time remains and the start has passed, and 2 otherwise.
        if (b4 > 0l &&
                b5 > 0l){
            if (b5 > 0l &&
                    b10 > 0l &&
                    tmp_now > a3_1_1){
                b13 = 1l;
            } else {
                b13 = 2l;
            }
        } else {
            b13 = 0l;
        }

        Calendar myCalendar = Calendar.getInstance();
        // Calendar.DAY_OF_WEEK runs 1 (Sunday) to 7, so cal_day is 0 for Sunday through 6 for
        // Saturday, matching the getWeekday arrays.
        int cal_day = myCalendar.get(Calendar.DAY_OF_WEEK) - 1;

        // Sorting a copy leaves the valve's own cycle list in its stored order. The valve is
        // looked up by id in sprinkler.valves.
        List<MyCycle> myCycles = new ArrayList<MyCycle>(sprinkler.valves.get(id).myCycles);
        Collections.sort(myCycles, new MyCycleCompare(myCalendar));

        Log.d("valve_status_state_9", "myCycles.size():" + myCycles.size());

        long now     = System.currentTimeMillis() /1000L;

        // Minutes and seconds since local midnight; 13:05:20 gives now_min 785 and now_sec 47120.
        int now_min = DateUtils.getHour(now) * 60 + DateUtils.getMin(now);
        int now_sec = now_min*60 + DateUtils.getSec(now);

        long c9 = 0l;
        long c4 = 0l;
        long c5 = 0l;
        long c6 = 0l;
        long c7 = 0l;

        boolean find = false;

        // Finds the first enabled cycle on today's weekday whose window contains now. It uses the
        // same burst and pause formulas as the interval schedule, measured from the cycle start:
        // c4 is the time left in the cycle, c5 the offset into the burst plus pause, c6 the burst
        // time left and c7 the pause time left.
        Iterator it = myCycles.iterator();
        while(it.hasNext()){

            MyCycle item = (MyCycle)it.next();
            int starttime = item.hour*60 + item.minute;
            int endtime = starttime + item.duration;

            // Despite its name, this holds the following day's index; 6 (Saturday) wraps to 0.
            int today = ((cal_day+1)>=7) ? 0 : cal_day+1;

            // shift the current time by one day for cycles that run past midnight
            if ( endtime*60 > 1440 &&
                  now_min+1440 < endtime &&
                  item.getWeekday()[today] == true )
            {
                // now_sec is not reset inside the loop, so each cycle that matches this test adds
                // another day to it.
                now_sec = now_sec + 1440*60;
            }

            if (item.cycleEnable &&
                    item.getWeekday()[cal_day]) {

                if (now_sec >= starttime *60 &&
                        now_sec < endtime *60 ) {

                    // Duration is in minutes. For a 06:00 cycle of 30 min at 06:10:00: c4 = 1800 -
                    // 600 = 1200. With b6 300 and b7 120, c5 = 600 % 420 = 180, so c6 = 120 and c7
                    // = 240, which exceeds b7 and becomes 0; the result is c9 = 1.
                    c4 = (item.duration*60 - (now_sec - starttime*60));
                    c5 = (now_sec - starttime *60)%(b6 + b7);
                    c6 = b6 - c5;

                    if (c6 < 0) {
                        c6 = 0;
                    } else if (c6 > c4) {
                        c6 = c4;
                    }

                    Log.d("valve_status_state_10", "c5:" + c5 + ", b6:" + b6 + ", b7:" + b7);
                    c7 = b7 - ((c5 - b6));

                    if (c7 > b7) {
                        c7 = 0;
                    } else if (c7 > c4){
                        c7 = c4;
                    }

                    Log.d("valve_status_state_10", "c4:" + c4 + ", c5:" + c5 + ", c6:" + c6 + ", c7:" + c7);

                    if (c4 > 0 &&
                            c6 > 0 &&
                            now_sec > starttime * 60){
                        c9 = 1;
                    } else {
                        c9 = 2;
                    }

                    find = true;

                    break;
                }
            }
        }
        // c9 stays 0 when no cycle window contains now, which is what selects state 8 or 15 below.
        if (!find) {
            c9 = 0;
        }

        Log.d("valve_status_state_10", "c9:" + c9);

        boolean mois_up = false;

        long markTime = 0l;

        Calendar date = Calendar.getInstance();

        // This formatter is used only for log output.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy EE HH:mm");
        Log.d("valve_status_state_8", "current day:" + sdf.format(myCalendar.getTime()));

        //week
        for (int i=0; i<=7; i++) {

            int cycle_day = (date.get(Calendar.DAY_OF_WEEK) - 1);

            Log.d("valve_status_state_8", "checking dayIndex:" + (cycle_day));
            Log.d("valve_status_state_8", "TimeInMillis:" + date.getTimeInMillis());
            Log.d("valve_status_state_8", "Time is " + sdf.format(date.getTime()));

            Iterator wateringCycles = myCycles.iterator();
            boolean cycleFound = false;

            // 瀏尋排程, cycle是否啟用
            while(wateringCycles.hasNext()){
                MyCycle cycle = (MyCycle)wateringCycles.next();
                // markTime is overwritten for every cycle inspected, so it must be cleared below
                // when none qualifies; otherwise a rejected cycle's time would be used.
                markTime = cycle.wateringStartTimeInMillis(date);

                Log.d("valve_status_state_8", cycle.toString(mContext));
                Log.d("valve_status_state_8", "wateringStartTime:" + markTime);
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(markTime);
                Log.d("valve_status_state_8", "wateringStartTime:" + sdf.format(calendar.getTime()));

                if (!cycle.isWateringDay(cycle_day)) {
                    Log.d("valve_status_state_8", "不是灑水日");
                    continue;
                } else if (!cycle.cycleEnable) {
                    Log.d("valve_status_state_8", "開關沒開");
                    continue;
                }
                else if (markTime < myCalendar.getTimeInMillis()) {
                    continue;
                }
                else {
                    Log.d("valve_status_state_8", "set nextCycleStartTime:" + markTime);
                    cycleFound = true;
                    break;
                }
            }

            // no usable cycle on this day
            if (!cycleFound) {
                markTime = 0l;
            }

            Log.d("valve_status_state_8", "nextCycleStartTime:" + markTime);

            // Moves date to the next day's midnight, and the next pass computes start times from
            // that day.
            if (markTime == 0) {
                date.set(Calendar.HOUR_OF_DAY, 0);
                date.set(Calendar.MINUTE, 0);
                date.set(Calendar.SECOND, 0);
                date.set(Calendar.MILLISECOND, 0);
                date.add(Calendar.DAY_OF_MONTH, 1);
            } else {
                break;
            }
        }

        long d1 = markTime;
        // Weekday of the day the loop stopped on, 0 for Sunday; it is passed to getWeekday plus 1.
        // If no cycle was found, d1 is 0 and the empty-cycle text is shown.
        int dayIndex = date.get(Calendar.DAY_OF_WEEK) - 1;



        int b6_1 = (sprinkler.getMoisture(id) == true) ? 1: 0;
        int b6_2 = sprinkler.getMoistureValue(id);
        // Humidity uses the same zero-falls-back-to-scan-result rule as the sensor values;
        // sensorMumidity is called as named.
        int b6_3 = sprinkler.getSensorHumidity(id) == 0 && sprinkler.getScanResult() != null ? sprinkler.getScanResult().sensorMumidity(id) : sprinkler.getSensorHumidity(id);

        Log.d(TAG, "A6_1:" + b6_3 + ", A6_2:" + b6_2);

        // The moisture stop applies only when it is enabled and humidity is at or above the
        // threshold; for example, 45 against a threshold of 40 sets mois_up.
        mois_up = (b6_1 == 1 && b6_3 >= b6_2);

        boolean a1 = sprinkler.getGatewayManual(id);
        boolean a2 = (sprinkler.getGwOnOff(id) > 0);
        boolean a4 = sprinkler.getRainy(id); // 是否正在下雨

        int a3 = sprinkler.getGwOnOff(id);

        Log.d(TAG, "a1:" + a1 + ", a2:" + a2 + ", a4:" + a4 + ", a3:" + a3 + ", mois_up:" + mois_up + ", b13:" + b13 + ", a6:" + b6_1);

        // Base st_num: 1 when manual, 2 when neither manual nor on, otherwise 0; then 3 when on
        // and rainy without manual. These cases write no text here.
        int st_num = !a1 && !a2 ? 2: (a1 ? 1: 0);
        st_num = !a1 && a2 && a4 ? 3: st_num;

        // Mode 1 branches read the interval result b13; mode 2 branches further down read the
        // weekly result c9 and the next start d1.
        if (!a1 && a2 && !a4 && a3 == 1) {
            if (b13 == 0) {
                st_num = 4;
                String weekday = DateUtils.getWeekday(b12-DateUtils.timeShift());
                int hour = DateUtils.getHour(b12-DateUtils.timeShift());
                int min = DateUtils.getMin(b12-DateUtils.timeShift());

                mState.setText(R.string.valve_status_state_4);
                mValue.setText(weekday + " " + DateUtils.getTime(mContext, hour, min));
            }
        }

        if (!a1 && a2 && !a4 && a3 == 1 && !mois_up) {
            if (b13 == 1) {
                st_num = 5;
                mState.setText(R.string.valve_status_state_5);
                // b5 in seconds: 800 shows as 13 min 20 s, while 45 uses the seconds-only format
                // because min is 0.
                int total = (int)b5;
                int min = total/60;
                int sec = (total%60);
                mValue.setText(min == 0 ? String.format(mContext.getString(R.string.valve_status_manual_remain_time_format_sec_only).toString(),sec) :
                        String.format(mContext.getString(R.string.valve_status_manual_remain_time_format).toString(), min , sec));
            }
        }

        if (!a1 && a2 && !a4 && a3 == 1 && !mois_up) {
            if (b13 == 2) {
                st_num = 6;
                mState.setText(R.string.valve_status_state_6);
                int total = (int)b11;
                int min = total/60;
                int sec = total%60;
                mValue.setText(min == 0 ? String.format(mContext.getString(R.string.valve_status_manual_remain_time_format_sec_only).toString(),sec) :
                        String.format(mContext.getString(R.string.valve_status_manual_remain_time_format).toString(), min , sec));
            }
        }

        // While watering would be due but moisture is at threshold, the threshold percentage is
        // shown instead of a time.
        if (!a1 && a2 && !a4 && a3 == 1 && mois_up) {
            if (b13 != 0) {
                st_num = 7;
                mState.setText(R.string.valve_status_state_7);

                mValue.setText(b6_2 + "%");
            }
        }

        if (!a1 && a2 && !a4 && a3 == 2) {

            if (c9 == 0) {
                st_num = 8;
                mState.setText(R.string.valve_status_state_8);
                if (d1 != 0) {

                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(d1);

                    // The weekday comes from dayIndex; hour and minute come from d1 in local time.
                    mValue.setText(DateUtils.getWeekday(dayIndex+1) + " " + DateUtils.getTime(mContext, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)));
                } else {
                    mValue.setText(R.string.empty_cycle);
                }
            }
        }

        Log.d("lai_test_9","a1:" + a1 + ", a2=" + a2 + ", a3:" + a3 + ", a4:" + a4 + ", mois_up:" + mois_up + ", c9:" + c9);

        if (!a1 && a2 && !a4 && a3 == 2 && !mois_up) {
            if (c9 == 1) {
                st_num = 9;
                mState.setText(R.string.valve_status_state_9);
                int total = (int)c4;
                int min = total/60;
                int sec = (total%60);


                Log.d("valve_status_state_9", "c4:" + c4 + ", min:" + min + ", sec:" + sec);
                mValue.setText(min == 0 ? String.format(mContext.getString(R.string.valve_status_manual_remain_time_format_sec_only).toString(),sec) :
                        String.format(mContext.getString(R.string.valve_status_manual_remain_time_format).toString(), min , sec));
            }
        }

        if (!a1 && a2 && !a4 && a3 == 2 && !mois_up) {
            if (c9 == 2) {
                st_num = 10;
                mState.setText(R.string.valve_status_state_10);
                int total = (int)c7;
                int min = total/60;
                int sec = total%60;
                mValue.setText(min == 0 ? String.format(mContext.getString(R.string.valve_status_manual_remain_time_format_sec_only).toString(),sec) :
                        String.format(mContext.getString(R.string.valve_status_manual_remain_time_format).toString(), min , sec));
            }
        }

        if (!a1 && a2 && !a4 && a3 == 2 && mois_up) {
            if (c9 != 0) {
                st_num = 11;
                mState.setText(R.string.valve_status_state_11);
                mValue.setText(b6_2 + "%");
            }
        }

        // These blocks match only when the valve's 5-byte manual record is 01 or 02 followed by
        // four zero bytes. Each one overrides an earlier state under the same conditions: 12
        // replaces 5, 13 replaces 6, 14 replaces 9 and 15 replaces 10.
        if (sprinkler.getManualEC06() != null) {

            byte[] timmer_mode = ByteUtils.subbytes(sprinkler.getManualEC06(), id*5, id*5+5);

            if (
                    (DataUtils.bytesToHex(timmer_mode).equals("0100000000") || DataUtils.bytesToHex(timmer_mode).equals("0200000000")) &&
                            !a1 && a2 &&
                            !a4 &&
                            a3 == 1 &&
                            !mois_up &&
                            b13 == 1) {
                String weekday = DateUtils.getWeekday(b12 - DateUtils.timeShift());
                int hour = DateUtils.getHour(b12 - DateUtils.timeShift());
                int min = DateUtils.getMin(b12 - DateUtils.timeShift());

                st_num = 12;
                mState.setText(R.string.valve_status_state_12);
                mValue.setText(weekday + " " + DateUtils.getTime(mContext, hour, min));
            }

            if (
                    (DataUtils.bytesToHex(timmer_mode).equals("0100000000") || DataUtils.bytesToHex(timmer_mode).equals("0200000000")) &&
                            !a1 && a2 &&
                            !a4 &&
                            a3 == 1 &&
                            !mois_up &&
                            b13 == 2) {
                String weekday1 = DateUtils.getWeekday(b12 - DateUtils.timeShift());
                int hour1 = DateUtils.getHour(b12 - DateUtils.timeShift());
                int min1 = DateUtils.getMin(b12 - DateUtils.timeShift());

                st_num = 13;
                mState.setText(R.string.valve_status_state_13);
                mValue.setText(weekday1 + " " + DateUtils.getTime(mContext, hour1, min1));
            }

            if (
                    (DataUtils.bytesToHex(timmer_mode).equals("0100000000") || DataUtils.bytesToHex(timmer_mode).equals("0200000000")) &&
                            !a1 &&
                            a2 &&
                            !a4 &&
                            a3 == 2 &&
                            !mois_up &&
                            c9 == 1) {
                st_num = 14;
                mState.setText(R.string.valve_status_state_14);
                if (d1 != 0) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(d1);
                    mValue.setText(DateUtils.getWeekday(dayIndex + 1) + " " + DateUtils.getTime(mContext, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)));
                } else {
                    mValue.setText(R.string.empty_cycle);
                }
            }

            if (
                    (DataUtils.bytesToHex(timmer_mode).equals("0100000000") || DataUtils.bytesToHex(timmer_mode).equals("0200000000")) &&
                            !a1 &&
                            a2 &&
                            !a4 &&
                            a3 == 2 &&
                            !mois_up &&
                            c9 == 2) {
                st_num = 15;
                // State 15 uses the state 8 label together with the next-cycle value.
                mState.setText(R.string.valve_status_state_8);
                if (d1 != 0) {

                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(d1);

                    mValue.setText(DateUtils.getWeekday(dayIndex+1) + " " + DateUtils.getTime(mContext, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)));
                } else {
                    mValue.setText(R.string.empty_cycle);
                }
            }
        }

        // This sensor battery value is taken for the valve id, with the usual zero fallback to the
        // scan result.
        int sensorBatt = sprinkler.getSensorBatt(id) == 0 && sprinkler.getScanResult() != null ? sprinkler.getScanResult().sensorBatt(id) : sprinkler.getSensorBatt(id);

        // These two checks come after all the others, so they override any earlier text. A
        // controller battery text of exactly "0%" is checked last and so wins over every other
        // state.
        if (sensorBatt == 238) {
            st_num = 16;
            mState.setText(R.string.valve_status_state_16);
            mValue.setText(R.string.valve_status_state_16_1);
        }

        if (sprinkler.getBleBattValue().equals("0%")) {
            st_num = 17;
            mState.setText(R.string.valve_status_state_17);
            mValue.setText(R.string.valve_status_state_17_1);
        }

        Log.d(TAG, "st_num:" + st_num);
    }

    /**
     * Finds every row view once when the row is inflated. The controller header, sensor block and
     * valve block all live in the same row layout.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mValveName;
        public final ImageView mPic;
        public final View mEdit;
        public final View mEnter;
        public final TextView mIdView;
        public final TextView mContentView;
        public final View mBleStatusView;
        public final View mValve;
        public final TextView mDeviceName;
        public final TextView mBt;
        public final ImageView mBle;
        public final TextView mSensorBatt;
        public final ImageView mSensorRssiIv;
        public final View mSensor;
        public final TextView mValveTitle;
        public final TextView mValveStatus;

        /**
         * Reassigned on every bind and read by the click listeners when a click happens.
         */
        public ValveContent.ValveItem mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mValveName = (TextView) view.findViewById(R.id.valve_name);
            mPic = (ImageView) view.findViewById(R.id.item_pic);
            mEdit = view.findViewById(R.id.edit_btn);
            mEnter = view.findViewById(R.id.enter_btn);
            mIdView = (TextView) view.findViewById(R.id.id);
            mContentView = (TextView) view.findViewById(R.id.content);

            mBleStatusView = view.findViewById(R.id.ble_status);
            mValve = view.findViewById(R.id.valve);

            mDeviceName = view.findViewById(R.id.device_name);
            mBt = view.findViewById(R.id.bt);
            mBle = view.findViewById(R.id.ble_signal);

            mSensorBatt = view.findViewById(R.id.sensor_batt);
            mSensorRssiIv = view.findViewById(R.id.sensor_rssi);
            mSensor = view.findViewById(R.id.sensor_block);

            mValveTitle = view.findViewById(R.id.valve_status_title);
            mValveStatus = view.findViewById(R.id.valve_status_valve);
        }

        @Override
        public String toString() {
            // Adds the content view's text to the default description, which helps in log output.
            return super.toString() + " '" + mContentView.getText() + "'";
        }
    }

    /**
     * getCurrentDevice is read on every bind; a null or empty result switches the controller and
     * sensor views to placeholders.
     */
    public interface ValveInteractionListener {
        void onDetailClick(ValveContent.ValveItem valveItem);
        void onEditClick(ValveContent.ValveItem valveItem);

        String getCurrentDevice();
    }
}
