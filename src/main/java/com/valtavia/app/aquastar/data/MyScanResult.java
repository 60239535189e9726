/*
 * Wraps one BLE scan result and decodes its advertisement bytes for display. The constructor runs
 * init() once, which caches the valve count, sensor flag, update time, valve status byte and
 * battery, humidity and RSSI values for four sensor slots, then stamps the creation time used by
 * isVaild(). The model, password and controller battery getters re-read the scan record on every
 * call instead of using cached values. When Constants.FAKE_DATA is set, the sensor values are
 * random rather than parsed.
 */
package com.valtavia.app.aquastar.data;

import android.content.Context;
import android.util.Log;

import com.valtavia.app.aquastar.utils.ByteUtils;
import com.valtavia.app.aquastar.utils.DataUtils;
import com.valtavia.app.aquastar.utils.DateUtils;
import com.valtavia.app.aquastar.utils.ModelHelper;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.scan.ScanResult;

import java.util.Random;

public class MyScanResult {
    private static final String TAG = "MyScanResult";
    private ScanResult scanResult;
    /**
     * Four sensor slots, filled by init(); the batt, humidity and rssi arrays are indexed the same
     * way.
     */
    private int[] batt = new int[4];
    private int valveCount = 0;
    private int[] humidity = new int[4];
    private int[] rssi = new int[4];
    private boolean hasSensor = false;
    /**
     * Seconds value converted from the advertisement time field; setUpdateTime can overwrite it
     * later.
     */
    private long updateTime = 0;
    private byte valveStatus;
    /**
     * Wall-clock milliseconds taken at the end of init(); isVaild() measures the result's age from
     * it.
     */
    public long timeStamp = 0;

    public boolean isBatteryReset() {
        // True when bit 0x10 of the status byte is clear: a status of 0x10 or 0x1F gives false,
        // while 0x00 or 0x0F gives true.
        return (valveStatus & 0x10) == 0;
    }

    public MyScanResult(Context context, ScanResult scanResult) {
        this.scanResult = scanResult;
        init(context);
    }

    public ScanResult getScanResult() {
        return scanResult;
    }

    private void init(Context context) {
        byte[] advData = scanResult.getScanRecord().getBytes();
        // Valve count and sensor presence both depend on the model read from bytes 7..8 by
        // getModel().
        valveCount = ModelHelper.Companion.getInstance(context).getNumberOfValve(getModel());
        hasSensor = ModelHelper.Companion.getInstance(context).hasSensor(getModel());
        byte[] time = ByteUtils.subbytes(advData, Constants.BleBeacon.TIME_OFFSET, Constants.BleBeacon.TIME_OFFSET + Constants.BleBeacon.TIME_SIZE);
        updateTime = DateUtils.convertSeconds(time);
        Log.d(TAG, "init() raw:" + DataUtils.bytesToHex(advData));
        byte[] temp = ByteUtils.subbytes(advData, Constants.BleBeacon.VALVE_STATUS_OFFSET, Constants.BleBeacon.VALVE_STATUS_OFFSET + Constants.BleBeacon.VALVE_STATUS_SIZE);
        Log.d(TAG, "init() temp:" + DataUtils.bytesToHex(temp));
        // Only the first byte of the status slice is kept.
        valveStatus = temp[0];
        Log.d(TAG, "init() valveStatus:" + valveStatus);
        for (int i = 0; i < 4; i++) {
            if (Constants.FAKE_DATA) {
                Random r = new Random();
                // 40 + nextInt(41) yields a value from 40 to 80 inclusive, so fake readings stay
                // in that range.
                batt[i] = 40 + r.nextInt(40 + 1);
                humidity[i] = 40 + r.nextInt(40 + 1);
                rssi[i] = 40 + r.nextInt(40 + 1);
            } else {
                batt[i] = DataUtils.getScanSensorBattValue(advData, i);
                humidity[i] = DataUtils.getScanSensorHumidityValue(advData, i);
                rssi[i] = DataUtils.getScanSensorRssiValue(advData, i);
            }
        }
        // Set after parsing, so the validity window starts once all fields are filled.
        timeStamp = System.currentTimeMillis();
    }

    public long getUpdateTimeInSec() {
        return updateTime;
    }

    public boolean isNewDevice() {
        Log.d(TAG, "updateTime:" + updateTime);
        // An exact match with the reference time from DateUtils marks the device as new; any other
        // stored time does not.
        return updateTime == DateUtils.get2000_01_01_Time();
    }

    public void setUpdateTime(long time) {
        this.updateTime = time;
    }

    /**
     * A result stays valid for BEACON_DATA_TIMEOUT ms (20 s) after it was built.
     */
    public boolean isVaild() {
        return (System.currentTimeMillis() - timeStamp < Constants.BEACON_DATA_TIMEOUT);
    }

    public RxBleDevice getBleDevice() {
        return scanResult.getBleDevice();
    }


    public String getModel() {
        byte[] advData = scanResult.getScanRecord().getBytes();
        // Parsed again from the scan record on each call; init() calls it twice.
        return DataUtils.getHexString(advData, 7, 8);
    }

    public int getModelPic() {
        // The model must be a key in modelPic, because a missing entry returns null and unboxing
        // that null throws NullPointerException.
        return Constants.Model.modelPic.get(getModel());
    }

    public String getPw() {
        byte[] advData = scanResult.getScanRecord().getBytes();
        return DataUtils.getScanPassword(advData);
    }

    public int getBleBattResId() {
        byte[] advData = scanResult.getScanRecord().getBytes();
        int value = DataUtils.getScanBattValue(advData);
        return DataUtils.battery2pic(value);
    }

    public String getBleBattValue() {
        byte[] advData = scanResult.getScanRecord().getBytes();
        int value = DataUtils.getScanBattValue(advData);
        // The sentinel -1111 is shown as "0%", and any other value is shown as is, so 75 becomes
        // "75%".
        if (value == -1111) return "0%";
        else return value + "%";
    }

    public int getBleSignalResId() {
        // Uses the RSSI measured for the scan itself, not a value from the advertisement bytes.
        return DataUtils.rssi2pic(scanResult.getRssi());
    }

    public int getValvesCounts() {
        return valveCount;
    }

    public boolean hasSensor() {
        return hasSensor;
    }

    public int sensorBatt(int n) {
        // Only the upper bound is checked: n of 4 or more returns 0, while a negative n throws
        // ArrayIndexOutOfBoundsException; the two getters below behave the same way.
        if (n < batt.length)
            return batt[n];
        else
            return 0;
    }

    public int sensorMumidity(int n) {
        if (n < humidity.length)
            return humidity[n];
        else
            return 0;
    }

    public int sensorRssi(int n) {
        if (n < rssi.length)
            return rssi[n];
        else
            return 0;
    }
}
