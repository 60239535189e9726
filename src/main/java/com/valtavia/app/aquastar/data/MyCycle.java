/*
 * Represents one watering cycle: a slot index, a start time, a duration, seven weekday flags and
 * an enable flag. getByte packs these into an 8-byte record and setByte unpacks one, so the two
 * must stay mirror images. The MyCycle(byte[]) constructor is setByte applied to a default object.
 * isValid, isWateringDay and wateringStartTimeInMillis answer scheduling questions from the same
 * fields, while getName, getDuration and toString(Context) format them through app resources.
 */
package com.valtavia.app.aquastar.data;

import android.content.Context;
import android.util.Log;

import com.valtavia.app.aquastar.R;

import java.util.Calendar;

public class MyCycle {
    public Boolean cycleEnable = true;
    public int index = 0;
    /**
     * Element i is bit i of byte 2 in the record. setWeekday(boolean[]) replaces this array with
     * the caller's own, and getWeekday hands out this same array, so writes through either reach
     * this cycle.
     */
    private boolean[] weekday = new boolean[7];
    public int mode = 0x01;            // cyclic mode
    public int hour = 7;                    // start hour
    public int minute = 0;                  // start minute
    public int duration = 20;               // watering duration

    public MyCycle(int index) {
        this.index = index;
    }

    public MyCycle(MyCycle cycleMode) {
        this.index = cycleMode.index;
        mode = cycleMode.mode;
        hour = cycleMode.hour;
        minute = cycleMode.minute;
        duration = cycleMode.duration;
        cycleEnable = cycleMode.cycleEnable;
        // Copies element by element so the copy does not share the source's array; the source's
        // weekday array needs at least 7 elements.
        for (int i = 0; i < weekday.length; i++)
            weekday[i] = cycleMode.weekday[i];
    }

    public MyCycle(byte[] fromDevice) {
        setByte(fromDevice);
    }

    /**
     * A cycle made with MyCycle(int) has no day set, so it stays invalid until setWeekday marks
     * one.
     */
    public boolean isValid() {
        boolean validDay = false;
        for (boolean i: weekday) {
            if (i == true)
                validDay = true;
        }
        return (duration > 0 && validDay);
    }

    public String toString(Context c) {
        String daysOfTheWeek = "";
        for (boolean i: weekday) {
            daysOfTheWeek += " ";
            daysOfTheWeek += i;
        }
        return "MyCycle name:" + getName(c) + " cycleEnable:" + cycleEnable + ", startTime:" + hour + ":" + minute + ", wateringDuration:" + duration + ", isValid:" + isValid() + ", weekDay:" + daysOfTheWeek;
    }

    public String getDuration(Context context) {
        String[] array = context.getResources().getStringArray(R.array.watering_duration);
        try {
            // Duration n picks entry n - 1, e.g. 20 gives entry 19. For 0, or a duration past the
            // end of the array, the catch returns entry 49, so the array needs at least 50
            // entries.
            return array[duration - 1];
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
            return array[49];
        }
    }

    public byte[] getByte() {
        // 8 bytes
        // 1 byte mode     : cyclic action
        // 1 byte index    : the order of the cycle
        // 1 byte weekday  : bits 0-6 for the weekdays, bit 7 for cycle enabled
        // 1 byte hour     : start hour
        // 1 byte minute   : start minute
        // 2 byte duration : watering duration
        byte[] myCalendar = new byte[8];

        // Byte 7 is never written and stays 0.
        myCalendar[0] = (byte)(mode & 0xFF);
        myCalendar[1] = (byte)(index & 0xFF);
        // Day i sets bit i, since Math.pow(2, i) equals 1 << i. For example, days 0 and 2 plus the
        // enable bit give 0x01 | 0x04 | 0x80 = 0x85.
        for (int i = 0; i < 7; i++) {
            if (weekday[i] == true)
                myCalendar[2] |= (byte) Math.pow(2, i);
        }
        if (cycleEnable == true)
            myCalendar[2] |= 0x80;  // the eighth bit for cycle
        myCalendar[3] = (byte)(hour & 0xFF);
        myCalendar[4] = (byte)(minute & 0xFF);
        // Duration is big-endian in bytes 5-6: 300 = 0x012C gives 0x01 and then 0x2C. Bits above
        // 16 are dropped.
        myCalendar[5] = (byte)((duration & 0xFF00) >>> 8);
        myCalendar[6] = (byte)(duration & 0xFF);

        return myCalendar;
    }

    public void setWeekday(int which, boolean enable) {
        weekday[which] = enable;
    }

    public void setWeekday(boolean[] wd) { weekday = wd; }

    public void setByte(byte[] fromDevice) {
        // Only records whose first byte is 0x01 are read; any other record leaves every field
        // unchanged. The mode field is never set from the record. index, hour and minute are read
        // as signed bytes, so only stored values 0-127 come back unchanged.
        if (fromDevice[0] == 0x01) {
            index = fromDevice[1];

            hour = fromDevice[3];
            minute = fromDevice[4];
            // & 0xFF stops sign extension, so bytes 0x01, 0x2C give 300 again.
            duration = ((fromDevice[5] & 0xFF) << 8) | (fromDevice[6] & 0xFF);

            Log.d("MyCycle_set", "duration:" + duration);

            // This reverses the packing in getByte: a byte 2 of 0x85 gives days 0 and 2 with
            // cycleEnable true.
            weekday[6] = ((byte)((fromDevice[2] >> 6) & 1) == 1);
            weekday[5] = ((byte)((fromDevice[2] >> 5) & 1) == 1);
            weekday[4] = ((byte)((fromDevice[2] >> 4) & 1) == 1);
            weekday[3] = ((byte)((fromDevice[2] >> 3) & 1) == 1);
            weekday[2] = ((byte)((fromDevice[2] >> 2) & 1) == 1);
            weekday[1] = ((byte)((fromDevice[2] >> 1) & 1) == 1);
            weekday[0] = ((byte)(fromDevice[2] & 1) == 1);

            cycleEnable = ((byte)((fromDevice[2] >> 7) & 1) == 1);
        }
    }

    public boolean[] getWeekday() {
        return weekday;
    }

    public boolean isWateringDay(int day) {
        // day must be an index 0-6 into weekday; 7 or more throws ArrayIndexOutOfBoundsException.
        return weekday[day];
    }

    public long wateringStartTimeInMillis(Calendar calendar) {
        Calendar c0 = Calendar.getInstance();
        c0.setTimeInMillis(calendar.getTimeInMillis());
        // Finds midnight of the given day in the default time zone. Only the millis are copied, so
        // the caller's Calendar is unchanged. A start of 07:30 then adds (7*60+30)*60*1000 =
        // 27,000,000 ms.
        c0.set(Calendar.HOUR_OF_DAY, 0);
        c0.set(Calendar.MINUTE, 0);
        c0.set(Calendar.SECOND, 0);
        c0.set(Calendar.MILLISECOND, 0);
        long tmp = (hour * 60 + minute) * 60 * 1000L;
        tmp += c0.getTimeInMillis();
        return tmp;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getName(Context c) {
        return String.format(c.getString(R.string.cycle_name), String.valueOf(index));
    }
}
