/*
 * Drives MainActivity end to end against the simulated timers that Harness sets up: opening a
 * timer from the list, entering its password, reading its state, editing valves and programs, and
 * leaving again. Each test starts a fresh app with Harness.start and one or more timer lines, then
 * clicks views. Between steps it uses waitFor, which runs the main looper until the UI or the
 * simulated timer's stored bytes reach the expected state. The static helpers build on one
 * another, so a test can begin at the valve list or in the first valve's settings. tearDown closes
 * the activity after every test, so nothing it scheduled runs into the next one.
 */
package com.valtavia.app.aquastar;

import static com.valtavia.app.aquastar.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.polidea.rxandroidble.RxBleConnection;
import com.valtavia.app.aquastar.data.Constants;
import com.valtavia.app.aquastar.data.MyCycle;
import com.valtavia.app.aquastar.data.SprinklerContent.Sprinkler;
import com.valtavia.app.aquastar.data.ValveContent;
import com.valtavia.app.aquastar.sim.SimulatedBleClient;
import com.valtavia.app.aquastar.sim.SimulatedTimer;
import com.valtavia.app.aquastar.utils.DateUtils;
import com.valtavia.app.aquastar.view.ProgressDialog;
import com.valtavia.app.aquastar.view.PwErrorDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.UUID;

/** An open timer, its valves and their settings. */
@RunWith(RobolectricTestRunner.class)
public class ConnectedTimerTest {
    /**
     * These addresses match the first field of Harness's LOCKED_TIMER and SET_TIMER lines;
     * changing only one side breaks every lookup by address.
     */
    static final String LOCKED = "C0:FF:EE:00:00:02", SET = "C0:FF:EE:00:00:03";
    /**
     * These are short UUIDs expanded by Harness.uuid; the tests read the timer's stored bytes
     * under them to see what the app wrote.
     */
    static final UUID MANUAL_STATE = uuid("ec06"), RAIN_DELAY_STATE = uuid("ec07"), PROGRAM = uuid("ec0a"),
            ECO = uuid("ec0d"), VALVE_A = uuid("ec0f");

    /**
     * Runs after each test, whether it passed or failed.
     */
    @After
    public void tearDown() {
        stop();
    }

    /** Opens the set-up timer from its row and waits for its valve list. */
    static MainActivity openSetTimer() throws Exception {
        // The set-up timer's line carries no password, so no password dialog is handled on the way
        // in.
        MainActivity activity = start("Ann", SET_TIMER).get();
        SprinklerListTest.row(activity, 0).findViewById(R.id.enter_btn).performClick();
        // Both conditions are awaited, so callers continue only after the progress dialog has
        // closed as well as after the page has switched.
        waitFor("the valve list", () -> shownPage(activity) == Constants.VALVE_PAGE && shown(activity, ProgressDialog.class) == null);
        return activity;
    }

    static View valveRow(MainActivity activity, int position) throws InterruptedException {
        RecyclerView list = page(activity, Constants.VALVE_PAGE).findViewById(R.id.list);
        // RecyclerView binds rows lazily, so the holder stays null until the looper has run a
        // layout pass that creates it.
        waitFor("valve " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Opens the settings of the set-up timer's first valve. */
    static MainActivity openFirstValve() throws Exception {
        MainActivity activity = openSetTimer();
        valveRow(activity, 0).findViewById(R.id.enter_btn).performClick();
        waitFor("the valve settings", () -> shownPage(activity) == Constants.VALVE_SETTING_PAGE);
        return activity;
    }

    static void check(MainActivity activity, int page, int row) {
        // The row id is looked up on the given page and the checkbox inside that row, so the row
        // id must identify a single row on that page.
        page(activity, page).findViewById(row).findViewById(R.id.checkbox).performClick();
    }

    @Test
    public void opensALockedTimerWithItsPassword() throws Exception {
        // LOCKED_TIMER's line carries the password 1234, which the dialog has to be given.
        MainActivity activity = start("Ann", LOCKED_TIMER).get();
        SprinklerListTest.row(activity, 0).findViewById(R.id.enter_btn).performClick();
        waitFor("the password dialog", () -> shown(activity, PwErrorDialog.class) != null);
        View dialog = shown(activity, PwErrorDialog.class).getView();
        ((EditText) dialog.findViewById(R.id.password_et)).setText("0000");
        dialog.findViewById(R.id.ok).performClick();
        // A wrong password keeps the dialog open and shows the wrong-password text, leaving the
        // same dialog view usable for the second try.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.wrong_password).getVisibility());
        ((EditText) dialog.findViewById(R.id.password_et)).setText("1234");
        dialog.findViewById(R.id.ok).performClick();
        waitFor("the valve list", () -> shownPage(activity) == Constants.VALVE_PAGE && shown(activity, ProgressDialog.class) == null);
        assertEquals(LOCKED, MainActivity.mConnectedDevice);
        assertEquals("Connected", activity.getSupportActionBar().getSubtitle().toString());
        // The accepted password is stored with the timer, and the timer is saved to the database.
        assertEquals("1234", manager().getSprinklerByMacAddress(LOCKED).getPwInString());
        assertTrue(manager().isSprinklerInDb(LOCKED));
        // Model 5916 is expected to list four valves.
        assertEquals(4, ((RecyclerView) page(activity, Constants.VALVE_PAGE).findViewById(R.id.list)).getAdapter().getItemCount());
    }

    @Test
    public void asksForThePasswordAgainAfterTheAppWasRecreated() throws Exception {
        ActivityController<MainActivity> controller = start("Ann", LOCKED_TIMER);
        SprinklerListTest.row(controller.get(), 0).findViewById(R.id.enter_btn).performClick();
        waitFor("the password dialog", () -> shown(controller.get(), PwErrorDialog.class) != null);
        // recreate saves state, drops the app's static fields and rebuilds the activity; the
        // password dialog that was open is expected not to return, so the user must click the row
        // again.
        MainActivity activity = recreate(controller).get();
        assertNull(shown(activity, PwErrorDialog.class));
        SprinklerListTest.row(activity, 0).findViewById(R.id.enter_btn).performClick();
        // The view check is needed because the dialog fragment can be added before its view
        // exists.
        waitFor("the password dialog", () -> shown(activity, PwErrorDialog.class) != null && shown(activity, PwErrorDialog.class).getView() != null);
        View dialog = shown(activity, PwErrorDialog.class).getView();
        ((EditText) dialog.findViewById(R.id.password_et)).setText("1234");
        dialog.findViewById(R.id.ok).performClick();
        waitFor("the valve list", () -> shownPage(activity) == Constants.VALVE_PAGE && shown(activity, ProgressDialog.class) == null);
    }

    @Test
    public void showsTheValvePagesOfASavedTimerNotScannedYet() throws Exception {
        ActivityController<MainActivity> first = start("Ann", SET_TIMER);
        SprinklerListTest.row(first.get(), 0).findViewById(R.id.enter_btn).performClick();
        // The test waits for the database row rather than the valve page, because the second start
        // needs only the saved timer.
        waitFor("the timer saved", () -> manager().isSprinklerInDb(SET) && shown(first.get(), ProgressDialog.class) == null);
        // No reset of static fields is needed here, because the start below goes through prepare,
        // which makes a fresh process.
        first.pause().stop().destroy();
        // The next start finds the timer in the database only; the scan has not seen it yet.
        ((SimulatedBleClient) MyApplication.getRxBleClient(first.get())).timers.clear();
        MainActivity activity = start("Ann").get();
        assertNull(manager().getSprinklerByMacAddress(SET).getScanResult());
        SprinklerListTest.row(activity, 0).findViewById(R.id.enter_btn).performClick();
        waitFor("the valve list", () -> shownPage(activity) == Constants.VALVE_PAGE && shown(activity, ProgressDialog.class) == null);
        valveRow(activity, 0).findViewById(R.id.enter_btn).performClick();
        waitFor("the valve settings", () -> shownPage(activity) == Constants.VALVE_SETTING_PAGE);
        // Gives the settings page a fixed 1.5 seconds of main-thread time before the watering mode
        // is changed.
        runFor(1500);
        page(activity, Constants.VALVE_SETTING_PAGE).findViewById(R.id.watering_mode).findViewById(R.id.middle_text).performClick();
        // The item click alone is expected to switch to the frequency page; cancel only closes the
        // dialog.
        choose(activity, "By frequency", R.id.cancel);
        assertEquals(Constants.FREQ_PAGE, shownPage(activity));
        activity.onBackPressed();
        page(activity, Constants.VALVE_SETTING_PAGE).findViewById(R.id.watering_mode).findViewById(R.id.middle_text).performClick();
        choose(activity, "By week day", R.id.cancel);
        assertEquals(Constants.WD_PAGE, shownPage(activity));
        runFor(2500);
        // With no scan result for the timer, the sensor battery is expected to show 0% rather than
        // fail.
        assertEquals("0%", ((TextView) page(activity, Constants.WD_PAGE).findViewById(R.id.sensor_batt)).getText().toString());
    }

    @Test
    public void readsTheTimerWhileConnectedAndDisconnectsOnLeaving() throws Exception {
        MainActivity activity = openSetTimer();
        Sprinkler sprinkler = manager().getSprinklerByMacAddress(SET);
        // -70 matches the last field of SET_TIMER's line, and 82 is the battery life the test
        // expects the app to read from the simulated timer.
        waitFor("the readings", () -> sprinkler.bleSignal == -70 && sprinkler.btLife == 82
                && sprinkler.getManualEC06() != null && sprinkler.getRainDelayInfo() != null);
        activity.onBackPressed();
        // Back from the valve list returns to page 0, and leaving is expected to clear the
        // connected device and disconnect from the timer.
        assertEquals(0, shownPage(activity));
        assertNull(MainActivity.mConnectedDevice);
        assertEquals(RxBleConnection.RxBleConnectionState.DISCONNECTED,
                MyApplication.getRxBleClient(activity).getBleDevice(SET).getConnectionState());
    }

    @Test
    public void renamesAValveAndOpensIt() throws Exception {
        MainActivity activity = openSetTimer();
        valveRow(activity, 1).findViewById(R.id.edit_btn).performClick();
        choose(activity, "Change name");
        edit(activity, "Roses");
        // The new name is expected both on the manager's valve and in the visible row.
        assertEquals("Roses", manager().getValveByValvePosition(SET, 1).getName());
        assertEquals("Roses", ((TextView) valveRow(activity, 1).findViewById(R.id.valve_name)).getText().toString());
        valveRow(activity, 1).findViewById(R.id.item_pic).performClick();
        waitFor("the valve settings", () -> shownPage(activity) == Constants.VALVE_SETTING_PAGE);
        // Opening the valve by its picture is expected to select that very valve object, not an
        // equal copy.
        assertSame(manager().getValveByValvePosition(SET, 1), MainActivity.mSelectedValve);
        assertEquals("Roses", ((TextView) page(activity, Constants.VALVE_SETTING_PAGE).findViewById(R.id.valve_name)).getText().toString());
    }

    @Test
    public void keepsAValvePhotoPickedBeforeTheAppWasRecreated() throws Exception {
        ActivityController<MainActivity> controller = start("Ann", SET_TIMER);
        MainActivity before = controller.get();
        SprinklerListTest.row(before, 0).findViewById(R.id.enter_btn).performClick();
        waitFor("the valve list", () -> shownPage(before) == Constants.VALVE_PAGE && shown(before, ProgressDialog.class) == null);
        // Named so, the second valve sorts before the first.
        valveRow(before, 1).findViewById(R.id.edit_btn).performClick();
        choose(before, "Change name");
        edit(before, "Roses");
        valveRow(before, 1).findViewById(R.id.edit_btn).performClick();
        choose(before, "Change photo");
        choose(before, "Albums");
        // The request code is taken before recreating, because the result has to reach the new
        // activity under the same code.
        int requestCode = shadowOf(before).getNextStartedActivityForResult().requestCode;
        MainActivity activity = recreate(controller).get();
        File photo = SprinklerListTest.photo();
        // The result is delivered only to the recreated activity, so the target valve has to be
        // known again from the saved state alone.
        shadowOf(activity).callOnActivityResult(requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ValveContent.ValveItem valve = manager().getValveByValvePosition(SET, 1);
        assertEquals("Roses", valve.getName());
        // The photo lands on position 1 and position 0 keeps an empty picture, so the renaming
        // sort did not mix up the two valves.
        assertEquals("file://" + photo.getPath(), valve.pic);
        assertEquals("", manager().getValveByValvePosition(SET, 0).pic);
    }

    @Test
    public void writesTheValveSettingsAndShowsTheTimersState() throws Exception {
        MainActivity activity = openFirstValve();
        SimulatedTimer timer = timer(SET);
        TextView status = page(activity, Constants.VALVE_SETTING_PAGE).findViewById(R.id.valve_status_title);
        check(activity, Constants.VALVE_SETTING_PAGE, R.id.manual);
        // After each checkbox click the test waits on the timer's own bytes, proving the write
        // reached the simulated timer and not only the screen.
        waitFor("the manual run", () -> timer.read(MANUAL_STATE)[0] == 1 && status.getText().toString().equals("Manual watering"));
        // A second click on the manual box turns the manual run off again.
        check(activity, Constants.VALVE_SETTING_PAGE, R.id.manual);
        waitFor("the manual run stopped", () -> timer.read(MANUAL_STATE)[0] == 0 && !status.getText().toString().equals("Manual watering"));
        check(activity, Constants.VALVE_SETTING_PAGE, R.id.program);
        waitFor("the program on", () -> timer.read(PROGRAM)[0] == 1);
        check(activity, Constants.VALVE_SETTING_PAGE, R.id.rain_delay);
        // The rain delay is checked through byte 3 of its characteristic, which must be nonzero,
        // together with the status title.
        waitFor("the rain delay", () -> timer.read(RAIN_DELAY_STATE)[3] != 0 && status.getText().toString().equals("Rain delay until"));
        check(activity, Constants.VALVE_SETTING_PAGE, R.id.eco);
        waitFor("eco on", () -> timer.read(ECO)[0] == 1);
        page(activity, Constants.VALVE_SETTING_PAGE).findViewById(R.id.watering_mode).findViewById(R.id.middle_text).performClick();
        choose(activity, "By week day", R.id.cancel);
        assertEquals(Constants.WD_PAGE, shownPage(activity));
        // Choosing week days is expected to set the program's first byte to 2, where the program
        // checkbox earlier set it to 1.
        waitFor("by week day", () -> timer.read(PROGRAM)[0] == 2);
    }

    @Test
    public void setsTheFrequencyProgram() throws Exception {
        MainActivity activity = openFirstValve();
        page(activity, Constants.VALVE_SETTING_PAGE).findViewById(R.id.watering_mode).findViewById(R.id.middle_text).performClick();
        choose(activity, "By frequency", R.id.cancel);
        assertEquals(Constants.FREQ_PAGE, shownPage(activity));
        View freq = page(activity, Constants.FREQ_PAGE);
        freq.findViewById(R.id.duration).findViewById(R.id.middle_text).performClick();
        choose(activity, "30 min");
        freq.findViewById(R.id.frequency).findViewById(R.id.middle_text).performClick();
        choose(activity, "2 day");
        freq.findViewById(R.id.start_time).findViewById(R.id.middle_text).performClick();
        pickTime(activity, 6, 30);
        Sprinkler sprinkler = manager().getSprinklerByMacAddress(SET);
        // The valve's whole stored setting must equal the timer's bytes, so every field has to
        // have been written.
        waitFor("the setting on the timer", () -> java.util.Arrays.equals(sprinkler.getGw(0), timer(SET).read(VALVE_A)));
        assertEquals(30, sprinkler.getGwDuration(0));
        // Two days are stored as 48, that is 2 × 24 hours.
        assertEquals(48, sprinkler.getGwFreq(0));
        assertEquals(6, DateUtils.getHour(sprinkler.getGwStartTime(0)));
        assertEquals(30, DateUtils.getMin(sprinkler.getGwStartTime(0)));
    }

    @Test
    public void editsTheWeekDayCycles() throws Exception {
        MainActivity activity = openFirstValve();
        page(activity, Constants.VALVE_SETTING_PAGE).findViewById(R.id.watering_mode).findViewById(R.id.middle_text).performClick();
        choose(activity, "By week day", R.id.cancel);
        View wd = page(activity, Constants.WD_PAGE);
        wd.findViewById(R.id.add).performClick();
        pickTime(activity, 6, 30);
        choose(activity, "15 min");
        SimulatedTimer timer = timer(SET);
        // The condition reads VALVE_A three times: the first record is skipped, the second must
        // hold the new 6:30, 15-minute enabled cycle, and the third must not be a valid cycle, so
        // exactly one cycle exists.
        waitFor("the cycle on the timer", () -> {
            timer.read(VALVE_A);
            MyCycle cycle = new MyCycle(timer.read(VALVE_A));
            return cycle.isValid() && cycle.hour == 6 && cycle.minute == 30 && cycle.duration == 15 && cycle.cycleEnable
                    && !new MyCycle(timer.read(VALVE_A)).isValid();
        });
        ListView cycles = wd.findViewById(R.id.cycle_list);
        waitFor("the cycle row", () -> cycles.getChildCount() == 1);
        cycles.getChildAt(0).findViewById(R.id.cycle).findViewById(R.id.checkbox).performClick();
        // Same order of reads: skip one record, parse the next as the cycle, then read once more.
        waitFor("the cycle off", () -> {
            timer.read(VALVE_A);
            MyCycle cycle = new MyCycle(timer.read(VALVE_A));
            timer.read(VALVE_A);
            return cycle.isValid() && !cycle.cycleEnable;
        });
        wd.findViewById(R.id.remove).performClick();
        // Remove only reveals each row's delete button; the following click deletes the cycle.
        waitFor("the delete button", () -> cycles.getChildAt(0).findViewById(R.id.delete).getVisibility() == View.VISIBLE);
        cycles.getChildAt(0).findViewById(R.id.delete).performClick();
        // After the delete, the record after the skipped one must no longer be a valid cycle.
        waitFor("no cycle on the timer", () -> {
            timer.read(VALVE_A);
            return !new MyCycle(timer.read(VALVE_A)).isValid();
        });
        wd.findViewById(R.id.update).performClick();
        waitFor("back to the valve settings", () -> shownPage(activity) == Constants.VALVE_SETTING_PAGE);
    }

    @Test
    public void navigatesWithTheDrawerAndBack() throws Exception {
        // Both timers are listed, the locked one first and the set-up one second.
        MainActivity activity = start("Ann", LOCKED_TIMER, SET_TIMER).get();
        // The returned row is not used.
        SprinklerListTest.row(activity, 1);
        ExpandableListView menu = activity.findViewById(R.id.menu);
        ((androidx.drawerlayout.widget.DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(menu);
        // Three groups are expected, and the next lines treat groups 1 and 2 as the two timers.
        waitFor("the menu", () -> menu.getExpandableListAdapter().getGroupCount() == 3);
        android.widget.ExpandableListAdapter adapter = menu.getExpandableListAdapter();
        assertEquals(View.VISIBLE, adapter.getGroupView(1, false, null, menu).findViewById(R.id.lock).getVisibility());
        assertEquals(View.INVISIBLE, adapter.getGroupView(2, false, null, menu).findViewById(R.id.lock).getVisibility());
        // The locked 5916 timer is expected to offer four valves as children.
        assertEquals(4, adapter.getChildrenCount(1));
        menu.expandGroup(2);
        // With only group 2 expanded, flat positions 0 to 2 are the groups and 3 and 4 are group
        // 2's first two children, so position 4 is the second valve.
        menu.performItemClick(null, 4, 0);
        waitFor("the second valve's settings", () -> shownPage(activity) == Constants.VALVE_SETTING_PAGE
                && shown(activity, ProgressDialog.class) == null);
        assertSame(manager().getValveByValvePosition(SET, 1), MainActivity.mSelectedValve);
        activity.onBackPressed();
        assertEquals(Constants.VALVE_PAGE, shownPage(activity));
        // A second back press leaves the valve list for page 0 and clears the connected device.
        activity.onBackPressed();
        assertEquals(0, shownPage(activity));
        assertNull(MainActivity.mConnectedDevice);
    }
}
