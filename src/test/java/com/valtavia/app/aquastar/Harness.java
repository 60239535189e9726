/*
 * Shared by the UI tests, this class lists simulated timers in a temp file for the app to use and
 * resets the app's static singletons the way a new process would. It also launches MainActivity
 * through Robolectric and offers helpers that drive and inspect the UI. start calls prepare and
 * then launch; recreate and stop work on the controller kept in current, and stop clears it so the
 * next test starts with no live activity. waitFor and runFor advance the main looper in 50 ms
 * steps with short real sleeps, giving other threads time to post back. The dialog helpers wait
 * for a shown dialog, act on its views and idle the looper so the result has been applied before
 * they return.
 */
package com.valtavia.app.aquastar;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import org.robolectric.RuntimeEnvironment;

import com.valtavia.app.aquastar.controller.DataStoreManager;
import com.valtavia.app.aquastar.data.SprinklerManager;
import com.valtavia.app.aquastar.sim.SimulatedBleClient;
import com.valtavia.app.aquastar.sim.SimulatedTimer;
import com.valtavia.app.aquastar.view.EditDialog;
import com.valtavia.app.aquastar.view.ProgressDialog;
import com.valtavia.app.aquastar.view.SettingDialog;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import kotlin.jvm.functions.Function1;

/**
 * Starts the app against simulated timers as a new process would, and waits for it.
 */
final class Harness {
    /**
     * Each string is one line of the timers file that prepare writes, beginning with the timer's
     * address and model code; the tests match on these addresses and models, and LOCKED_TIMER's
     * 1234 is the password its tests type.
     */
    static final String NEW_TIMER = "C0:FF:EE:00:00:01 5902 2.90 - 0 00 -62";
    static final String LOCKED_TIMER = "C0:FF:EE:00:00:02 5916 2.70 1234 now 10 -80 85/40/60 70/55/80 0/0/0 0/0/0";
    static final String SET_TIMER = "C0:FF:EE:00:00:03 5903 2.80 - now 10 -70";

    private Harness() {
    }

    /** A fresh process with the given timers around, the permissions granted and a user name. */
    static ActivityController<MainActivity> start(String userName, String... timers) throws Exception {
        prepare(userName, timers);
        return launch();
    }

    /**
     * The controller of the running activity, kept so that stop can close it after each test.
     */
    private static ActivityController<MainActivity> current;

    static ActivityController<MainActivity> launch() {
        current = Robolectric.buildActivity(MainActivity.class).setup();
        return current;
    }

    /** Ends the app's process while it is in the background and starts it again from its saved state. */
    static ActivityController<MainActivity> recreate(ActivityController<MainActivity> controller) throws Exception {
        Bundle state = new Bundle();
        // The state bundle is filled between stop and destroy, as for an app sent to the
        // background.
        controller.pause().stop().saveInstanceState(state).destroy();
        // Static fields are dropped only after the old activity is destroyed, so the rebuilt
        // activity has nothing to start from but the bundle.
        newProcess();
        current = Robolectric.buildActivity(MainActivity.class).setup(state);
        return current;
    }

    /** Closes the app, so that nothing it started runs on into the next test. */
    static void stop() {
        // An activity that is already destroyed, such as one a test closed itself, is not driven
        // through its lifecycle a second time.
        if (current != null && !current.get().isDestroyed()) {
            current.pause().stop().destroy();
        }
        current = null;
    }

    static void prepare(String userName, String... timers) throws Exception {
        // The timer lines go to a new temp file whose path is handed on through the timers system
        // property.
        File file = File.createTempFile("timers", ".txt");
        Files.write(file.toPath(), Arrays.asList(timers));
        System.setProperty("timers", file.getPath());
        Application app = RuntimeEnvironment.getApplication();
        // The location, Bluetooth and storage permissions are granted up front, so no runtime
        // permission request is left pending.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The reset comes before the user name is stored, so DataStoreManager.instance builds a
        // new instance and the name lands in that one.
        newProcess();
        if (userName != null) DataStoreManager.instance(app).setUserName(userName);
    }

    /** Forgets what the app keeps in static fields, as a new process of the app would. */
    static void newProcess() throws Exception {
        reset(SprinklerManager.Companion, SprinklerManager.class);
        set(DataStoreManager.class, null, "ourInstance", null);
        set(BleScanMgr.class, null, "ourInstance", null);
        set(ProgressDialog.class, null, "fragment", null);
        MainActivity.mConnectedDevice = null;
        MainActivity.mSelectedValve = null;
    }

    /**
     * The Kotlin singleton holder keeps instance and creator in its superclass; clearing instance
     * and installing a creator that calls the declared Context constructor makes the next
     * getInstance build a new manager.
     */
    private static void reset(Object holder, Class<?> type) throws Exception {
        Constructor<?> constructor = type.getDeclaredConstructor(Context.class);
        constructor.setAccessible(true);
        Function1<Context, Object> creator = context -> {
            try {
                return constructor.newInstance(context);
            } catch (ReflectiveOperationException e) {
                // Function1 cannot throw checked exceptions, so reflection failures are wrapped in
                // an unchecked one.
                throw new IllegalStateException(e);
            }
        };
        set(holder.getClass().getSuperclass(), holder, "instance", null);
        set(holder.getClass().getSuperclass(), holder, "creator", creator);
    }

    static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // For a static field the target is null, as newProcess passes.
        field.set(target, value);
    }

    /** A characteristic of the timer by its short UUID, such as ec01. */
    static java.util.UUID uuid(String shortUuid) {
        // The short id fills the 16-bit slot of the Bluetooth base UUID: ec01 becomes
        // 0000ec01-0000-1000-8000-00805f9b34fb.
        return java.util.UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }

    static SimulatedTimer timer(String macAddress) {
        // The cast assumes the app's client is the simulated one, which holds the timers listed in
        // the file.
        return ((SimulatedBleClient) MyApplication.getRxBleClient(RuntimeEnvironment.getApplication())).timer(macAddress);
    }

    static SprinklerManager manager() {
        return SprinklerManager.Companion.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Runs the main thread until the condition holds, for at most 30 seconds. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline uses wall-clock time, because the looper's clock only moves when idleFor
        // advances it.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // Moves the main looper's clock on by 50 ms and runs every task due by then; the sleep
            // below gives background threads real time to post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        // Fails the test after 30 seconds, naming what was awaited.
        fail("timed out waiting for " + what);
    }

    /** Runs the main thread for the time. */
    static void runFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** In the shown list dialog, picks the item and confirms it. */
    static void choose(FragmentActivity activity, String item) throws InterruptedException {
        choose(activity, item, R.id.ok);
    }

    /** In the shown list dialog, picks the item and presses the button. */
    static void choose(FragmentActivity activity, String item, int button) throws InterruptedException {
        waitFor("a dialog with " + item, () -> {
            SettingDialog dialog = shown(activity, SettingDialog.class);
            return dialog != null && dialog.getView() != null && ((ListView) dialog.getView().findViewById(R.id.list_view)).getAdapter().getCount() > 0;
        });
        View view = shown(activity, SettingDialog.class).getView();
        ListView list = view.findViewById(R.id.list_view);
        // No break follows a match, so every item with that label is clicked; with no match, the
        // selection stays as it was.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (item.equals(list.getAdapter().getItem(i))) list.performItemClick(null, i, 0);
        }
        view.findViewById(button).performClick();
        // Runs what the button click posted, so callers see the dialog's result applied.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sets the time in the shown time dialog and confirms it. */
    static void pickTime(FragmentActivity activity, int hour, int minute) throws InterruptedException {
        waitFor("a time dialog", () -> shown(activity, SettingDialog.class) != null && shown(activity, SettingDialog.class).getView() != null);
        View view = shown(activity, SettingDialog.class).getView();
        ((com.valtavia.app.aquastar.ui.TimePicker) view.findViewById(R.id.simpleTimePicker)).setTime(hour, minute);
        view.findViewById(R.id.ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view of the page (Constants' page numbers). */
    static View page(FragmentActivity activity, int page) {
        // Pages are found by the tag "page" plus the number, so page 0 is tagged page0; a page
        // whose fragment does not exist yet makes this throw a NullPointerException.
        return activity.getSupportFragmentManager().findFragmentByTag("page" + page).getView();
    }

    static int shownPage(FragmentActivity activity) {
        // The current item of the pager is the page number shown.
        return ((androidx.viewpager.widget.ViewPager) activity.findViewById(R.id.pager)).getCurrentItem();
    }

    /** Types the texts into the shown edit dialog and confirms them. */
    static EditDialog edit(FragmentActivity activity, String... values) throws InterruptedException {
        waitFor("an edit dialog", () -> shown(activity, EditDialog.class) != null && shown(activity, EditDialog.class).getView() != null);
        EditDialog dialog = shown(activity, EditDialog.class);
        ViewGroup fields = dialog.getView().findViewById(R.id.fields);
        // Values fill the fields in order; more values than fields throws, because getChildAt
        // returns null beyond the last child.
        for (int i = 0; i < values.length; i++) ((TextView) fields.getChildAt(i).findViewById(R.id.value)).setText(values[i]);
        dialog.getView().findViewById(R.id.ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** The shown dialog or fragment of the type, or null. */
    static <T extends Fragment> T shown(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // isRemoving skips a fragment that is being dismissed but is still listed by the
            // manager.
            if (type.isInstance(f) && f.isAdded() && !f.isRemoving()) return type.cast(f);
        }
        return null;
    }

    /** The texts of the visible text views under the view. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // An invisible or gone view hides its whole subtree, so the recursion stops there.
        if (view.getVisibility() != View.VISIBLE) return out;
        // Text views with empty text add nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }
}
