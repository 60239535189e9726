/*
 * Decodes fixed-position fields from raw record bytes and maps the decoded numbers to drawable
 * resource ids. Sensor readings sit in three-byte groups from byte 15, and battery level is a
 * two-byte reading scaled to 1–100. Flags, password and name come from fixed offsets. Hex helpers
 * render or parse bytes as uppercase hex text, and the picture mappers pick icons by threshold.
 */
package com.valtavia.app.aquastar.utils;

import com.valtavia.app.aquastar.R;

import java.nio.charset.StandardCharsets;

public class DataUtils {
    private static final String TAG = "DataUtils";
    final private static char[] hexArray = "0123456789ABCDEF".toCharArray();
    public static int getScanSensorBattValue(byte[] record, int idx)
    {
        // Each sensor takes three consecutive bytes from offset 15, in the order battery,
        // humidity, RSSI, so sensor 0 reads bytes 15–17 and sensor 1 reads bytes 18–20; a null
        // record gives 0.
        int idxShift = idx * 3 + 15;
        if (record == null)
        {
            return 0;
        }
        else
        {
            return record[idxShift]&0xFF;
        }
    }
    public static int getScanSensorHumidityValue(byte[] record, int idx)
    {
        int idxShift = idx * 3 + 15 + 1;
        if (record == null)
        {
            return 0;
        }
        else
        {
            return record[idxShift]&0xFF;
        }

    }public static int getScanSensorRssiValue(byte[] record, int idx)
    {
        int idxShift = idx * 3 + 15 + 2;
        if (record == null)
        {
            return 0;
        }
        else
        {
            return record[idxShift]&0xFF;
        }
    }
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null)
            return "";
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Expects an even number of hex digits, and each pair fills one byte, so "0A1F" gives {0x0A,
     * 0x1F}.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    public static int getBattValue(byte[] record)
    {
        return _getBattValue( record, 0 );
    }
    public static int getScanBattValue(byte[] record) {
        return _getBattValue( record, 9 );

    }
    public static int _getBattValue(byte[] record, int offset) {
        if (record == null)
        {
            android.util.Log.d("lai_battery", "bytes is null, return 0");
            return 0;
        }
        else
        {
            android.util.Log.d("lai_battery", DataUtils.bytesToHex(record) + ", read offset:" + offset);
            android.util.Log.d("lai_battery", "Read offset:" + record[offset]);
            android.util.Log.d("lai_battery", "Read offset+1:" + record[offset+1]);
            // Two 0xEE bytes return the sentinel -1111 instead of a percentage.
            if ( ((record[offset]&0xff)==0xee) && ((record[offset+1]&0xff)==0xee) )
            {
                android.util.Log.d("lai_battery", "RETURN -1111");
                return -1111;
            }
            double b = record[offset] & 0xFF;       /* 0~255 */
            double b0 = record[offset+1] & 0xFF;    /* 0~255 */
            // The first byte is the whole part and the second is a 1/256 fraction, so 0x02, 0x80
            // gives 2.5, and (2.5 − 2.35) × 181.818 rounds to 27; 0x03, 0x00 gives 118, which is
            // clamped to 100.
            int v = (int) Math.round((b+(b0/256.0)-2.35)*181.81818181818187);

            if ( v > 100 )
            {
                v = 100;
            }
            if ( v < 0 )
            {
                v = 0;
            }
            android.util.Log.d("lai_battery", "RETURN v5:" + v);
            // A clamped 0 is reported as 1, so 0 only ever means a null record.
            return v == 0 ? 1 : v;
        }
    }

    /**
     * Bit 1 of byte 11 is tested here, and bit 0 in hasPassword; the array needs at least 12
     * bytes.
     */
    public static boolean isTimerRunning(byte[] bytes)
    {
        return (bytes[11] & 2) == 2;
    }
    public static boolean hasPassword(byte[] bytes)
    {
        return (bytes[11] & 1) == 1;
    }
    public static String getScanPassword(byte[] bytes){
        // A zero byte 11 gives "0000"; otherwise bytes 11 to 14 each become one character by their
        // unsigned value.
        if ((bytes[11]&0xff) == 0) {
            return "0000";
        } else {
            char p1 = (char)(bytes[11]&0xff);
            char p2 = (char)(bytes[12]&0xff);
            char p3 = (char)(bytes[13]&0xff);
            char p4 = (char)(bytes[14]&0xff);
            StringBuffer sb = new StringBuffer();
            sb.append(p1).append(p2).append(p3).append(p4);
            return sb.toString();
        }
    }
    public static String getHexString(byte[] data)
    {
        return getHexString( data, 0, data.length-1 );
    }
    /**
     * end is inclusive, so start 2 and end 3 yield four characters; the one-argument form passes
     * length − 1, which gives "" for an empty array.
     */
    public static String getHexString(byte[] data, int start, int end )
    {

        char[] hexChars = new char[(end-start +1) * 2];
        int v;
        for ( int j = start; j <= end; j++ ) {
            v = data[j] & 0xFF;
            hexChars[(j -start)* 2] = hexArray[v >>> 4];
            hexChars[(j -start)* 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
    public static String getName(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        int i = 0;
        // Decodes as UTF-8 only the bytes before the first zero byte, or the whole array if there
        // is no zero.
        for (i = 0; i < bytes.length; i++) {
            if ( bytes[i] == 0 ) {
                break;
            }
        }
        return new String(bytes, 0, i, StandardCharsets.UTF_8);
    }
    public static int battery2pic(int value)
    {
        int id = 0;
        // The ranges are 0 or below, 1–20, 21–50, 51–80 and above 80, so the -1111 sentinel shows
        // bt_0.
        if (value <= 0)
            id = R.drawable.bt_0;
        else if (value <= 20)
            id = R.drawable.bt_20;
        else if (value > 20 && value <= 50)
            id = R.drawable.bt_50;
        else if (value > 50 && value <= 80)
            id = R.drawable.bt_80;
        else
            id = R.drawable.bt_100;
        return id;
    }
    public static int rssi2pic(int value) {
        int id;
        // The bands are -74 and above, -75 to -79, -80 to -85, -86 to -91, and anything lower.
        if (value >= -74) {
            id = R.drawable.ble_signal_5;
        } else if (value < -74 && value >= -79) {
            id = R.drawable.ble_signal_4;
        } else if (value < -79 && value >= -85) {
            id = R.drawable.ble_signal_3;
        } else if (value < -85 && value >= -91) {
            id = R.drawable.ble_signal_2;
        } else {
            id = R.drawable.ble_signal_1;
        }
        return id;
    }

    public static int signal2pic(int value)
    {
        int id = 0;
        // 0xF0–0xF2 show abnormal and 0 shows picto_wifi_0; otherwise above 86 gives picto_wifi_1,
        // 72–86 gives picto_wifi_2, 56–71 gives picto_wifi_3, and 55 or below, negatives included,
        // gives picto_wifi.
        if (value == 0xf0)
            return R.drawable.abnormal;
        if (value == 0xf1){
            return R.drawable.abnormal;
        }
        if (value == 0xf2){
            return R.drawable.abnormal;
        }
        if (value == 0){
            return R.drawable.picto_wifi_0;
        }
        if (value > 86)
            id = R.drawable.picto_wifi_1;
        else if (value > 71 && value <= 86)
            id = R.drawable.picto_wifi_2;
        else if (value > 55 && value <= 71)
            id = R.drawable.picto_wifi_3;
        else if (value <= 55)
            id = R.drawable.picto_wifi;
        else
            id = R.drawable.picto_wifi_0;
        return id;
    }

}
