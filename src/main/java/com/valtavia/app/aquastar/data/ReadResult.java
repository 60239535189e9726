/*
 * Holds four raw byte arrays read from a device plus an RSSI value, and print() logs each array as
 * hex for debugging.
 */
package com.valtavia.app.aquastar.data;

import android.util.Log;

import com.valtavia.app.aquastar.utils.DataUtils;

public class ReadResult {
    private static final String TAG = "ReadResult";
    public final byte[] aBatteryValue;
    public final byte[] bNodeValue;
    public final byte[] manualValue;
    public final byte[] rainDelayValue;
    /**
     * Boxed, so it can be null; print() then logs "null".
     */
    public final Integer rssi;

    public ReadResult(byte[] aBatteryValue, byte[] bNodeValue, byte[] manualValue, byte[] rainDelayValue, Integer rssi) {
        this.aBatteryValue = aBatteryValue;
        this.bNodeValue = bNodeValue;
        this.manualValue = manualValue;
        this.rainDelayValue = rainDelayValue;
        this.rssi = rssi;
    }

    public void print() {
        Log.d(TAG, "aBatteryValue:" + DataUtils.bytesToHex(aBatteryValue));
        Log.d(TAG, "bNodeValue:" + DataUtils.bytesToHex(bNodeValue));
        Log.d(TAG, "manualValue:" + DataUtils.bytesToHex(manualValue));
        Log.d(TAG, "rainDelayValue:" + DataUtils.bytesToHex(rainDelayValue));
        Log.d(TAG, "rssi:" + rssi);
    }
}
