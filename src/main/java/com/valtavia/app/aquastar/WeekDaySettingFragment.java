/*
 * Shows and edits the watering schedule of the valve held in MainActivity.mSelectedValve: seven
 * weekday views, plus a list of cycles, each with an on/off switch, a start time and a duration.
 * update() takes the valve's cycle list and the first cycle's weekday flags. Every edit goes
 * through a SettingDialog, changes the MyCycle objects in place and then calls
 * listener.saveCycles(). Adding a cycle takes two dialogs in a row, which pass the chosen start
 * time through the hour and min fields. From onResume until pause, the sensor battery and signal
 * are refreshed every two seconds, and the host activity must implement
 * OnFragmentInteractionListener.
 */
package com.valtavia.app.aquastar;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.valtavia.app.aquastar.data.Constants;
import com.valtavia.app.aquastar.data.MyCycle;
import com.valtavia.app.aquastar.data.ReadResult;
import com.valtavia.app.aquastar.data.SprinklerContent;
import com.valtavia.app.aquastar.data.SprinklerManager;
import com.valtavia.app.aquastar.ui.CheckboxLinearLayout;
import com.valtavia.app.aquastar.utils.DataUtils;
import com.valtavia.app.aquastar.view.ProgressDialog;
import com.valtavia.app.aquastar.view.SettingDialog;
import com.trello.rxlifecycle.android.FragmentEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Receives view clicks, the cycle row widgets' callbacks and list item clicks, and routes them to
 * the dialogs and cycle editing below.
 */
public class WeekDaySettingFragment extends MyBaseFragment
     implements View.OnClickListener, CheckboxLinearLayout.CheckboxLinearLayoutListener, AdapterView.OnItemClickListener {

    private static final String TAG = "WeekDaySettingFragment";
    private TextView mWateringDay;
    private View mDay1, mDay2, mDay3, mDay4, mDay5, mDay6, mDay7;
    /**
     * The seven day views in layout order, day_1 first; index i matches weekDay[i] and entry i of
     * the weekday dialog's list.
     */
    ArrayList<View> weekDays;
    /**
     * Selected watering days, shared by every cycle; onCreate sets all seven to true, so all days
     * show as selected until update() loads them from a cycle.
     */
    boolean [] weekDay = new boolean[7];

    /**
     * Set in update() to the selected valve's own list object, so adding, removing or editing
     * entries changes the valve's cycles directly; the adapter reads this field on every call.
     */
    private List<MyCycle> myCycles;
    private ListView mCycleListView;
    private MyAdapter myAdapter;
    private TextView mDeviceName, mValveName, mBattery, mSensorBatt, mSensorTitle;
    private ImageView mRssi, mSensorRssi;
    private SprinklerContent.Sprinkler sprinkler;
    /**
     * Start time picked in the first step of adding a cycle, kept until the duration step creates
     * the cycle.
     */
    private int hour, min;

    /**
     * While true, each row shows its delete control; removeCycle toggles it and a delete through
     * OnClickDelete clears it.
     */
    boolean deleteMode = false;

    @Override
    protected void update() {
        // Reloads all shown values from the selected valve; with no valve, or no sprinkler for its
        // MAC address, the views keep what they showed before.
        Log.d(TAG, "update");
        if (MainActivity.mSelectedValve != null) {
            sprinkler = SprinklerManager.Companion.getInstance(getContext()).getSprinklerByMacAddress(MainActivity.mSelectedValve.sprinklerMacAddress);
            if (sprinkler == null) return;
            mDeviceName.setText(sprinkler.name);
            mValveName.setText(MainActivity.mSelectedValve.getName());
            myCycles = MainActivity.mSelectedValve.myCycles;

            // With no cycles the weekday flags are left as they were, so an empty valve keeps the
            // current day selection.
            if (myCycles.size() > 0) {
                weekDay = myCycles.get(0).getWeekday();
            }

            for (int i=0; i<weekDays.size(); i++) {
                weekDays.get(i).setBackgroundResource(weekDay[i] ? R.drawable.green_broader: 0);
            }

            // The adapter may be null if update() runs before onCreateView has built it.
            if (myAdapter != null) {
                myAdapter.notifyDataSetChanged();
            }

            if (sprinkler.getScanResult() != null) {
                mSensorTitle.setVisibility(sprinkler.getScanResult().hasSensor() ? View.VISIBLE : View.GONE);
                mSensorBatt.setVisibility(sprinkler.getScanResult().hasSensor() ? View.VISIBLE : View.GONE);
                mSensorRssi.setVisibility(sprinkler.getScanResult().hasSensor() ? View.VISIBLE : View.GONE);
            }
        }
    }

    private void showWateringDuration(CheckboxLinearLayout clo, int position) {
        String[] params = getResources().getStringArray(R.array.watering_duration);
        // duration is a 1-based position in the watering_duration array, so a duration of 3
        // preselects params[2] in the dialog.
        String def = params[myCycles.get(position).duration-1];

        ArrayList<String> values = new ArrayList<>();
        for (String item : params) {
            values.add(item);
        }

        wateringDurationDialog(R.string.watering_duration, clo, values, def, position);
    }

    /**
     * Second step of adding a cycle, after showNewCycleTimeDialog has stored the start time.
     */
    private void showNewCycleDuration() {
        String[] params = getResources().getStringArray(R.array.watering_duration);
        // A new cycle preselects the twentieth entry of the array, which must have at least 20
        // items.
        String def = params[19];

        ArrayList<String> values = new ArrayList<>();
        for (String item : params) {
            values.add(item);
        }

        wateringDurationDialog(R.string.watering_duration, null, values, def, -1);
    }

    private void wateringDayAdjust() {
        ArrayList<String> params = new ArrayList<>();
        // The wd_l_7 label comes first, so the dialog's first row pairs with day_1 and weekDay[0].
        params.add(getString(R.string.wd_l_7));
        params.add(getString(R.string.wd_l_1));
        params.add(getString(R.string.wd_l_2));
        params.add(getString(R.string.wd_l_3));
        params.add(getString(R.string.wd_l_4));
        params.add(getString(R.string.wd_l_5));
        params.add(getString(R.string.wd_l_6));

        weekDayDialog(R.string.watering_day, mWateringDay, params);
    }

    private void weekDayDialog(int title, TextView checkboxLinearLayout, ArrayList<String> values) {
        // The dialog opens with the current weekDay flags checked, in the same order as the
        // labels.
        ArrayList<Boolean> sel = new ArrayList<>();
        for (int i=0; i<weekDay.length; i++) {
            sel.add(weekDay[i]);
        }

        ArrayList<String> items = new ArrayList<>();
        for (String item: values) {
            items.add(item);
        }

        SettingDialog
                .newInstance(items, new SettingDialog.OnItemSelectedListener() {
                    @Override
                    public void OnItemSelected(String item) {
                    }

                    @Override
                    public void OnItemSelectionConfirm(String item, DialogFragment fragment, ArrayList<Boolean> sel) {
                        // Each day view's border follows the new selection. The cycles are saved
                        // once, after the new days are on them, if any day changed.
                        boolean changed = false;
                        for (int i=0; i<sel.size(); i++) {
                            weekDays.get(i).setBackgroundResource(sel.get(i) ? R.drawable.green_broader: 0);
                            if (weekDay[i] != sel.get(i)) {
                                weekDay[i] = sel.get(i);
                                changed = true;
                            }
                        }

                        if (myCycles.size() > 0) {
                            for (MyCycle cycle: myCycles) {
                                cycle.setWeekday(weekDay);
                            }
                        }
                        if (changed) {
                            listener.saveCycles();
                        }

                        fragment.dismiss();
                    }

                    @Override
                    public void OnCancel(DialogFragment fragment, int position) {
                        fragment.dismiss();
                    }
                }).setTitle(title).setMultiSel(sel).setMaxHeigh(7).show(getActivity().getSupportFragmentManager(), "adjust" + title);
    }

    /**
     * Shared by editing an existing row (position is its index and checkboxLinearLayout is its
     * widget) and by adding a cycle (position -1, no widget).
     */
    private void wateringDurationDialog(int title, CheckboxLinearLayout checkboxLinearLayout, ArrayList<String> values, String def, int position) {
        SettingDialog
                .newInstance(values, new SettingDialog.OnItemSelectedListener() {
                    @Override
                    public void OnItemSelected(String item) {
                    }

                    @Override
                    public void OnItemSelectionConfirm(String item, DialogFragment fragment, ArrayList<Boolean> sel) {
                        // A null or empty selection does nothing, and the dialog stays open.
                        if (item != null && !item.isEmpty()) {
                            if (checkboxLinearLayout != null) {
                                checkboxLinearLayout.setSecondText(item);
                            }

                            String[] params = getResources().getStringArray(R.array.watering_duration);

                            // Turns the chosen label back into its 1-based position; choosing the
                            // third entry gives index 3, the value stored as duration.
                            int index = 1;
                            for (String s: params) {
                                if (s.equals(item)) {
                                    break;
                                }

                                index++;
                            }

                            // Position -1 comes only from showNewCycleDuration and means "append
                            // a new cycle". Any other value edits the existing cycle at that list
                            // position.
                            if (position != -1) {
                                // An unchanged duration is neither written nor saved.
                                if (myCycles.get(position).duration != index) {
                                    myCycles.get(position).duration = index;
                                    listener.saveCycles();
                                }
                            } else {
                                // The new cycle is numbered one past the current count, matching
                                // the 1..n numbering that OnClickDelete keeps.
                                MyCycle cycle =  new MyCycle(myCycles.size()+1);
                                // hour and min were stored by showNewCycleTimeDialog just before this
                                // dialog opened.
                                cycle.hour = hour;
                                cycle.minute = min;
                                cycle.duration = index;
                                cycle.setWeekday(weekDay);

                                myCycles.add(cycle);
                                // The list is refreshed before saving and scrolling, so the scroll
                                // reaches the new last row.
                                myAdapter.notifyDataSetChanged();
                                listener.saveCycles();

                                scrollMyListViewToBottom();
                            }

                            fragment.dismiss();
                        }
                    }

                    @Override
                    public void OnCancel(DialogFragment fragment, int position) {
                        fragment.dismiss();
                    }
                }).setTitle(title).setDefault(def).show(getActivity().getSupportFragmentManager(), "adjust" + title);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The update button does not send a result by itself; it opens the progress dialog,
            // whose listener sends the ok event.
            case R.id.update:
                showProgressBar();
                break;
            case R.id.cancel:
                listener.onWeekDayPageEvent(Constants.CODE_CANCEL, "cancel");
                break;
            case R.id.remove: {
                Log.d("lai_test", "remove");
                removeCycle();
            }
            break;
            case R.id.add: {
                Log.d("lai_test", "add");
                addCycle();
                break;
            }
            case R.id.day_1:
            case R.id.day_2:
            case R.id.day_3:
            case R.id.day_4:
            case R.id.day_5:
            case R.id.day_6:
            case R.id.day_7:
            // Any day view, or the watering-day label, opens the same dialog for all seven days.
            case R.id.watering_day: {
                wateringDayAdjust();
                break;
            }
            default:
                break;
        }
    }

    private void addCycle() {
        // No time dialog opens once the list has Constants.MAX_CYCLES entries, so the two-step add
        // never starts past that count.
        if (myCycles.size() >= Constants.MAX_CYCLES) {
            return;
        }

        showNewCycleTimeDialog();
    }

    //listview滚动到底部
    private void  scrollMyListViewToBottom() {
        mCycleListView.post(new Runnable() {
            @Override
            public void run() {
                // Scroll the last row into view
                mCycleListView.smoothScrollToPosition(mCycleListView.getCount() - 1);
            }
        });
    }

    private void removeCycle() {
        if (myCycles.size() == 0) {
            return;
        }

        // Only toggles delete mode and redraws the rows; nothing is removed until a row's delete
        // control is tapped.
        deleteMode = deleteMode ? false: true;
        myAdapter.notifyDataSetChanged();
    }

    /**
     * The progress dialog has no cancel path here; leaving the page depends on its progress
     * passing 100.
     */
    private void showProgressBar() {
        ProgressDialog
                .newInstance()
                .setTitle(R.string.progress)
                .setListener(new ProgressDialog.OnProgressChangeListener() {
                    @Override
                    public void OnProgressChange(float progress) {
                        // The "ok" event (CODE_OK) is sent only once progress goes past 100.
                        if (progress > 100) {
                            listener.onWeekDayPageEvent(Constants.CODE_OK, "ok");
                        }
                    }
                }).show(getActivity().getSupportFragmentManager(), "progress");
    }

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Host activity, set in onAttach and cleared in onDetach; it receives page events, save
     * requests and visibility changes.
     */
    private WeekDaySettingFragment.OnFragmentInteractionListener listener;

    public WeekDaySettingFragment() {
        // Required empty public constructor
    }

    /**
     * The two strings are kept in the arguments bundle and read back in onCreate.
     */
    public static WeekDaySettingFragment newInstance(String param1, String param2) {
        WeekDaySettingFragment fragment = new WeekDaySettingFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        for (int i=0; i<7; i++) {
            weekDay[i] = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.weekday_setting, container, false);
        view.findViewById(R.id.remove).setOnClickListener(this);
        view.findViewById(R.id.add).setOnClickListener(this);
        view.findViewById(R.id.update).setOnClickListener(this);
        view.findViewById(R.id.cancel).setOnClickListener(this);
        mWateringDay = view.findViewById(R.id.watering_day);
        mWateringDay.setOnClickListener(this);

        mDay1 = view.findViewById(R.id.day_1);
        mDay2 = view.findViewById(R.id.day_2);
        mDay3 = view.findViewById(R.id.day_3);
        mDay4 = view.findViewById(R.id.day_4);
        mDay5 = view.findViewById(R.id.day_5);
        mDay6 = view.findViewById(R.id.day_6);
        mDay7 = view.findViewById(R.id.day_7);

        mDay1.setOnClickListener(this);
        mDay2.setOnClickListener(this);
        mDay3.setOnClickListener(this);
        mDay4.setOnClickListener(this);
        mDay5.setOnClickListener(this);
        mDay6.setOnClickListener(this);
        mDay7.setOnClickListener(this);

        // Builds the index-ordered list that update(), onCreateView and the weekday dialog loop
        // over.
        weekDays = new ArrayList<>();
        weekDays.add(mDay1);
        weekDays.add(mDay2);
        weekDays.add(mDay3);
        weekDays.add(mDay4);
        weekDays.add(mDay5);
        weekDays.add(mDay6);
        weekDays.add(mDay7);

        // An empty list until update() swaps in the valve's cycles, so the adapter has something
        // to count right away.
        myCycles = new ArrayList<>();

        myAdapter = new MyAdapter();
        mCycleListView = view.findViewById(R.id.cycle_list);
        mCycleListView.setAdapter(myAdapter);

        mDeviceName = view.findViewById(R.id.device_name);
        mValveName = view.findViewById(R.id.valve_name);
        mSensorTitle = view.findViewById(R.id.sensor_title);
        mSensorBatt = view.findViewById(R.id.sensor_batt);
        mSensorRssi = view.findViewById(R.id.sensor_rssi);
        // Fills in the header once here, so it shows before the first update() call; update()
        // repeats the same steps.
        if (MainActivity.mSelectedValve != null) {
            SprinklerContent.Sprinkler sprinkler = SprinklerManager.Companion.getInstance(getContext()).getSprinklerByMacAddress(MainActivity.mSelectedValve.sprinklerMacAddress);
            if (sprinkler != null) {
                mDeviceName.setText(sprinkler.name);
                if (sprinkler.getScanResult() != null) {
                    mSensorTitle.setVisibility(sprinkler.getScanResult().hasSensor() ? View.VISIBLE : View.GONE);
                    mSensorBatt.setVisibility(sprinkler.getScanResult().hasSensor() ? View.VISIBLE : View.GONE);
                    mSensorRssi.setVisibility(sprinkler.getScanResult().hasSensor() ? View.VISIBLE : View.GONE);
                }
            }

            mValveName.setText(MainActivity.mSelectedValve.getName());
        }
        mBattery = view.findViewById(R.id.bt);
        mRssi = view.findViewById(R.id.ble_signal);

        // Paints the day borders from the flags onCreate set, all green on a fresh fragment.
        for (int i=0; i<weekDays.size(); i++) {
            weekDays.get(i).setBackgroundResource(weekDay[i] ? R.drawable.green_broader: 0);
        }

        // The valve status area of the shared layout is not used on this page.
        view.findViewById(R.id.valve_status_divider).setVisibility(View.GONE);
        view.findViewById(R.id.valve_status_title1).setVisibility(View.GONE);
        view.findViewById(R.id.valve_status).setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time if the host does not implement the listener, so later calls on
        // listener assume a host is attached.
        if (context instanceof WeekDaySettingFragment.OnFragmentInteractionListener) {
            listener = (WeekDaySettingFragment.OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }


    @Override
    public void OnClickTitle(CheckboxLinearLayout clo) {

    }

    @Override
    public void OnClick(CheckboxLinearLayout clo) {
        // The row widget carries its list position and its role as view tags, written in
        // MyAdapter.getView.
        int position = (int)clo.getTag(R.id.cyclePosition);
        // Only the startTime and wateringDuration widgets open dialogs here; the cycle switch is
        // handled in OnCheckedChanged.
        if (clo.getTag(R.id.cycleItem).equals("startTime")) {
            showTimeDialog(clo, position);
        }
        else if (clo.getTag(R.id.cycleItem).equals("wateringDuration")) {
            showWateringDuration(clo, position);
        }
    }

    @Override
    public void OnCheckedChanged(CheckboxLinearLayout clo, boolean isChecked) {
        int position = (int)clo.getTag(R.id.cyclePosition);

        // Turning a cycle off saves at once and redraws, which greys out that row's time and
        // duration widgets.
        myCycles.get(position).cycleEnable = isChecked;

        listener.saveCycles();

        myAdapter.notifyDataSetChanged();

        Log.d("lai_test", "OnCheckedChanged pos:"+position+", isChecked:"+isChecked);
    }

    private void showTimeDialog(View checkboxLinearLayout, int position) {
        SettingDialog
                .newTimeInstance(new SettingDialog.OnTimeChangedListener() {
                    @Override
                    public void OnTimeConfirm(DialogFragment fragment, int hour, int min) {
                        // The cycle and the row text change, and a save happens, only when hour or
                        // minute differ from the stored ones.
                        if (myCycles.get(position).hour != hour ||myCycles.get(position).minute != min) {
                            myCycles.get(position).hour = hour;
                            myCycles.get(position).minute = min;
                            ((CheckboxLinearLayout)checkboxLinearLayout).setSecondText(hour, min);
                            listener.saveCycles();
                        }
                    }

                    @Override
                    public void OnCancel(DialogFragment fragment) {
                    }
                })
                .setTitle(R.string.start_time)
                .setDefaultTime(((CheckboxLinearLayout)checkboxLinearLayout).getHour(), ((CheckboxLinearLayout)checkboxLinearLayout).getMinute())
                .show(getActivity().getSupportFragmentManager(), "start_time");
    }

    private void showNewCycleTimeDialog() {
        SettingDialog
                .newTimeInstance(new SettingDialog.OnTimeChangedListener() {
                    @Override
                    public void OnTimeConfirm(DialogFragment fragment, int hour, int min) {
                        // The chosen time is kept in fields because the cycle is created only
                        // later, in the duration dialog's confirm; cancelling either dialog leaves
                        // no new cycle.
                        WeekDaySettingFragment.this.hour = hour;
                        WeekDaySettingFragment.this.min = min;

                        showNewCycleDuration();
                    }

                    @Override
                    public void OnCancel(DialogFragment fragment) {
                    }
                })
                .setTitle(R.string.start_time)
                .setDefaultTime(Constants.ADD_CYCLE_DEFAULT_HOUR, Constants.ADD_CYCLE_DEFAULT_MIN)
                .show(getActivity().getSupportFragmentManager(), "start_time");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d("lai_test", "onItemClick:"+position);
    }

    @Override
    public void OnClickDelete(CheckboxLinearLayout clo) {
        // Outside delete mode the tap is ignored; a delete removes one cycle and then leaves
        // delete mode.
        if (deleteMode) {
            deleteMode = false;
            int position = (int) clo.getTag(R.id.cyclePosition);
            myCycles.remove(position);

            // Renumbers the remaining cycles 1..n in list order; deleting cycle 2 of 3 turns the
            // old cycle 3 into cycle 2.
            int index = 1;
            for (MyCycle cycle: myCycles) {
                cycle.setIndex(index);
                index++;
            }
            listener.saveCycles();
            myAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Draws one row per entry of myCycles with three CheckboxLinearLayout widgets: the cycle
     * switch, the start time and the duration.
     */
    class MyAdapter extends BaseAdapter {
        public class ViewHolder {
            CheckboxLinearLayout startTime, wateringDuration, cycle;
        }

        @Override
        public int getCount() {
            return myCycles.size();
        }

        @Override
        public Object getItem(int position) {
            return myCycles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Recycled rows reuse their ViewHolder from the view tag instead of inflating and
            // looking up the widgets again.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getActivity().getLayoutInflater().inflate(R.layout.cycle_list_item, null);

                holder.startTime = convertView.findViewById(R.id.start_time);
                holder.wateringDuration = convertView.findViewById(R.id.watering_duration);
                holder.cycle = convertView.findViewById(R.id.cycle);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                // Listeners are removed while a recycled row is refilled and set again only after
                // setChecked, so a callback raised during the refill does not reach this fragment.
                holder.cycle.setListener(null);
                holder.startTime.setListener(null);
                holder.wateringDuration.setListener(null);
            }

            holder.cycle.setText(myCycles.get(position).getName(getContext()));
            holder.startTime.setSecondText(myCycles.get(position).hour, myCycles.get(position).minute);
            holder.wateringDuration.setSecondText(myCycles.get(position).getDuration(getContext()));

            holder.cycle.setChecked(myCycles.get(position).cycleEnable);

            holder.cycle.setListener(WeekDaySettingFragment.this);
            holder.startTime.setListener(WeekDaySettingFragment.this);
            holder.wateringDuration.setListener(WeekDaySettingFragment.this);

            holder.startTime.enable(myCycles.get(position).cycleEnable);
            holder.wateringDuration.enable(myCycles.get(position).cycleEnable);

            // Position tags are rewritten on every call, because a recycled row may have shown a
            // different cycle before.
            holder.cycle.setTag(R.id.cyclePosition, position);
            holder.cycle.setTag(R.id.cycleItem, "cycle");

            holder.startTime.setTag(R.id.cyclePosition, position);
            holder.startTime.setTag(R.id.cycleItem, "startTime");

            holder.wateringDuration.setTag(R.id.cyclePosition, position);
            holder.wateringDuration.setTag(R.id.cycleItem, "wateringDuration");

            // Each row follows the fragment-wide delete mode, so every row shows or hides its
            // delete control together.
            holder.cycle.showDelete(deleteMode);


            return convertView;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // listener is null before attach and after detach, so the visibility call is skipped in
        // those states.
        if(listener != null){
            listener.isVisible(this, isVisibleToUser);
        }

        // Becoming visible refreshes the sensor views at once, without waiting for the next
        // two-second tick.
        if (isVisibleToUser) {
            updateSensor();
        }
    }

    @Override
    protected void updateRssi(int rssi) {
        if (mRssi != null) {
            mRssi.setImageResource(DataUtils.rssi2pic(rssi));
        }
    }

    protected void updateSensor() {
        // Nothing to show until update() has found the selected valve's sprinkler.
        if (MainActivity.mSelectedValve == null || sprinkler == null) {
            return;
        }
        // A scan result that reports no sensor hides the sensor views; with no scan result at all,
        // the code goes on to the other branches.
        if (sprinkler.getScanResult() != null && !sprinkler.getScanResult().hasSensor()) {
            mSensorTitle.setVisibility(View.GONE);
            mSensorBatt.setVisibility(View.GONE);
            mSensorRssi.setVisibility(View.GONE);
        } else if (TextUtils.isEmpty(((MainActivity)getActivity()).getCurrentMacAddress())) {
            mSensorBatt.setVisibility(View.INVISIBLE);
            mSensorRssi.setVisibility(View.INVISIBLE);
            mSensorBatt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bt_0, 0, 0, 0);
            mSensorBatt.setText("-- %");
            mSensorRssi.setImageResource(R.drawable.picto_wifi_0);
            mRssi.setImageResource(R.drawable.ble_signal_0);
        }else {
            // Both values are read per valve id.
            int batt = 0;
            int rssi = 0;

            // A value of 0 stored on the sprinkler for this valve falls back to the value from the
            // scan result, if any.
            if (sprinkler.getSensorBatt(MainActivity.mSelectedValve.id) == 0 && sprinkler.getScanResult() != null) {
                batt = sprinkler.getScanResult().sensorBatt(MainActivity.mSelectedValve.id);
            } else {
                batt = sprinkler.getSensorBatt(MainActivity.mSelectedValve.id);
            }

            if (sprinkler.getSensorRssi(MainActivity.mSelectedValve.id) == 0 && sprinkler.getScanResult() != null) {
                rssi = sprinkler.getScanResult().sensorRssi(MainActivity.mSelectedValve.id);
            } else {
                rssi = sprinkler.getSensorRssi(MainActivity.mSelectedValve.id);
            }

            // The rssi values 0xf0, 0xf1 and 0xf2 hide the battery label but keep its space; any
            // other value shows it.
            if (rssi == 0xf0 || rssi == 0xf1 || rssi == 0xf2) {
                mSensorBatt.setVisibility(View.INVISIBLE);
            } else {
                mSensorBatt.setVisibility(View.VISIBLE);
            }

            // A batt value of 0xee shows as 0% with the empty battery icon, not as a number.
            if (batt == 0xee) {
                mSensorBatt.setText("0%");
                mSensorBatt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bt_0, 0, 0, 0);
            } else {
                mSensorBatt.setText(batt + "%");
                mSensorBatt.setCompoundDrawablesWithIntrinsicBounds(DataUtils.battery2pic(batt), 0, 0, 0);
            }
            mSensorRssi.setImageResource(DataUtils.signal2pic(rssi));
        }
    }

    @Override
    protected void updateData(ReadResult result) {
        if (mBattery != null) {
            int battValue = DataUtils.getBattValue(result.aBatteryValue);
            // When getBattValue returns -1111, the label shows 0% with the empty icon instead of
            // the raw value.
            if (battValue == -1111) {
                mBattery.setText("0%");
                mBattery.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bt_0, 0, 0, 0);
            } else {
                mBattery.setText(battValue + " %");
                mBattery.setCompoundDrawablesWithIntrinsicBounds(DataUtils.battery2pic(battValue), 0, 0, 0);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        monitor();
    }

    private void monitor() {
        // Ticks every 2000 ms and refreshes the sensor views on the main thread; bindUntilEvent
        // ends the stream at pause, and onResume starts a new one, so one poll runs per resumed
        // period.
        Observable.interval(2000, TimeUnit.MILLISECONDS)
                .compose(this.<Long>bindUntilEvent(FragmentEvent.PAUSE))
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
                    public void onNext(Long tick) {
                        updateSensor();
                    }
                });
    }

    /**
     * Callbacks the host activity implements: page results (cancel or ok), saving the current
     * cycles, and this page's visibility changes.
     */
    public interface OnFragmentInteractionListener {
        public void onWeekDayPageEvent(int action, String msg);
        public void saveCycles();
        public void isVisible(WeekDaySettingFragment weekDaySettingFragment, boolean isVisibleToUser);
    }
}
