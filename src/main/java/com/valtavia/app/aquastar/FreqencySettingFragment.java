/*
 * Shows and edits the watering schedule (duration, frequency and start time) of the valve held in
 * MainActivity.mSelectedValve, together with battery and signal readouts for its sprinkler and
 * sensor. update() looks up the sprinkler by MAC address and fills the rows. Tapping a row opens a
 * SettingDialog, whose confirm callback stores the new value on the sprinkler object and, only if
 * it differs, asks MainActivity to write the valve's gateway characteristic. From resume until
 * pause, a two-second interval refreshes the sensor readouts, while updateData and updateRssi
 * receive the sprinkler's own battery and signal. onCreateView must have run before update()
 * touches the views.
 */
package com.valtavia.app.aquastar;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.valtavia.app.aquastar.data.Constants;
import com.valtavia.app.aquastar.data.ReadResult;
import com.valtavia.app.aquastar.data.SprinklerContent;
import com.valtavia.app.aquastar.data.SprinklerManager;
import com.valtavia.app.aquastar.ui.CheckboxLinearLayout;
import com.valtavia.app.aquastar.utils.DataUtils;
import com.valtavia.app.aquastar.utils.DateUtils;
import com.valtavia.app.aquastar.view.SettingDialog;
import com.trello.rxlifecycle.android.FragmentEvent;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class FreqencySettingFragment extends MyBaseFragment implements
        View.OnClickListener,
        CheckboxLinearLayout.CheckboxLinearLayoutListener {
    private static final String TAG = "FreqencySettingFragment";
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Set in onAttach and cleared in onDetach; used only to report visibility changes from
     * setUserVisibleHint.
     */
    private OnFragmentInteractionListener mListener;
    private TextView mBattery;
    private ImageView mRssi;
    private TextView mSensorTitle;
    private TextView mSensorBatt;
    private ImageView mSensorRssi;

    private CheckboxLinearLayout mDuration;
    private CheckboxLinearLayout mFrequency;
    private CheckboxLinearLayout mStartTime;

    private TextView mDeviceName;
    private TextView mValveName;

    /**
     * Option labels loaded in onCreate; their order is the encoding: a duration is stored as its
     * 1-based position, and a frequency's 0-based position is the key into Constants.freqMap.
     */
    String[] freq;
    String[] duration;
    /**
     * Labels currently shown; each is passed to its dialog as the preselected default.
     */
    String currentFreq = "";
    String currentDuration = "";
    /**
     * Cached by update(); updateSensor reads only this field, so sensor readouts stay unchanged
     * until update() has found a sprinkler.
     */
    private SprinklerContent.Sprinkler sprinkler;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment FreqencySettingFragment.
     */
    public static FreqencySettingFragment newInstance(String param1, String param2) {
        FreqencySettingFragment fragment = new FreqencySettingFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public FreqencySettingFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        // Defaults to the first entry of each array until a sprinkler's stored values are loaded,
        // so both arrays must be non-empty.
        freq = getResources().getStringArray(R.array.frequency);
        currentFreq = freq[0];
        duration = getResources().getStringArray(R.array.duration);
        currentDuration = duration[0];
    }

    @Override
    protected void update() {
        // Without a selected valve nothing changes; if no sprinkler matches its MAC address, the
        // rows keep their previous text.
        if (MainActivity.mSelectedValve != null) {
            sprinkler = SprinklerManager.Companion.getInstance(getContext()).getSprinklerByMacAddress(MainActivity.mSelectedValve.sprinklerMacAddress);
            if (sprinkler == null) return;
            mDeviceName.setText(sprinkler.name);
            mValveName.setText(MainActivity.mSelectedValve.getName());
            int gwDuration = sprinkler.getGwDuration(MainActivity.mSelectedValve.id);
            // A stored 0 would index duration[-1], so it is shown as the first entry; a stored 3
            // shows duration[2].
            if (gwDuration == 0){
                gwDuration = 1; //set default value
            }
            currentDuration = duration[gwDuration - 1];
            mStartTime.setSecondText(
                    DateUtils.getHour(sprinkler.getGwStartTime(MainActivity.mSelectedValve.id)),
                    DateUtils.getMin(sprinkler.getGwStartTime(MainActivity.mSelectedValve.id)));
            currentFreq = hourToFreq(sprinkler.getGwFreq(MainActivity.mSelectedValve.id));
            mDuration.setSecondText(currentDuration);
            mFrequency.setSecondText(currentFreq);

            // Sensor views are shown or hidden only when a scan result exists; otherwise their
            // visibility is left as it was.
            if (sprinkler.getScanResult() != null) {
                boolean sensorExist = sprinkler.getScanResult().hasSensor();
                mSensorTitle.setVisibility(sensorExist? View.VISIBLE : View.GONE);
                mSensorBatt.setVisibility(sensorExist ? View.VISIBLE : View.GONE);
                mSensorRssi.setVisibility(sensorExist ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Intervals above 12 are shown in whole days by integer division, so 48 becomes xday with 2
     * and 36 becomes xday with 1; 12 or less stays in hours, so 6 becomes xhour with 6.
     */
    private String hourToFreq(int hour) {
        Log.d(TAG, "hour to freq:" + hour);
        if (hour > 12){
            return String.format(getString(R.string.xday), hour / 24);
        }else {
            return String.format(getString(R.string.xhour), hour);
        }
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    @Override
    public void OnCheckedChanged(CheckboxLinearLayout mcl, boolean isChecked) {
    }

    @Override
    public void OnClickDelete(CheckboxLinearLayout mcl) {

    }

    /**
     * Picks the dialog by which of the three rows was tapped; the start time row gets a time
     * picker, the other two get list pickers.
     */
    @Override
    public void OnClick(CheckboxLinearLayout mcl) {
        if (mcl.equals(mDuration)) {
            showDurationAdjust();
        } else if (mcl.equals(mFrequency)) {
            showFrqAdjust();
        } else if (mcl.equals(mStartTime)) {
            showTimeDialog(mcl);
        }
    }

    @Override
    public void OnClickTitle(CheckboxLinearLayout mcl) {

    }

    private void showFrqAdjust() {
        ArrayList<String> as = new ArrayList<>();
        for (String f : freq) {
            as.add(f);
        }
        adjustDialog(R.string.frequency, mFrequency, as, currentFreq);
    }

    private void showDurationAdjust() {
        ArrayList<String> as = new ArrayList<>();
        for (String d : duration) {
            as.add(d);
        }
        adjustDialog(R.string.duration, mDuration, as, currentDuration);
    }

    /**
     * Shows a list picker with def preselected. On confirm, the row shows the new label, which is
     * turned back into the stored number and written to the sprinkler and the device only if it
     * changed.
     */
    private void adjustDialog(int name_res, CheckboxLinearLayout target, ArrayList<String> adjust, String def) {
        SettingDialog.newInstance(adjust, new SettingDialog.OnItemSelectedListener() {
            @Override
            public void OnCancel(DialogFragment dialog, int which) {

            }

            @Override
            public void OnItemSelectionConfirm(String selected, DialogFragment dialog, ArrayList<Boolean> checked) {
                // An empty or null choice returns before dismiss(), so the dialog stays open and
                // nothing is stored.
                if (selected == null || selected.isEmpty()){
                    return;
                }
                target.setSecondText(selected);
                boolean changed = false;

                SprinklerContent.Sprinkler sk = SprinklerManager.Companion.getInstance(getContext()).getSprinklerByMacAddress(MainActivity.mSelectedValve.sprinklerMacAddress);
                // The row's tag picks the setting: only mDuration carries "currentDuration", so
                // any other row is handled as frequency.
                if (((String) target.getTag()).equals("currentDuration")) {
                    currentDuration = selected;
                    // duration values are 1-based positions in the duration list
                    int dur = 1;
                    // Counts up to the chosen label: the third entry gives 3. A label not in the
                    // list would give the list length plus one.
                    for (String d : duration) {
                        if (d.equals(currentDuration)){
                            break;
                        }else{
                            dur++;
                        }
                    }
                    if (sk.getGwDuration(MainActivity.mSelectedValve.id) != dur) {
                        changed = true;
                        sk.setGwDuration(MainActivity.mSelectedValve.id, dur);
                    }
                } else {
                    currentFreq = selected;
                    // Zero-based position of the label in the list copied from freq (this local
                    // shadows the field). The second entry gives 1, and freqMap.get(1) is the
                    // value stored on the sprinkler.
                    int freq = 0;
                    for (String d : adjust) {
                        if (d.equals(currentFreq)){
                            break;
                        }else{
                            freq++;
                        }
                    }
                    if (sk.getGwFreq(MainActivity.mSelectedValve.id) != Constants.freqMap.get(freq)) {
                        changed = true;
                        sk.setGwFreq(MainActivity.mSelectedValve.id, Constants.freqMap.get(freq));
                    }
                }
                // write() receives the gateway characteristic mapped to this valve id, after the
                // sprinkler object already holds the new value.
                if (changed) {
                    ((MainActivity) getActivity()).write(Constants.BleUUID.gatewayMap3.get(MainActivity.mSelectedValve.id));
                }
                dialog.dismiss();
            }

            @Override
            public void OnItemSelected(String selected) {

            }
        })
                .setTitle(name_res)
                .setDefault(def)
                .show(getActivity().getSupportFragmentManager(), "adjust" + name_res);
    }

    /**
     * Time picker preset to the row's current hour and minute. On confirm, the time is converted
     * with DateUtils.getTime and stored and written to the device only when it differs from the
     * sprinkler's start time.
     */
    private void showTimeDialog(CheckboxLinearLayout target){
        SettingDialog.newTimeInstance(new SettingDialog.OnTimeChangedListener() {
            @Override
            public void OnTimeConfirm(DialogFragment dialog, int hour, int minute) {
                target.setSecondText(hour, minute);

                SprinklerContent.Sprinkler sk = SprinklerManager.Companion.getInstance(getContext()).getSprinklerByMacAddress(MainActivity.mSelectedValve.sprinklerMacAddress);
                long startTime = DateUtils.getTime(hour, minute);
                Log.d(TAG, "time(sec):" + startTime);
                if (sk.getGwStartTime(MainActivity.mSelectedValve.id) != startTime) {
                    sk.setGwStartTime(MainActivity.mSelectedValve.id, startTime);
                    ((MainActivity) getActivity()).write(Constants.BleUUID.gatewayMap3.get(MainActivity.mSelectedValve.id));
                }
            }

            @Override
            public void OnCancel(DialogFragment dialog) {

            }
        })
                .setTitle(R.string.start_time)
                .setDefaultTime(target.getHour(), target.getMinute())
        .show(getActivity().getSupportFragmentManager(), "start_time");

    }

    /**
     * Binds the views, registers this fragment as listener of the three rows and tags them for
     * adjustDialog. It fills in the names and sensor visibility once, without waiting for
     * update(), and hides the layout's valve status section, which this page does not use.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View mainLayout = inflater.inflate(R.layout.freqency_setting, container, false);
        mBattery = (TextView) mainLayout.findViewById(R.id.bt);
        mRssi = (ImageView) mainLayout.findViewById(R.id.ble_signal);
        mSensorTitle = (TextView) mainLayout.findViewById(R.id.sensor_title);
        mSensorBatt = (TextView)  mainLayout.findViewById(R.id.sensor_batt);
        mSensorRssi = (ImageView) mainLayout.findViewById(R.id.sensor_rssi);

        mDuration = (CheckboxLinearLayout) mainLayout.findViewById(R.id.duration);
        mDuration.setListener(this);
        // These tag strings must match the literal compared in adjustDialog.
        mDuration.setTag("currentDuration");

        mFrequency = (CheckboxLinearLayout) mainLayout.findViewById(R.id.frequency);
        mFrequency.setListener(this);

        mStartTime = (CheckboxLinearLayout) mainLayout.findViewById(R.id.start_time);
        mStartTime.setListener(this);
        mFrequency.setTag("currentFreq");

        mDeviceName = (TextView) mainLayout.findViewById(R.id.device_name);
        mValveName = (TextView) mainLayout.findViewById(R.id.valve_name);

        if (MainActivity.mSelectedValve != null) {
            SprinklerContent.Sprinkler sk = SprinklerManager.Companion.getInstance(getContext()).getSprinklerByMacAddress(MainActivity.mSelectedValve.sprinklerMacAddress);
            if (sk != null) {
                mDeviceName.setText(sk.name);
                if (sk.getScanResult() != null) {
                    boolean sensorExist = sk.getScanResult().hasSensor();
                    mSensorTitle.setVisibility(sensorExist? View.VISIBLE : View.GONE);
                    mSensorBatt.setVisibility(sensorExist ? View.VISIBLE : View.GONE);
                    mSensorRssi.setVisibility(sensorExist ? View.VISIBLE : View.GONE);
                }
            }
            mValveName.setText(MainActivity.mSelectedValve.getName());
        }

        mainLayout.findViewById(R.id.valve_status_divider).setVisibility(View.GONE);
        mainLayout.findViewById(R.id.valve_status_title1).setVisibility(View.GONE);
        mainLayout.findViewById(R.id.valve_status).setVisibility(View.GONE);

        return mainLayout;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(TAG, "onAttach!!");
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG, "onDetach!!");
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFreqPageEvent(int id, String str);
        void isVisible(FreqencySettingFragment f, boolean visible);
    }

    @Override
    public void setUserVisibleHint(boolean menuVisible) {
        super.setUserVisibleHint(menuVisible);
        if (mListener != null) {
            mListener.isVisible(this, menuVisible);
        }
        if (menuVisible) {
            updateSensor();
        }
    }

    @Override
    protected void updateRssi(int rssi) {
        if (mRssi != null) {
            mRssi.setImageResource(DataUtils.rssi2pic(rssi));
        }
    }

    /**
     * The checks run in order: a scan result without a sensor hides all sensor views; no current
     * MAC address on the activity shows zero placeholders; otherwise the cached sprinkler's
     * readings for the selected valve are shown.
     */
    protected void updateSensor() {
        if (MainActivity.mSelectedValve == null) {
            return;
        }
        if (sprinkler != null && sprinkler.getScanResult() != null && !sprinkler.getScanResult().hasSensor()){
            mSensorTitle.setVisibility(View.GONE);
            mSensorBatt.setVisibility(View.GONE);
            mSensorRssi.setVisibility(View.GONE);
            return;
        }
        if (getActivity() != null && TextUtils.isEmpty(((MainActivity) getActivity()).getCurrentMacAddress())) {
            // INVISIBLE keeps the space of the views, unlike the GONE used when there is no
            // sensor.
            mSensorBatt.setVisibility(View.INVISIBLE);
            mSensorRssi.setVisibility(View.INVISIBLE);
            mSensorBatt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bt_0, 0, 0, 0);
            mSensorBatt.setText("-- %");
            mSensorRssi.setImageResource(R.drawable.picto_wifi_0);
            mRssi.setImageResource(R.drawable.ble_signal_0);
            return;
        }

        if (sprinkler != null) {
            // fall back to the scan result, if any, when no value has been read yet
            int sensorBatt = sprinkler.getSensorBatt(MainActivity.mSelectedValve.id);
            if (sensorBatt == 0 && sprinkler.getScanResult() != null) {
                sensorBatt = sprinkler.getScanResult().sensorBatt(MainActivity.mSelectedValve.id);
            }
            int sensorRssi = sprinkler.getSensorRssi(MainActivity.mSelectedValve.id);
            if (sensorRssi == 0 && sprinkler.getScanResult() != null) {
                sensorRssi = sprinkler.getScanResult().sensorRssi(MainActivity.mSelectedValve.id);
            }
            // For the signal values 240, 241 and 242 the battery text is hidden but keeps its
            // space; the signal icon is set from signal2pic in every case.
            if (sensorRssi == 240 || sensorRssi == 241 || sensorRssi == 242) {
                mSensorBatt.setVisibility(View.INVISIBLE);
            } else {
                mSensorBatt.setVisibility(View.VISIBLE);
            }
            mSensorRssi.setImageResource(DataUtils.signal2pic(sensorRssi));
            // A battery value of 238 is shown as 0% with the empty icon instead of being passed to
            // battery2pic.
            if (sensorBatt == 238) {
                mSensorBatt.setText("0%");
                mSensorBatt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bt_0, 0, 0, 0);
            } else {
                mSensorBatt.setText(sensorBatt + "%");
                mSensorBatt.setCompoundDrawablesWithIntrinsicBounds(DataUtils.battery2pic(sensorBatt), 0, 0, 0);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        monitor();
    }

    private void monitor() {
        // Ticks every 2000 ms; bindUntilEvent(PAUSE) ends the stream at pause, and each resume
        // starts a new one. Ticks are moved to the main thread because updateSensor changes views.
        Observable.interval(2000, TimeUnit.MILLISECONDS)
                .compose(bindUntilEvent(FragmentEvent.PAUSE))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Long>() {
                    @Override
                    public void onCompleted() {
                        System.out.println("onCompleted");
                    }

                    @Override
                    public void onError(Throwable e) {
                        System.out.println("onError -> " + e.getMessage());
                    }

                    @Override
                    public void onNext(Long integer) {
                        updateSensor();
                    }
                });
    }

    @Override
    protected void updateData(ReadResult data) {
        if (mBattery != null) {
            int batt = DataUtils.getBattValue(data.aBatteryValue);
            if (batt == -1111){
                mBattery.setText("0%");
                mBattery.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bt_0, 0, 0, 0);
            }else{
                mBattery.setText(batt + " %");
                mBattery.setCompoundDrawablesWithIntrinsicBounds(DataUtils.battery2pic(batt), 0, 0, 0);
            }
        }
    }
}
