/*
 * Converts between Unix seconds and a shifted time scale, and formats times for display. timeShift
 * is the one offset between the two scales. It subtracts a fixed constant and the gap between
 * GMT+8 and the phone's zone, with daylight saving taken into account. The byte producers add
 * timeShift and pack the result as a four-byte big-endian int, and convertSeconds reverses this
 * for bytes read back. The display helpers format Unix seconds in the default time zone.
 */
package com.valtavia.app.aquastar.utils;

import android.content.Context;

import com.valtavia.app.aquastar.R;

import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class DateUtils {
    private static final String TAG = "DateUtils";
    private static final String STARTDATE = "2000/01/01 00:00:00";
    private static final String INTERVAL_INI_DATE = "2017/01/01 00:00:00";	//Interval默認時間
    private static final String TEST_DATE = "2018/1/22 15:03:00";
    /**
     * This one formatter is shared by the full-date parse and format methods, and it uses the
     * default zone, so the same instant prints differently in different zones.
     */
    private static DateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    public static long getCurTime() {
        long curSec = System.currentTimeMillis() / 1000;
        long shift = 0;
        try {
            shift = timeShift();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        return (curSec + shift);
    }


    public static long timeShift() {
        // On a phone set to UTC with no daylight saving, timeDiff is 28 800, so the shift is −28
        // 800 − 946 656 000 = −946 684 800.
        return -timeDiff() - 946656000;
    }

    /**
     * 取得GMT+8時間和本地時間的差異(單位: 秒)
     *
     * */
    private static long timeDiff(){
        TimeZone curTimeZone = TimeZone.getTimeZone("GMT+08:00");
        TimeZone utcTimeZone = TimeZone.getDefault();
        int iOffset = 0;		//GMT+8時間和本地時間的原始差異(未考慮夏令時)

        // Raw offsets exclude daylight saving, so this is 0 ms in GMT+8 and 28 800 000 ms in UTC.
        iOffset = curTimeZone.getRawOffset() - utcTimeZone.getRawOffset();

        //考慮夏令時要減掉的值
        int offsetFromUTC = utcTimeZone.getDSTSavings();
        Calendar cl = Calendar.getInstance();
        boolean bDST = isInDst(utcTimeZone, cl.getTime());
        // While the local zone is in daylight time its saving is subtracted, and the result is
        // then converted from milliseconds to seconds.
        if(bDST){
            iOffset = iOffset - offsetFromUTC;
        }else{
            iOffset = iOffset - 0;
        }
        return iOffset / 1000;
    }
    /**
     * 檢查指定時間是否在夏令時間段內。
     *
     * */
    public static boolean isInDst(TimeZone utcTimeZone, Date date){
        Calendar cl = Calendar.getInstance(utcTimeZone);
        cl.setTime(date);
        // Calendar field 16 is read in the given zone, and any nonzero value counts as daylight
        // time.
        return (cl.get(16) != 0);
    }

    public static long get2000_01_01_Time() {
        try {
            // The date is parsed in the default zone, so the result is local midnight of that date
            // in Unix seconds; a parse failure returns 0.
            Date d = sdf.parse(STARTDATE);
            return TimeUnit.MILLISECONDS.toSeconds(d.getTime());
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static long getDefaultIntervalTime() {
        long ret = 0L;
        try {
            Date d = sdf.parse(INTERVAL_INI_DATE);
            long start_2000_time = TimeUnit.MILLISECONDS.toSeconds(d.getTime());
            ret = start_2000_time + timeShift();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static byte[] getCurTimeInBytes() {
        ByteBuffer b = ByteBuffer.allocate(4);
        // getCurTime is narrowed to int and written big-endian, ByteBuffer's default order, so 16
        // becomes 00 00 00 10.
        b.putInt((int)getCurTime());
        return b.array();
    }
    public static byte[] getTimeInBytes(int sec) {
        ByteBuffer b = ByteBuffer.allocate(4);
        b.putInt(sec + (int)timeShift());
        return b.array();
    }
    public static long getTime(int h, int m) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, h);
        calendar.set(Calendar.MINUTE, m);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        try {
            long time = calendar.getTimeInMillis();
            long sec = TimeUnit.MILLISECONDS.toSeconds(time);
            // The time is today's date in the local zone, with seconds and milliseconds zeroed,
            // moved onto the shifted scale.
            return sec + timeShift();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }
    public static String getTime( byte[] bytes ) {

        long sec = convertSeconds( bytes );
        Date d = new Date(sec*1000);
        return sdf.format( d );
    }
    public static String convertToStr( long sec ) {
        Date d = new Date(sec*1000);
        return sdf.format( d );
    }
    public static int getHour( byte[] bytes ) {
        long sec = convertSeconds( bytes );
        Date d = new Date(sec*1000);
        DateFormat sdf = new SimpleDateFormat("HH");
        return Integer.parseInt( sdf.format(d) );
    }
    public static int getMin( byte[] bytes ) {
        long sec = convertSeconds( bytes );
        Date d = new Date(sec*1000);
        DateFormat sdf = new SimpleDateFormat("mm");
        return Integer.parseInt( sdf.format(d) );
    }
    public static String getWeekday( long seconds ) {
        Date d = new Date(seconds*1000);
        DateFormat sdf = new SimpleDateFormat("EE");
        return sdf.format(d);
    }
    /**
     * day uses Calendar numbering, where 1 is Sunday and 7 is Saturday, and it changes the weekday
     * within the current week.
     */
    public static String getWeekday( int day ) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_WEEK, day);
        DateFormat sdf = new SimpleDateFormat("EE");
        return sdf.format(calendar.getTime());
    }
    public static int getHour( long seconds ) {
        Date d = new Date(seconds*1000);
        DateFormat sdf = new SimpleDateFormat("HH");
        return Integer.parseInt( sdf.format(d) );
    }

    public static int getMin( long seconds ) {
        Date d = new Date(seconds*1000);
        DateFormat sdf = new SimpleDateFormat("mm");
        return Integer.parseInt( sdf.format(d) );
    }

    public static int getSec( long seconds ) {
        Date d = new Date(seconds*1000);
        DateFormat sdf = new SimpleDateFormat("ss");
        return Integer.parseInt( sdf.format(d) );
    }

    public static int[] splitToComponentTimesNoHour(long timeInSeconds)
    {
        // The value is cast to int and split by integer division, so 3725 gives 62 minutes and 5
        // seconds here, and 1 h 2 min 5 s in splitToComponentTimes.
        int t = (int) timeInSeconds;
        int minutes = t / 60;
        int seconds = t - 60 * minutes;

        return new int[] {minutes, seconds};
    }
    public static int[] splitToComponentTimes(long timeInSeconds)
    {
        int t = (int) timeInSeconds;
        int hours = t / 3600;
        int remainder = t - 3600 * hours;
        int mins = remainder / 60;

        int secs = t - 3600 * hours - 60 * mins;

        return new int[] {hours, mins, secs};
    }
    public static long convertSeconds( byte[] bytes ) {
        // Reads the first four bytes as a signed big-endian int, so at least four bytes are
        // needed; subtracting timeShift undoes what getTimeInBytes added.
        long sec = java.nio.ByteBuffer.wrap(bytes).getInt();
        try {
            return ( sec - timeShift() );
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static String pad(int c) {
        if (c >= 10)
            return String.valueOf(c);
        else
            return "0" + String.valueOf(c);
    }
    public static String getTime(Context context, int hour, int minute) {
        String ampm;
        // In 12-hour mode, hour 0 becomes 12 AM, 12 stays PM, and 13–23 drop by 12, so 13:05 shows
        // as 01:05 with the PM string.
        if ( !android.text.format.DateFormat.is24HourFormat(context) ) {
            if ( hour == 0 )
            {
                hour = 12;
                ampm = context.getString(R.string.am);
            }
            else if ( hour < 12 ) {
                ampm = context.getString(R.string.am);
            } else if ( hour == 12) {
                ampm = context.getString(R.string.pm);
            } else {
                hour -= 12;
                ampm = context.getString(R.string.pm);
            }
            // When the default locale's display language is "中文", the AM/PM text goes before the
            // time; otherwise it follows it.
            if ( Locale.getDefault().getDisplayLanguage().equals("中文") ) {
                return ampm + " " + pad(hour) + ":" + pad(minute);
            } else {
                return pad(hour) + ":" + pad(minute) + " " + ampm;
            }
        } else {
            if ( Locale.getDefault().getDisplayLanguage().equals("中文") ) {
                return pad(hour) + ":" + pad(minute);
            } else {
                return pad(hour) + ":" + pad(minute);
            }

        }
    }

}
