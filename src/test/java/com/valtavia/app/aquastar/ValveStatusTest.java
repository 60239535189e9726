package com.valtavia.app.aquastar;

import static com.valtavia.app.aquastar.Harness.*;
import static org.junit.Assert.*;

import android.widget.TextView;

import com.valtavia.app.aquastar.data.Constants;
import com.valtavia.app.aquastar.data.MyCycle;
import com.valtavia.app.aquastar.data.SprinklerContent.Sprinkler;
import com.valtavia.app.aquastar.utils.DateUtils;
import com.valtavia.app.aquastar.view.ProgressDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/** The status line of the valve settings for the states it names. */
@RunWith(RobolectricTestRunner.class)
public class ValveStatusTest {
    @After
    public void tearDown() {
        stop();
    }

    static void waitForStatus(MainActivity activity, String title, String value) throws InterruptedException {
        TextView titleView = page(activity, Constants.VALVE_SETTING_PAGE).findViewById(R.id.valve_status_title);
        TextView valueView = page(activity, Constants.VALVE_SETTING_PAGE).findViewById(R.id.valve_status_valve);
        waitFor(title, () -> titleView.getText().toString().equals(title)
                && (value == null || valueView.getText().toString().equals(value)));
    }

    @Test
    public void followsTheProgram() throws Exception {
        MainActivity activity = ConnectedTimerTest.openFirstValve();
        Sprinkler sprinkler = manager().getSprinklerByMacAddress(ConnectedTimerTest.SET);
        waitForStatus(activity, "Program", "Off");

        sprinkler.setGwOnOff(0, 1);
        sprinkler.setGwFreq(0, 24);
        sprinkler.setGwDuration(0, 10);
        sprinkler.setGwStartTime(0, DateUtils.getCurTime() + 7200);
        waitForStatus(activity, "Next watering", null);
        sprinkler.setGwStartTime(0, DateUtils.getCurTime() - 60);
        waitForStatus(activity, "Watering", null);

        sprinkler.setGwOnOff(0, 2);
        waitForStatus(activity, "Next cycle", "No cycle");
        Calendar start = Calendar.getInstance();
        start.add(Calendar.HOUR_OF_DAY, 2);
        MyCycle cycle = new MyCycle(1);
        cycle.hour = start.get(Calendar.HOUR_OF_DAY);
        cycle.minute = start.get(Calendar.MINUTE);
        for (int day = 0; day < 7; day++) cycle.setWeekday(day, true);
        MainActivity.mSelectedValve.myCycles.add(cycle);
        waitForStatus(activity, "Next cycle", DateUtils.getWeekday(start.get(Calendar.DAY_OF_WEEK)) + " "
                + DateUtils.getTime(activity, cycle.hour, cycle.minute));
    }

    @Test
    public void anEmptyTimerBatteryOverridesTheRest() throws Exception {
        MainActivity activity = start("Ann", "C0:FF:EE:00:00:05 5901 238.93 - now 10 -60").get();
        SprinklerListTest.row(activity, 0).findViewById(R.id.enter_btn).performClick();
        waitFor("the valve list", () -> shownPage(activity) == Constants.VALVE_PAGE && shown(activity, ProgressDialog.class) == null);
        ConnectedTimerTest.valveRow(activity, 0).findViewById(R.id.enter_btn).performClick();
        waitForStatus(activity, "Timer battery", "Replace the timer battery");
    }
}
