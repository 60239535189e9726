/*
 * Checks the timer's stored formats without a device. It covers cycle records encoded to 8 bytes
 * and decoded back, the per-valve slots inside each settings byte array, the defaults read from
 * all-zero arrays, and a whole Sprinkler rebuilt from its own toJson output. The two static
 * helpers build the inputs: cycle makes a one-day cycle and sprinkler wraps a JSON string with a
 * chosen number of valves. Each test installs a settings array through its setBle or setGw setter
 * before reading or writing that array's values.
 */
package com.valtavia.app.aquastar;

import static org.junit.Assert.*;

import com.valtavia.app.aquastar.data.MyCycle;
import com.valtavia.app.aquastar.data.MyScanResult;
import com.valtavia.app.aquastar.data.SprinklerContent.Sprinkler;
import com.valtavia.app.aquastar.data.ValveContent.ValveItem;
import com.valtavia.app.aquastar.utils.DataUtils;
import com.valtavia.app.aquastar.utils.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Cycles and the per-valve settings as the timer stores them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {
    /**
     * Builds a cycle with index 1 that waters on weekday 1 only, so tests vary just the start and
     * the duration; a duration of 0 makes it invalid, as cycleValidityAndDurationText shows.
     */
    static MyCycle cycle(int hour, int minute, int duration) {
        MyCycle cycle = new MyCycle(1);
        cycle.hour = hour;
        cycle.minute = minute;
        cycle.duration = duration;
        cycle.setWeekday(1, true);
        return cycle;
    }

    /**
     * Wraps the JSON in a Sprinkler with the given number of valves, indexed from 0 and named
     * Valve1, Valve2 and so on; "{}" gives one with no stored settings, and feeding toJson output
     * back in rebuilds one.
     */
    static Sprinkler sprinkler(String json, int valves) {
        List<ValveItem> items = new ArrayList<>();
        for (int i = 0; i < valves; i++) items.add(new ValveItem(i, "Valve" + (i + 1), "", "AA"));
        return new Sprinkler("Lawn", "", "AA", json, "0000", items);
    }

    @Test
    public void cycleBytesGoBothWays() {
        MyCycle cycle = new MyCycle(3);
        cycle.setWeekday(0, true);
        cycle.setWeekday(6, true);
        cycle.hour = 23;
        cycle.minute = 45;
        cycle.duration = 300;
        cycle.cycleEnable = false;
        byte[] bytes = cycle.getByte();
        // The record is 8 bytes: index 3 in byte 1, then the weekday mask in byte 2, where days 0
        // and 6 set bits 0 and 6 (0x01 | 0x40 = 0x41). Hour and minute follow in bytes 3 and 4,
        // and the duration is big-endian in bytes 5 and 6 (300 = 0x012C).
        assertArrayEquals(new byte[]{1, 3, 0x41, 23, 45, 0x01, 0x2C, 0}, bytes);
        MyCycle back = new MyCycle(bytes);
        assertEquals(3, back.index);
        assertEquals(300, back.duration);
        assertFalse(back.cycleEnable);
        assertTrue(back.isWateringDay(6) && !back.isWateringDay(1));
        cycle.cycleEnable = true;
        // Enabling the cycle sets the top bit of the weekday byte, 0x41 | 0x80 = 0xC1, so flag and
        // days share one byte, and decoding the new bytes gives the flag back.
        assertEquals((byte) 0xC1, cycle.getByte()[2]);
        assertTrue(new MyCycle(cycle.getByte()).cycleEnable);
    }

    @Test
    public void cycleValidityAndDurationText() {
        // A fresh cycle and one with a zero duration are both invalid; a single minute is enough
        // to be valid.
        assertFalse(new MyCycle(1).isValid());
        assertFalse(cycle(7, 0, 0).isValid());
        assertTrue(cycle(7, 0, 1).isValid());
        // A record whose byte 0 is 0 decodes with hour 7, not the 9 in byte 3, and counts as
        // invalid.
        MyCycle notACycle = new MyCycle(new byte[]{0, 5, 0x7f, 9, 9, 0, 9, 0});
        assertEquals(7, notACycle.hour);
        assertFalse(notACycle.isValid());
        // The text is the duration in minutes plus " min", but a zero duration is shown as 50 min
        // rather than 0.
        assertEquals("15 min", cycle(7, 0, 15).getDuration(RuntimeEnvironment.getApplication()));
        assertEquals("50 min", cycle(7, 0, 0).getDuration(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void sortingKeepsTheLongerOfOneStartAndEndsEachCycleByTheNext() {
        ValveItem valve = new ValveItem(0, "Valve1", "", "AA");
        // Two cycles start at 6:00 and one at 6:30; sorting keeps only one cycle per start time
        // and orders them by start.
        valve.myCycles.addAll(Arrays.asList(cycle(6, 30, 20), cycle(6, 0, 45), cycle(6, 0, 60)));
        valve.sortCycle();
        assertEquals(2, valve.myCycles.size());
        assertEquals(6, valve.myCycles.get(0).hour);
        assertEquals(0, valve.myCycles.get(0).minute);
        // The kept 6:00 cycle is cut to 30 minutes so it ends at 6:30, where the next one starts,
        // and indexes are renumbered from 1 in sorted order.
        assertEquals(30, valve.myCycles.get(0).duration);
        assertEquals(1, valve.myCycles.get(0).index);
        assertEquals(2, valve.myCycles.get(1).index);
        assertEquals(20, valve.myCycles.get(1).duration);

        valve.myCycles.clear();
        // Order is by time of day, so 0:15 sorts first, and the 23:30 cycle is cut from 60 to 45
        // minutes so it ends at 0:15, where the first cycle starts.
        valve.myCycles.addAll(Arrays.asList(cycle(23, 30, 60), cycle(0, 15, 10)));
        valve.sortCycle();
        assertEquals(23, valve.myCycles.get(1).hour);
        assertEquals(45, valve.myCycles.get(1).duration);
    }

    @Test
    public void emptySettingsGetTheirDefaults() {
        // With all-zero arrays, each getter checked here returns a default rather than 0: gateway
        // duration 10 and frequency 1, manual duration 20, rain delay 24 with rain off, eco 3,
        // pause 1 and moisture 60.
        Sprinkler s = sprinkler("{}", 4);
        s.setGw(1, new byte[8]);
        assertEquals(10, s.getGwDuration(1));
        assertEquals(1, s.getGwFreq(1));
        assertEquals(DateUtils.getDefaultIntervalTime() - DateUtils.timeShift(), s.getGwStartTime(1));
        s.setBleManual(new byte[20]);
        assertEquals(20, s.getGatewayManualDuration(3));
        s.setBleRainy(new byte[8]);
        assertEquals(24, s.getRainyDelay(2));
        assertFalse(s.getRainy(2));
        s.setBleEnergy(new byte[12]);
        assertEquals(3, s.getEcoDuration(3));
        assertEquals(1, s.getPauseDuration(3));
        s.setBleMoisture(new byte[8]);
        assertEquals(60, s.getMoistureValue(0));
    }

    @Test
    public void eachValveHasItsPlaceInTheSettings() {
        Sprinkler s = sprinkler("{}", 4);
        s.setBleManual(new byte[20]);
        // The manual array gives valve n a 5-byte slot at byte 5n: a state byte and two 16-bit
        // big-endian fields. Valve 1's duration of 300 lands as 0x012C in both fields, bytes 6 to
        // 9.
        s.setGatewayManualDuration(1, 300);
        s.setGatewayManual(2, true);
        assertEquals("00012C012C", DataUtils.bytesToHex(Arrays.copyOfRange(s.getGatewayManual(), 5, 10)));
        // Turning valve 2 on writes 1 into the state byte at the start of its slot.
        assertEquals(1, s.getGatewayManual()[10]);
        s.setBleRainy(new byte[8]);
        s.setRainy(2, true);
        s.setRainyDelay(2, 72);
        // Rain settings take one 16-bit value per valve: high byte the flag, low byte the delay.
        // Valve 2 with the flag and 72 reads 0x0148, while the untouched valves hold the default
        // 24 (0x0018).
        assertEquals("0018001801480018", DataUtils.bytesToHex(s.rainySetting));
        s.setBleEnergy(new byte[12]);
        s.setEco(1, true);
        s.setEcoDuration(1, 5);
        s.setPauseDuration(1, 7);
        // Energy settings take 3 bytes per valve: flag, eco duration, pause duration. Valve 0
        // shows its defaults 0, 3, 1 and valve 1 shows 1, 5, 7.
        assertEquals("000301010507", DataUtils.bytesToHex(Arrays.copyOfRange(s.energy, 0, 6)));
        s.setBleMoisture(new byte[8]);
        s.setMoisture(3, true);
        s.setMoistureValue(3, 80);
        // Moisture takes 2 bytes per valve, flag then value, so valve 3 sits at bytes 6 and 7 as 1
        // and 80 (0x50).
        assertEquals("0150", DataUtils.bytesToHex(Arrays.copyOfRange(s.humidity, 6, 8)));
        s.setGw(2, new byte[8]);
        s.setGwStartTime(2, 0x01020304);
        s.setGwDuration(2, 90);
        s.setGwFreq(2, 48);
        // A gateway record is 8 bytes: byte 0 stays 0, the start time fills bytes 1 to 4
        // big-endian, the duration 90 (0x005A) fills bytes 5 and 6, and the frequency 48 (0x30) is
        // byte 7.
        assertEquals("000102030400 5A30".replace(" ", ""), DataUtils.bytesToHex(s.getGw(2)));
    }

    @Test
    public void manualStateCountsOnlyWithATime() {
        Sprinkler s = sprinkler("{}", 2);
        s.setBleManual(new byte[20]);
        // Each 5-byte group is one valve. Valve 0 has state 1 but zeros after it, so it reads as
        // off; valve 1 has state 2 and 0x0E10 = 3600 in its last two bytes, so it reads as on.
        s.setManualInfo(DataUtils.hexStringToByteArray("0100000000" + "0200000E10" + "0000000000" + "0000000000"));
        assertFalse(s.getGatewayManual(0));
        assertTrue(s.getGatewayManual(1));
    }

    @Test
    public void settingsAndCyclesSurviveTheirJson() {
        Sprinkler s = sprinkler("{}", 2);
        s.setGw(0, new byte[8]);
        s.setGwFreq(0, 24);
        s.setGw(1, new byte[8]);
        // On/off states are one byte per valve, so index 1 reads back as 2.
        s.setBleGwOnOff(new byte[]{1, 2, 0, 0});
        s.setBleManual(new byte[20]);
        s.setBleRainy(new byte[8]);
        s.setBleEnergy(new byte[12]);
        s.setBleMoisture(new byte[8]);
        s.setBleUpdateTime(DateUtils.getCurTimeInBytes());
        s.valves.get(1).myCycles.add(cycle(5, 10, 25));
        // A Sprinkler built from toJson must restore the gateway, on/off, update-time and manual
        // arrays and each valve's cycles; valve 0 had no cycles and must come back empty.
        Sprinkler back = sprinkler(s.toJson(), 2);
        assertArrayEquals(s.getGw(0), back.getGw(0));
        assertEquals(2, back.getGwOnOff(1));
        assertArrayEquals(s.getUpdateTimeInByte(), back.getUpdateTimeInByte());
        assertArrayEquals(s.getGatewayManual(), back.getGatewayManual());
        assertEquals(0, back.valves.get(0).myCycles.size());
        assertArrayEquals(cycle(5, 10, 25).getByte(), back.valves.get(1).myCycles.get(0).getByte());
    }

    @Test
    public void aTimerIsLockedWhileItsPasswordIsNotTheStoredOne() {
        Sprinkler s = sprinkler("{}", 1);
        assertFalse(s.isLock());
        // Once a scan result advertises "1234", the timer is locked until the stored password
        // equals it.
        s.setScanResult(new MyScanResult(RuntimeEnvironment.getApplication(), AdvertRulesTest.scanResult("AA", -60,
                AdvertRulesTest.advert(2, 0, "1234", DateUtils.getCurTimeInBytes(), 0x3F))));
        assertTrue(s.isLock());
        // A partial match such as "12" still leaves it locked.
        s.setPw("12");
        assertTrue(s.isLock());
        s.setPw("1234");
        assertFalse(s.isLock());
        // An advert with no password leaves the timer unlocked, whatever password is stored.
        s.setScanResult(new MyScanResult(RuntimeEnvironment.getApplication(), AdvertRulesTest.scanResult("AA", -60,
                AdvertRulesTest.advert(2, 0, null, DateUtils.getCurTimeInBytes(), 0x3F))));
        assertFalse(s.isLock());
    }
}
