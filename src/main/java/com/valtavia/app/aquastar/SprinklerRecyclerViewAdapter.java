/*
 * Shows the sprinklers from the shared SprinklerManager list as RecyclerView rows, one row per
 * list entry. For each row, onBindViewHolder reads the sprinkler's scan result and the listener's
 * connected-device address and picks one of three states. With a valid scan, the row shows the
 * scan-time signal, battery, lock and per-valve sensor readings. With a connected device whose
 * scan is not valid, it shows the sprinkler's own readings, falling back to the scan. Otherwise
 * the row is collapsed to zero height and shows placeholders. Clicks on the name, edit, enter and
 * picture views go to the SprinklerInteractionListener with the row's MAC address.
 */
package com.valtavia.app.aquastar;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valtavia.app.aquastar.data.MyScanResult;
import com.valtavia.app.aquastar.data.SprinklerContent;
import com.valtavia.app.aquastar.data.SprinklerManager;
import com.valtavia.app.aquastar.ui.AnimateFirstDisplayListener;
import com.valtavia.app.aquastar.utils.DataUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * Row positions index straight into sm.getList() and getItemCount returns that list's size, so the
 * list and the adapter's notion of positions must change together.
 */
public class SprinklerRecyclerViewAdapter extends RecyclerView.Adapter<SprinklerRecyclerViewAdapter.ViewHolder> {

    /**
     * Receives the row clicks, and its getConnectedDevice result decides which rows are bound in
     * the connected state.
     */
    private final SprinklerInteractionListener mListener;

    private static final String TAG = SprinklerRecyclerViewAdapter.class.getSimpleName();
    /**
     * While this is false, every guarded Log.d call in the adapter is skipped.
     */
    private static final Boolean DEBUG = false;

    /**
     * Options for custom pictures. resetViewBeforeLoading clears a recycled ImageView so the old
     * bitmap is not shown while loading, results are cached in memory and on disk, and RGB_565
     * stores two bytes per pixel with no alpha.
     */
    private DisplayImageOptions contentImageOptions;
    /**
     * One listener instance is shared by every displayImage call from this adapter.
     */
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    /**
     * Full row height, read from the first bound holder's layout params; 0 means it has not been
     * read yet. Rows collapsed to height 0 are restored to this value.
     */
    private int originalHeigh = 0;
    private SprinklerManager sm;

    /**
     * The context is used only to get the SprinklerManager singleton whose list backs the adapter.
     */
    public SprinklerRecyclerViewAdapter(SprinklerInteractionListener listener, Context context) {

        mListener = listener;
        contentImageOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        sm = SprinklerManager.Companion.getInstance(context);

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false lets the XML layout params be created without
        // attaching the view, which RecyclerView does itself. onBindViewHolder reads and changes
        // those params to set the row height.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_sprinkler_list_item, parent, false);
        return new ViewHolder(view);

    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        if (DEBUG) Log.d(TAG, "onBindViewHolder, position:" + position + ", sm.getList().size():" + sm.getList().size());

        // The adapter position is used directly as the index into the manager's list.
        SprinklerContent.Sprinkler si = sm.getList().get(position);

        MyScanResult scanResult = si.getScanResult();
        // First visibility pass for the four sensor slots. With a sensor, slots below
        // getValvesCounts are shown and the rest hidden; for example, a count of 2 shows slots 0
        // and 1 and hides 2 and 3. The count must not exceed 4, the size of the slot arrays. With
        // no scan result this pass is skipped and the recycled holder keeps its previous
        // visibilities.
        if( scanResult != null ) {
            int valveCount = si.getScanResult().getValvesCounts();
            if (si.getScanResult().hasSensor()) {
                holder.sensorTitle.setVisibility(View.VISIBLE);

                int i;
                for (i = 0; i < valveCount; i++) {
                    holder.mSensorSignal[i].setVisibility(View.VISIBLE);
                    holder.mSensorBattTv[i].setVisibility(View.VISIBLE);
                }
                for (; i < 4; i++) {
                    holder.mSensorSignal[i].setVisibility(View.GONE);
                    holder.mSensorBattTv[i].setVisibility(View.GONE);
                }
            } else {
                holder.sensorTitle.setVisibility(View.GONE);
                int i;
                for (i = 0; i < 4; i++) {
                    holder.mSensorSignal[i].setVisibility(View.GONE);
                    holder.mSensorBattTv[i].setVisibility(View.GONE);
                }
            }
        }

        // The height is read only once, so later binds restore every row to that first captured
        // value.
        if( originalHeigh == 0 )
            originalHeigh = holder.mView.getLayoutParams().height;
        // Holders are recycled, so each branch sets the height explicitly. A valid scan or the
        // connected device gets full height; no scan, or an invalid scan that is not the connected
        // device, collapses the row to 0. Only a non-empty connected address can keep an
        // invalid-scan row visible.
        if( si.getScanResult() != null && si.getScanResult().isVaild() ){
            if (DEBUG) Log.d(TAG, "si is ok");
            ViewGroup.LayoutParams params = holder.mView.getLayoutParams();
            params.height = originalHeigh;
            holder.mView.setLayoutParams(params);
        } else if( si.getScanResult() != null && !si.getScanResult().isVaild() &&
                !TextUtils.isEmpty(mListener.getConnectedDevice()) &&
                si.macAddress.equals(mListener.getConnectedDevice())) {
            if (DEBUG) Log.d(TAG, "si is ok");
            ViewGroup.LayoutParams params = holder.mView.getLayoutParams();
            params.height = originalHeigh;
            holder.mView.setLayoutParams(params);
        } else {

            if (DEBUG) Log.d(TAG, "si is timeout");
            ViewGroup.LayoutParams params = holder.mView.getLayoutParams();
            params.height = 0;
            holder.mView.setLayoutParams(params);
        }

        if (DEBUG) Log.d(TAG, "onBindViewHolder, si macAddress:" + si.macAddress);
        // The click lambdas read holder.mItem when clicked, so after the holder is rebound they
        // report the newly bound sprinkler, not the one captured here.
        holder.mItem = si;
        holder.mSprinklerName.setText(si.name);

        // Tapping the name opens the edit action, the same as the edit button.
        holder.mSprinklerName.setOnClickListener(view -> {
            if (null != mListener) {
                // Notify the active callbacks interface (the activity, if the
                // fragment is attached to one) that an item has been selected.
                mListener.onEditClick(holder.mItem.macAddress);
            }
        });

        holder.mEdit.setOnClickListener(view -> {
            if (null != mListener) {
                // Notify the active callbacks interface (the activity, if the
                // fragment is attached to one) that an item has been selected.
                mListener.onEditClick(holder.mItem.macAddress);
            }
        });

        // The enter button and the picture both open the detail action.
        holder.mEnter.setOnClickListener(view -> {
            if (null != mListener) {
                // Notify the active callbacks interface (the activity, if the
                // fragment is attached to one) that an item has been selected.
                mListener.onDetailClick(holder.mItem.macAddress);
            }
        });

        holder.mPic.setOnClickListener(view -> {
            if (null != mListener) {
                // Notify the active callbacks interface (the activity, if the
                // fragment is attached to one) that an item has been selected.
                mListener.onDetailClick(holder.mItem.macAddress);
            }
        });

        if (DEBUG) Log.d(TAG, "name:" + si.name + "\n" +
                "macAddress:" + si.macAddress + "\n" +
                "connected mac:" + mListener.getConnectedDevice() + "\n" +
                "isLock:" + si.isLock());

        // Second pass fills in values; this branch uses the getBleScan getters and shows the lock
        // only when isLock is true.
        if( si.getScanResult() != null && si.getScanResult().isVaild() ) {
            holder.mBle.setImageResource(si.getBleScanRssiResId());   //sig
            holder.mBatt.setText(si.getBleScanBattValue());
            holder.mBatt.setCompoundDrawablesWithIntrinsicBounds(si.getBleScanBattResId(),0,0,0);

            holder.mLock.setVisibility(si.isLock()?View.VISIBLE:View.GONE);
            if (DEBUG) Log.d(TAG, "Lock visibility:" + holder.mLock.getVisibility());

            if(si.getScanResult().hasSensor()) {
                int valveCount = si.getScanResult().getValvesCounts();
                int i;
                for (i = 0; i < valveCount; i++) {
                    if( DEBUG ) Log.d(TAG, "si.getScanResult().sensorRssi(i):" + si.getScanResult().sensorRssi(i));
                    // A sensorRssi of 240, 241 or 242 hides the battery text with INVISIBLE, which
                    // keeps its space. The signal icon is still set from the same value.
                    if(si.getScanResult().sensorRssi(i)==241||si.getScanResult().sensorRssi(i)==240||si.getScanResult().sensorRssi(i)==242)
                        holder.mSensorBattTv[i].setVisibility(View.INVISIBLE);
                    else
                        holder.mSensorBattTv[i].setVisibility(View.VISIBLE);
                    holder.mSensorSignal[i].setVisibility(View.VISIBLE);
                    holder.setSensorSignal(i, si.getScanResult().sensorRssi(i));
                    holder.setSensorBatt(i, si.getScanResult().sensorBatt(i));
                }

                for (; i < 4; i++) {
                    holder.mSensorSignal[i].setVisibility(View.GONE);
                    holder.mSensorBattTv[i].setVisibility(View.GONE);
                }
            } else {
                holder.sensorTitle.setVisibility(View.GONE);
                int i;
                for (i = 0; i < 4; i++) {
                    holder.mSensorSignal[i].setVisibility(View.GONE);
                    holder.mSensorBattTv[i].setVisibility(View.GONE);
                }
            }
        }else if( si.getScanResult() != null && !si.getScanResult().isVaild() && si.macAddress.equals(mListener.getConnectedDevice()) ){ //is connected or is bonded
            if (DEBUG) Log.d(TAG, "It is connected device:" + position);

            holder.mBle.setImageResource(si.getBleRssiPic());   //sig
            holder.mBatt.setText(si.getBleBattValue());
            holder.mBatt.setCompoundDrawablesWithIntrinsicBounds(si.getBleBattResId(),0,0,0);

            // As for a valid scan, only a timer with a sensor fills its first getValvesCounts
            // slots; the rest are hidden.
            int i;
            int count = si.getScanResult().hasSensor() ? si.getScanResult().getValvesCounts() : 0;
            for( i=0; i<count; i++){
                // A sprinkler reading of 0 counts as missing and falls back to the scan's value.
                // For example, getSensorRssi(1) = 0 with a scan sensorRssi(1) of 200 gives rssi =
                // 200.
                int rssi = si.getSensorRssi(i) == 0 ? si.getScanResult().sensorRssi(i) : si.getSensorRssi(i);
                int batt = si.getSensorBatt(i) == 0 ? si.getScanResult().sensorBatt(i) : si.getSensorBatt(i);

                if (DEBUG) Log.d(TAG, "rssi " + i + ":" + rssi);
                if (DEBUG) Log.d(TAG, "batt " + i + ":" + batt);

                // For the same three rssi values, the signal slot shows the abnormal drawable
                // instead of a signal2pic picture.
                if(rssi==241||rssi==240||rssi==242){
                    holder.mSensorBattTv[i].setVisibility(View.INVISIBLE);
                    holder.mSensorSignal[i].setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.abnormal,0);
                }else {
                    holder.mSensorBattTv[i].setVisibility(View.VISIBLE);
                    holder.mSensorSignal[i].setVisibility(View.VISIBLE);
                    holder.setSensorSignal(i, rssi);
                }
                // Battery text and icon are set for every counted slot, even when the battery view
                // was just made invisible.
                holder.setSensorBatt(i, batt);
            }
            for (; i < 4; i++) {
                holder.mSensorSignal[i].setVisibility(View.GONE);
                holder.mSensorBattTv[i].setVisibility(View.GONE);
            }

            // The lock icon is not shown for the connected device in this state.
            holder.mLock.setVisibility(View.GONE);
        }else{
            if (DEBUG) {
                Log.d(TAG, "si.getScanResult() != null " + (si.getScanResult() != null));
                if( si.getScanResult() != null )
                    Log.d(TAG, "scanResult.isVaild() = " + si.getScanResult().isVaild());
            }

            holder.mBle.setImageResource(R.drawable.ble_signal_0);
            holder.mBatt.setText("--%");
            holder.mBatt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bt_0,0,0,0);

            for( int i=0; i<4; i++){
                holder.mSensorBattTv[i].setVisibility(View.INVISIBLE);
                holder.mSensorSignal[i].setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);

                holder.setSensorBatt(i, 0);
                holder.setSensorSignal(i, 0);
            }
        }

        // With no custom picture path, the scan's model picture resource is shown, or resource 0
        // when there is no scan result, which leaves the view without an image. Otherwise
        // ImageLoader loads the path with contentImageOptions.
        if( TextUtils.isEmpty(holder.mItem.getPic()) ) {
            int resId = 0;
            if( holder.mItem.getScanResult() != null ) {
                resId = holder.mItem.getScanResult().getModelPic();
            }

            // A load still running for the row's previous picture must not replace this one.
            ImageLoader.getInstance().cancelDisplayTask(holder.mPic);
            holder.mPic.setImageResource(resId);
        } else {
            ImageLoader.getInstance().displayImage(holder.mItem.getPic(), holder.mPic, contentImageOptions, animateFirstListener);
        }


        // Applied after every branch, so the connected device never shows the lock, even when the
        // valid-scan branch showed it.
        if(si.macAddress.equals(mListener.getConnectedDevice())){
            holder.mLock.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return sm.getList().size();
    }

    /**
     * Looks up every child view once per inflated row. mItem is reassigned on each bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView mPic;
        public final ImageView mBle;
        public final TextView mSprinklerName;
        public final View mEdit;
        public final View mEnter;
        public final TextView mIdView;
        public final TextView mBatt;
        /**
         * Four fixed slots, indexed by valve number 0 to 3. Signal and battery slots with the same
         * index belong to one valve.
         */
        public final TextView[] mSensorSignal = new TextView[4];
        public final TextView[] mSensorBattTv = new TextView[4];
        public final View mLock;
        public final View sensorTitle;
        public SprinklerContent.Sprinkler mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mPic = (ImageView) view.findViewById(R.id.item_pic);
            mBle = (ImageView) view.findViewById(R.id.ble_signal);
            mSprinklerName = (TextView) view.findViewById(R.id.sprinkler_name);
            mEdit = view.findViewById(R.id.edit_btn);
            mEnter = view.findViewById(R.id.enter_btn);
            mIdView = (TextView) view.findViewById(R.id.id);
            mBatt = (TextView) view.findViewById(R.id.bt_life_txt);
            mLock = view.findViewById(R.id.lock);
            sensorTitle = view.findViewById(R.id.sensor_title);

            mSensorSignal[0] = (TextView)view.findViewById(R.id.sensor_1);
            mSensorSignal[1] = (TextView)view.findViewById(R.id.sensor_2);
            mSensorSignal[2] = (TextView)view.findViewById(R.id.sensor_3);
            mSensorSignal[3] = (TextView)view.findViewById(R.id.sensor_4);

            mSensorBattTv[0] = (TextView)view.findViewById(R.id.bat_1);
            mSensorBattTv[1] = (TextView)view.findViewById(R.id.bat_2);
            mSensorBattTv[2] = (TextView)view.findViewById(R.id.bat_3);
            mSensorBattTv[3] = (TextView)view.findViewById(R.id.bat_4);
        }

        @Override
        public String toString() {
            return super.toString();
        }

        /**
         * Only the right-hand compound drawable changes; the text of the slot is left as it is.
         */
        public void setSensorSignal(int valve, int rssi) {
            mSensorSignal[valve].setCompoundDrawablesWithIntrinsicBounds(0,0, DataUtils.signal2pic(rssi),0);
        }

        /**
         * A battery value of 238 shows "0%" with the bt_0 icon. Any other value is shown as its
         * number plus "%", for example 75 gives "75%", with the icon from DataUtils.battery2pic.
         */
        public void setSensorBatt(int valve, int battery) {
            if(battery==238){
                mSensorBattTv[valve].setText("0%");
                mSensorBattTv[valve].setCompoundDrawablesWithIntrinsicBounds(R.drawable.bt_0, 0, 0, 0);
            }else {
                mSensorBattTv[valve].setText(battery + "%");
                mSensorBattTv[valve].setCompoundDrawablesWithIntrinsicBounds(DataUtils.battery2pic(battery), 0, 0, 0);
            }
        }
    }

    /**
     * Click callbacks receive the sprinkler's macAddress. getConnectedDevice is compared with
     * macAddress, and an empty result matches no row in the height check.
     */
    public interface SprinklerInteractionListener {
        void onDetailClick(String id);
        void onEditClick(String id);
        String getConnectedDevice();
    }
}
