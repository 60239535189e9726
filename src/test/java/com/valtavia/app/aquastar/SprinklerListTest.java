/*
 * Drives MainActivity's timer list under Robolectric against simulated Bluetooth timers. It checks
 * the rows shown, the reactions to missing location, permission and Bluetooth, the first read and
 * save of a new timer, and each action in a row's edit menu. Tests start the activity through the
 * Harness helpers with a user name and timer lines, then add or clear timers on the
 * SimulatedBleClient to make them appear or vanish. They poll with waitFor because scan,
 * connection and read results arrive later than the calls that start them. The row and editMenu
 * helpers reach a row's views once the RecyclerView has bound it.
 */
package com.valtavia.app.aquastar;

import static com.valtavia.app.aquastar.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.polidea.rxandroidble.RxBleConnection;
import com.valtavia.app.aquastar.controller.DataStoreManager;
import com.valtavia.app.aquastar.data.SprinklerContent.Sprinkler;
import com.valtavia.app.aquastar.db.AquaStarDBHelper;
import com.valtavia.app.aquastar.sim.SimulatedBleClient;
import com.valtavia.app.aquastar.sim.SimulatedTimer;
import com.valtavia.app.aquastar.utils.DataUtils;
import com.valtavia.app.aquastar.view.EditDialog;
import com.valtavia.app.aquastar.view.ProgressDialog;
import com.valtavia.app.aquastar.view.SettingDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

/** The sprinkler list page. */
@RunWith(RobolectricTestRunner.class)
public class SprinklerListTest {
    /**
     * MAC addresses of the timers the tests look up; NEW occurs in the NEW_TIMER line, which
     * failing relies on when it swaps another address in.
     */
    static final String NEW = "C0:FF:EE:00:00:01", LOCKED = "C0:FF:EE:00:00:02", SET = "C0:FF:EE:00:00:03";
    /**
     * Characteristic that carries the user name on a timer; the first test reads it back from the
     * simulated timer and decodes it with DataUtils.getName.
     */
    static final UUID USER_NAME = uuid("ec01");

    static View row(MainActivity activity, int position) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.list);
        // The view holder is null until the RecyclerView has bound that position, so the lookup is
        // retried through waitFor before the row's view is returned.
        waitFor("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Opens the edit menu of the row and picks the item. */
    static void editMenu(MainActivity activity, int position, String item) throws InterruptedException {
        // The row's edit button opens a menu, and the entry is then picked by its text, such as
        // "Change name" or "Delete device".
        row(activity, position).findViewById(R.id.edit_btn).performClick();
        choose(activity, item);
    }

    @After
    public void tearDown() {
        // Runs after each test, pass or fail, so what start set up is stopped before the next test
        // begins.
        stop();
    }

    @Test
    public void asksForTheUserNameAndWritesItToNewTimers() throws Exception {
        // Starting with no user name makes the activity ask for one; the typed name is stored and
        // must then reach any new timer that shows up.
        MainActivity activity = start(null).get();
        edit(activity, "Ann");
        assertEquals("Ann", DataStoreManager.instance(activity).getUserName());
        ((SimulatedBleClient) MyApplication.getRxBleClient(activity)).timers.add(new SimulatedTimer(NEW_TIMER));
        // The name is written only after the timer is added to the client, so the test polls the
        // simulated timer's characteristic until it decodes to "Ann".
        waitFor("the name on the new timer", () -> DataUtils.getName(timer(NEW).read(USER_NAME)).equals("Ann"));
    }

    @Test
    public void listsTheTimersInRange() throws Exception {
        MainActivity activity = start("Ann", LOCKED_TIMER, SET_TIMER).get();
        // Row 0 is the locked timer with a sensor and row 1 the plain one; the locked row must
        // show the lock and sensor title, while the other hides both.
        View locked = row(activity, 0), set = row(activity, 1);
        assertEquals("4-zone timer + sensor", ((TextView) locked.findViewById(R.id.sprinkler_name)).getText().toString());
        assertEquals("63%", ((TextView) locked.findViewById(R.id.bt_life_txt)).getText().toString());
        assertEquals(R.drawable.ble_signal_3, shadowOf(((ImageView) locked.findViewById(R.id.ble_signal)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.s5916, shadowOf(((ImageView) locked.findViewById(R.id.item_pic)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, locked.findViewById(R.id.lock).getVisibility());
        assertEquals("85%", ((TextView) locked.findViewById(R.id.bat_1)).getText().toString());
        assertEquals(View.VISIBLE, locked.findViewById(R.id.sensor_title).getVisibility());
        assertEquals("3-zone timer", ((TextView) set.findViewById(R.id.sprinkler_name)).getText().toString());
        assertEquals(View.GONE, set.findViewById(R.id.lock).getVisibility());
        assertEquals(View.GONE, set.findViewById(R.id.sensor_title).getVisibility());
    }

    @Test
    public void showsNoSensorSlotsThatAConnectedTimerLacks() throws Exception {
        MainActivity activity = start("Ann", SET_TIMER).get();
        editMenu(activity, 0, "Change name");
        edit(activity, "Front lawn");
        // After the rename, SET is still recorded as the connected device, which is the case this
        // test needs.
        assertEquals(SET, MainActivity.mConnectedDevice);
        // A connected timer no longer advertises, so its last scan result grows old.
        ((SimulatedBleClient) MyApplication.getRxBleClient(activity)).timers.clear();
        // With no timers left to advertise, pushing the last scan timestamp back 20 seconds makes
        // it stale at once, so after 2.5 seconds of run time the row must hide its sensor and
        // battery slots.
        manager().getSprinklerByMacAddress(SET).getScanResult().timeStamp -= 20000;
        runFor(2500);
        View row = row(activity, 0);
        for (int id : new int[]{R.id.sensor_1, R.id.sensor_4, R.id.bat_1, R.id.bat_4}) {
            assertEquals(View.GONE, row.findViewById(id).getVisibility());
        }
    }

    @Test
    public void offersTheSettingsWhenLocationIsOff() throws Exception {
        // Location is switched off between prepare and launch, so both providers are already
        // disabled when the activity first starts.
        prepare("Ann", SET_TIMER);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MainActivity activity = launch().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The latest dialog is the location prompt; its positive button must open the system
        // location settings.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // No timer may be listed while location is off, even though SET_TIMER was prepared.
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.list)).getAdapter().getItemCount());
    }

    @Test
    public void closesWhenThePermissionIsRefused() throws Exception {
        prepare("Ann", SET_TIMER);
        // Denying fine location before launch makes the activity request it; the denial is fed
        // back through onRequestPermissionsResult with the request's own code and permissions.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = launch().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        // A refusal shows a toast and finishes the activity.
        assertEquals("Permission not granted", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void asksToTurnBluetoothOnAndScansAgain() throws Exception {
        prepare("Ann", SET_TIMER);
        // With the adapter off, the activity starts the system request to enable Bluetooth, and
        // the test keeps that intent to answer it later.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity activity = launch().get();
        Intent enable = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        View spinner = activity.findViewById(R.id.progress);
        // After 2.1 s of real time the spinner must be showing. Once Bluetooth is on and RESULT_OK
        // comes back for the same intent, a scan must produce row 0 and then hide the spinner.
        Thread.sleep(2100);
        waitFor("the spinner", () -> spinner.getVisibility() == View.VISIBLE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(activity).receiveResult(enable, Activity.RESULT_OK, null);
        row(activity, 0);
        waitFor("the spinner gone", () -> spinner.getVisibility() == View.GONE);
    }

    @Test
    public void reportsAScanError() throws Exception {
        ActivityController<MainActivity> controller = start("Ann", SET_TIMER);
        // Each pause and resume round takes the page down and up again; after five rounds the
        // latest toast must carry the message about Android 7+ limiting scans.
        for (int i = 0; i < 5; i++) controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Android 7+ does not allow more scans"));
    }

    @Test
    public void initialisesAndSavesANewTimer() throws Exception {
        MainActivity activity = start("Ann", NEW_TIMER).get();
        // A new timer opens a progress dialog while it is being read; the session counts as done
        // once the dialog has closed and the timer is in the database.
        waitFor("the progress dialog", () -> shown(activity, ProgressDialog.class) != null);
        waitFor("the timer read and saved", () -> shown(activity, ProgressDialog.class) == null && manager().isSprinklerInDb(NEW));
        // The simulated timer's clock must have moved off 0, showing the session wrote the time to
        // it.
        assertNotEquals(0, timer(NEW).clock());
        Sprinkler sprinkler = manager().getSprinklerByMacAddress(NEW);
        // The saved copy carries what was read from the timer: a 20-minute first cycle on valve 0
        // and gateway frequency 24 on valve 1.
        assertEquals(20, sprinkler.valves.get(0).myCycles.get(0).duration);
        assertEquals(24, sprinkler.getGwFreq(1));
        AquaStarDBHelper helper = new AquaStarDBHelper(activity);
        SQLiteDatabase db = helper.getReadableDatabase();
        // The sprinkler table keeps the record as text in its data column, which must contain the
        // GW_B_CYCLES key.
        try (Cursor c = db.rawQuery("SELECT data FROM sprinkler WHERE mac_address = ?", new String[]{NEW})) {
            assertTrue(c.moveToFirst());
            assertTrue(c.getString(0).contains("GW_B_CYCLES"));
        }
        try (Cursor c = db.rawQuery("SELECT name FROM valve WHERE mac_address = ?", new String[]{NEW})) {
            // The valve table holds one row per valve of this timer, two in all.
            assertEquals(2, c.getCount());
        }
        helper.close();
    }

    /** A new timer whose read of the characteristic fails the given time. */
    static SimulatedTimer failing(String line, String characteristic, int time) {
        // Reads are counted per instance and only for this characteristic, so each failing timer
        // counts its own.
        UUID failing = uuid(characteristic);
        return new SimulatedTimer(line) {
            int reads = 0;

            @Override
            public synchronized byte[] read(UUID uuid) {
                // The read whose count equals time throws, so time 1 fails the first read and time
                // 2 lets one read through first. Every other read, and later reads of the same
                // characteristic, go to the plain simulated timer.
                if (uuid.equals(failing) && ++reads == time) throw new IllegalStateException("read failed");
                return super.read(uuid);
            }
        };
    }

    @Test
    public void aFailedReadEndsTheNewTimersSession() throws Exception {
        MainActivity activity = start("Ann").get();
        SimulatedBleClient client = (SimulatedBleClient) MyApplication.getRxBleClient(activity);
        String[] macs = {"C0:FF:EE:00:00:05", "C0:FF:EE:00:00:06"};
        // The first timer fails its first read of 2a26 and runs at its own address, so it is a
        // separate device from NEW and from the second timer.
        client.timers.add(failing(NEW_TIMER.replace(NEW, macs[0]), "2a26", 1));
        // Even with a failed read, the session must have written the clock, closed its progress
        // dialog and disconnected before the next timer is added.
        waitFor("the first session ended", () -> timer(macs[0]).clock() != 0 && shown(activity, ProgressDialog.class) == null
                && client.getBleDevice(macs[0]).getConnectionState() == RxBleConnection.RxBleConnectionState.DISCONNECTED);
        // The second timer fails only its second read of ec0f, so one read of that characteristic
        // succeeds before the session ends.
        client.timers.add(failing(NEW_TIMER.replace(NEW, macs[1]), "ec0f", 2));
        waitFor("the second session ended", () -> timer(macs[1]).clock() != 0 && shown(activity, ProgressDialog.class) == null
                && client.getBleDevice(macs[1]).getConnectionState() == RxBleConnection.RxBleConnectionState.DISCONNECTED);
        client.timers.add(new SimulatedTimer(NEW_TIMER));
        waitFor("the third timer saved", () -> manager().isSprinklerInDb(NEW) && shown(activity, ProgressDialog.class) == null);
        // The third timer, which never fails, must still be saved with its one cycle on valve 0,
        // so the failed sessions left nothing behind that blocks it.
        assertEquals(1, manager().getSprinklerByMacAddress(NEW).valves.get(0).myCycles.size());
    }

    @Test
    public void writesTheTimeToABatteryResetTimer() throws Exception {
        // This timer is given only by its line, and the test waits on the simulated timer's own
        // advert rather than on the app's state.
        start("Ann", "C0:FF:EE:00:00:04 5901 2.80 - now 00 -70");
        waitFor("the clock written", () -> (timer("C0:FF:EE:00:00:04").advert()[41] & 0x10) != 0);
    }

    @Test
    public void savedTimersComeBackOnTheNextStart() throws Exception {
        ActivityController<MainActivity> first = start("Ann", NEW_TIMER);
        waitFor("the timer saved", () -> manager().isSprinklerInDb(NEW) && shown(first.get(), ProgressDialog.class) == null);
        // The first activity is taken down fully and the simulated timers removed, so the second
        // start can fill the list only from the database.
        first.pause().stop().destroy();
        ((SimulatedBleClient) MyApplication.getRxBleClient(first.get())).timers.clear();
        MainActivity activity = start("Ann").get();
        Sprinkler sprinkler = manager().getSprinklerByMacAddress(NEW);
        // A null scan result shows the timer was loaded from storage and not seen in a scan.
        assertNull(sprinkler.getScanResult());
        assertEquals("2-zone timer", sprinkler.name);
        assertEquals(2, sprinkler.valves.size());
        assertEquals(1, sprinkler.valves.get(0).myCycles.size());
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.list)).getAdapter().getItemCount());
    }

    @Test
    public void renamesATimerButKeepsItsNameWhenEmpty() throws Exception {
        MainActivity activity = start("Ann", SET_TIMER).get();
        editMenu(activity, 0, "Change name");
        edit(activity, "Front lawn");
        assertEquals("Front lawn", manager().getSprinklerByMacAddress(SET).name);
        assertEquals("Front lawn", ((TextView) row(activity, 0).findViewById(R.id.sprinkler_name)).getText().toString());
        android.widget.ExpandableListView menu = activity.findViewById(R.id.menu);
        // A new name must reach the stored sprinkler, the row and the drawer menu, where group 1
        // is this timer's header.
        assertEquals("Front lawn", ((MainActivity.MenuHeaderItem) menu.getExpandableListAdapter().getGroup(1)).getName());
        editMenu(activity, 0, "Change name");
        // An empty name closes the dialog but leaves the stored name unchanged.
        edit(activity, "");
        assertEquals("Front lawn", manager().getSprinklerByMacAddress(SET).name);
        assertNull(shown(activity, EditDialog.class));
    }

    @Test
    public void changesThePasswordOnlyToFourCharacters() throws Exception {
        MainActivity activity = start("Ann", SET_TIMER).get();
        editMenu(activity, 0, "Change password");
        // edit fills the dialog's fields in order; a 3-character password leaves the dialog open.
        assertNotNull(edit(activity, "0000", "123").getView());
        edit(activity, "0000", "4321");
        // A 4-character password is written to the simulated timer, polled because the write
        // completes later, and is then stored on the sprinkler.
        waitFor("the password on the timer", () -> "4321".equals(timer(SET).password()));
        assertEquals("4321", manager().getSprinklerByMacAddress(SET).getPwInString());
    }

    static File photo() throws Exception {
        // Writes an 8 by 8 PNG to a temp file, which the tests return as the picked album image.
        File photo = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return photo;
    }

    @Test
    public void changesThePhotoFromTheAlbumAndBackToThePreset() throws Exception {
        MainActivity activity = start("Ann", SET_TIMER).get();
        editMenu(activity, 0, "Change photo");
        choose(activity, "Albums");
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File photo = photo();
        // The photo is still loading when the preset is chosen.
        ImageLoader.getInstance().pause();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertEquals("file://" + photo.getPath(), manager().getSprinklerByMacAddress(SET).getPic());
        editMenu(activity, 0, "Change photo");
        choose(activity, "Preset photo");
        // Choosing the preset stores an empty picture, which the row shows as the model drawable
        // s5903.
        assertEquals("", manager().getSprinklerByMacAddress(SET).getPic());
        ImageView picture = row(activity, 0).findViewById(R.id.item_pic);
        waitFor("the model picture", () -> shadowOf(picture.getDrawable()).getCreatedFromResId() == R.drawable.s5903);
        ImageLoader.getInstance().resume();
        // After the loader resumes, the row is checked every 50 ms for a second; the check fails
        // if the delayed album load replaces the preset.
        for (int i = 0; i < 20; i++) {
            runFor(50);
            assertEquals(R.drawable.s5903, shadowOf(picture.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void takesThePhotoPickedBeforeTheAppWasRecreated() throws Exception {
        ActivityController<MainActivity> controller = start("Ann", SET_TIMER);
        editMenu(controller.get(), 0, "Change photo");
        choose(controller.get(), "Albums");
        // The request code comes from the first activity because the result is delivered to the
        // recreated one, which must still apply it to SET's picture and keep its one-row list.
        int requestCode = shadowOf(controller.get()).getNextStartedActivityForResult().requestCode;
        MainActivity activity = recreate(controller).get();
        File photo = photo();
        shadowOf(activity).callOnActivityResult(requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertEquals("file://" + photo.getPath(), manager().getSprinklerByMacAddress(SET).getPic());
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.list)).getAdapter().getItemCount());
    }

    @Test
    public void showsWhatTheTimerSaysAboutItself() throws Exception {
        MainActivity activity = start("Ann", SET_TIMER).get();
        editMenu(activity, 0, "About");
        // The dialog is polled until its view exists; the text of all its views must then name the
        // firmware, hardware, model and manufacturer.
        waitFor("the about dialog", () -> shown(activity, SettingDialog.class) != null && shown(activity, SettingDialog.class).getView() != null);
        String about = texts(shown(activity, SettingDialog.class).getView()).toString();
        assertTrue(about, about.contains("firmware: 1.0.7") && about.contains("hardware: HW-2")
                && about.contains("model: 5903") && about.contains("manufacture: Garde"));
    }

    @Test
    public void deletesASavedTimer() throws Exception {
        MainActivity activity = start("Ann", NEW_TIMER).get();
        waitFor("the timer saved", () -> manager().isSprinklerInDb(NEW) && shown(activity, ProgressDialog.class) == null);
        ((SimulatedBleClient) MyApplication.getRxBleClient(activity)).timers.clear();
        // The timers are cleared first, so a scan cannot bring the deleted timer back after it is
        // removed.
        editMenu(activity, 0, "Delete device");
        assertFalse(manager().isSprinklerInDb(NEW));
        // Deleting also clears the connected device and empties the list.
        assertNull(MainActivity.mConnectedDevice);
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.list)).getAdapter().getItemCount());
        ((androidx.drawerlayout.widget.DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(android.view.Gravity.START);
        android.widget.ExpandableListView menu = activity.findViewById(R.id.menu);
        // The drawer is opened and must drop to one group once the timer's group is gone.
        waitFor("the drawer without the timer", () -> menu.getExpandableListAdapter().getGroupCount() == 1);
    }
}
