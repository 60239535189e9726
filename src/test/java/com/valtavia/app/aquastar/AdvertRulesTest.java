/*
 * Checks, with no device, how the app reads a timer's scan advert and converts its raw values.
 * advert places values at fixed offsets in a 42-byte record, and scanResult wraps that record in a
 * ScanResult whose record and device are dynamic proxies, so MyScanResult parses it as it would a
 * real scan. The other tests call ModelHelper, DataUtils and DateUtils directly, mostly with
 * values on both sides of a limit. The clock test changes the JVM's default time zone and puts it
 * back in a finally block, because that default is shared by every later test in the same JVM.
 */
package com.valtavia.app.aquastar;

import static org.junit.Assert.*;

import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.scan.ScanCallbackType;
import com.polidea.rxandroidble.scan.ScanRecord;
import com.polidea.rxandroidble.scan.ScanResult;
import com.valtavia.app.aquastar.data.MyScanResult;
import com.valtavia.app.aquastar.utils.DataUtils;
import com.valtavia.app.aquastar.utils.DateUtils;
import com.valtavia.app.aquastar.utils.ModelHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;

/** The advert record, the model tables and DataUtils' conversions. */
@RunWith(RobolectricTestRunner.class)
public class AdvertRulesTest {
    /** A 42-byte advert: model 59 16, battery, password, sensors, clock bytes and status. */
    static byte[] advert(int batteryHigh, int batteryLow, String password, byte[] clock, int status) {
        byte[] b = new byte[42];
        // Offsets 7 and 8 hold the model, which parsesTheAdvert expects to read back as the string
        // "5916".
        b[7] = 0x59;
        b[8] = 0x16;
        b[9] = (byte) batteryHigh;
        b[10] = (byte) batteryLow;
        // A null password leaves bytes 11 to 14 at zero, which the second parse expects to read as
        // "0000"; a non-null password needs at least four characters, or charAt throws.
        for (int i = 0; password != null && i < 4; i++) b[11 + i] = (byte) password.charAt(i);
        // The six sensor bytes start at offset 15; parsesTheAdvert expects 45 back as sensor 0's
        // humidity, 238 as sensor 1's battery and 0xf1 as sensor 1's RSSI.
        byte[] sensors = {80, 45, 60, (byte) 238, 50, (byte) 0xf1};
        System.arraycopy(sensors, 0, b, 15, sensors.length);
        // clock must hold at least four bytes; they go to offsets 27 to 30.
        System.arraycopy(clock, 0, b, 27, 4);
        b[41] = (byte) status;
        return b;
    }

    static ScanResult scanResult(String macAddress, int rssi, byte[] advert) {
        // Each proxy answers only its one method and returns null for any other; for a method with
        // a primitive return type, that null makes the proxy throw.
        ScanRecord record = (ScanRecord) Proxy.newProxyInstance(ScanRecord.class.getClassLoader(),
                new Class<?>[]{ScanRecord.class}, (p, m, a) -> m.getName().equals("getBytes") ? advert : null);
        RxBleDevice device = (RxBleDevice) Proxy.newProxyInstance(RxBleDevice.class.getClassLoader(),
                new Class<?>[]{RxBleDevice.class}, (p, m, a) -> m.getName().equals("getMacAddress") ? macAddress : null);
        // The timestamp argument is 0, which none of the assertions read.
        return new ScanResult(device, rssi, 0, ScanCallbackType.CALLBACK_TYPE_ALL_MATCHES, record);
    }

    @Test
    public void parsesTheAdvert() {
        // An RSSI of -76 is one step below the -75 that mapsSignalsToIcons still maps to
        // ble_signal_4, so the same icon is expected.
        MyScanResult result = new MyScanResult(RuntimeEnvironment.getApplication(),
                scanResult("AA", -76, advert(2, 0xE0, "1234", new byte[4], 0x2F)));
        assertEquals("5916", result.getModel());
        assertEquals(4, result.getValvesCounts());
        assertTrue(result.hasSensor());
        assertEquals("1234", result.getPw());
        assertEquals("95%", result.getBleBattValue());
        assertEquals(R.drawable.ble_signal_4, result.getBleSignalResId());
        assertTrue(result.isNewDevice());
        assertTrue(result.isBatteryReset());
        assertEquals(238, result.sensorBatt(1));
        assertEquals(0xf1, result.sensorRssi(1));
        assertEquals(45, result.sensorMumidity(0));
        // A sensor index with none of its bytes set here is expected to read 0, not to throw.
        assertEquals(0, result.sensorBatt(4));

        // The second advert carries the 0xEE 0xEE battery pair, no password and the current clock,
        // and is expected to clear both the new-device and the battery-reset flag.
        MyScanResult set = new MyScanResult(RuntimeEnvironment.getApplication(),
                scanResult("AA", -60, advert(0xEE, 0xEE, null, DateUtils.getCurTimeInBytes(), 0x3F)));
        assertEquals("0000", set.getPw());
        assertEquals("0%", set.getBleBattValue());
        assertFalse(set.isNewDevice());
        assertFalse(set.isBatteryReset());
    }

    @Test
    public void readsTheModelTables() {
        ModelHelper models = ModelHelper.Companion.getInstance(RuntimeEnvironment.getApplication());
        assertEquals("2-zone timer", models.getModelName("5902"));
        assertEquals(3, models.getNumberOfValve("5903"));
        assertFalse(models.hasSensor("5912"));
        assertTrue(models.hasSensor("5913"));
        assertTrue(models.isValidDevice("5924"));
        // 5924 is expected to be valid and the next code, 5925, not.
        assertFalse(models.isValidDevice("5925"));
    }

    @Test
    public void convertsTheBatteryWithItsMarkerAndLimits() {
        // The 0xEE pair is expected as the -1111 marker rather than a level; the pairs 3,0 and 2,0
        // give 100 and 1, and null gives 0 instead of throwing.
        assertEquals(-1111, DataUtils.getBattValue(new byte[]{(byte) 0xEE, (byte) 0xEE}));
        assertEquals(100, DataUtils.getBattValue(new byte[]{3, 0}));
        assertEquals(1, DataUtils.getBattValue(new byte[]{2, 0}));
        assertEquals(0, DataUtils.getBattValue(null));
        assertEquals(R.drawable.bt_0, DataUtils.battery2pic(-1111));
        // Each limit is checked on both sides: 20 still gives bt_20, 21 gives bt_50, and 81 gives
        // bt_100.
        assertEquals(R.drawable.bt_20, DataUtils.battery2pic(20));
        assertEquals(R.drawable.bt_50, DataUtils.battery2pic(21));
        assertEquals(R.drawable.bt_100, DataUtils.battery2pic(81));
    }

    @Test
    public void mapsSignalsToIcons() {
        // -74 and -75 fall on either side of the limit between signal_5 and signal_4.
        assertEquals(R.drawable.ble_signal_5, DataUtils.rssi2pic(-74));
        assertEquals(R.drawable.ble_signal_4, DataUtils.rssi2pic(-75));
        assertEquals(R.drawable.ble_signal_1, DataUtils.rssi2pic(-92));
        assertEquals(R.drawable.abnormal, DataUtils.signal2pic(0xf0));
        assertEquals(R.drawable.picto_wifi_0, DataUtils.signal2pic(0));
        // 55 and 56 fall on either side of a limit between two Wi-Fi icons.
        assertEquals(R.drawable.picto_wifi, DataUtils.signal2pic(55));
        assertEquals(R.drawable.picto_wifi_3, DataUtils.signal2pic(56));
        assertEquals(R.drawable.picto_wifi_1, DataUtils.signal2pic(87));
    }

    @Test
    public void convertsHexAndNames() {
        byte[] bytes = {0x0A, (byte) 0xFF, 0x10};
        assertEquals("0AFF10", DataUtils.bytesToHex(bytes));
        assertEquals("", DataUtils.bytesToHex(null));
        // The arguments are a start index and a byte count: from index 1, two bytes give FF10.
        assertEquals("FF10", DataUtils.getHexString(bytes, 1, 2));
        assertArrayEquals(bytes, DataUtils.hexStringToByteArray("0AFF10"));
        // The name ends at the first zero byte, so the x after it is dropped.
        assertEquals("Ann", DataUtils.getName(new byte[]{'A', 'n', 'n', 0, 'x'}));
        assertEquals("", DataUtils.getName(null));
    }

    @Test
    public void convertsTheTimersClockInAnyTimeZone() {
        java.util.TimeZone original = java.util.TimeZone.getDefault();
        try {
            for (String zone : new String[]{"UTC", "Asia/Taipei", "America/New_York"}) {
                java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone(zone));
                // 1700000000 seconds must come back unchanged from the four clock bytes in every
                // zone tried.
                assertEquals(zone, 1700000000L, DateUtils.convertSeconds(DateUtils.getTimeInBytes(1700000000)));
                // Subtracting timeShift is expected to give a value that getHour and getMin read
                // back as 7:30 in each zone.
                long sevenThirty = DateUtils.getTime(7, 30) - DateUtils.timeShift();
                assertEquals(zone, 7, DateUtils.getHour(sevenThirty));
                assertEquals(zone, 30, DateUtils.getMin(sevenThirty));
            }
        } finally {
            java.util.TimeZone.setDefault(original);
        }
        // 3725 seconds are 1 h 2 min 5 s; without hours, the 62 minutes stay whole.
        assertArrayEquals(new int[]{1, 2, 5}, DateUtils.splitToComponentTimes(3725));
        assertArrayEquals(new int[]{62, 5}, DateUtils.splitToComponentTimesNoHour(3725));
    }
}
