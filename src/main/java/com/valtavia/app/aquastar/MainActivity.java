/*
 * Runs the app's one screen: a pager of five fragment pages whose views are added to the pager by
 * hand, a drawer listing every stored timer and its valves, and at most one Bluetooth connection.
 * Page and drawer callbacks go through openSprinkler, which may ask for a password and then calls
 * connect. connect drops any old connection, reads every setting of a timer not yet stored, starts
 * the periodic readings and then runs the caller's task. The pages push changes through write and
 * saveCycles, which use the connection and MAC address kept in this activity's fields, so they
 * need a live connection.
 */
package com.valtavia.app.aquastar;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager.widget.ViewPager;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.valtavia.app.aquastar.controller.DataStoreManager;
import com.valtavia.app.aquastar.data.Constants;
import com.valtavia.app.aquastar.data.Constants.BleUUID.Property;
import com.valtavia.app.aquastar.data.MyCycle;
import com.valtavia.app.aquastar.data.SprinklerContent;
import com.valtavia.app.aquastar.data.SprinklerManager;
import com.valtavia.app.aquastar.data.ValveContent;
import com.valtavia.app.aquastar.utils.BleUtils;
import com.valtavia.app.aquastar.utils.DataUtils;
import com.valtavia.app.aquastar.view.EditDialog;
import com.valtavia.app.aquastar.view.ProgressDialog;
import com.valtavia.app.aquastar.view.PwErrorDialog;
import com.valtavia.app.aquastar.view.SettingDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Hosts the five pages (sprinkler list, valve list, valve settings, frequency, week days) and the
 * drawer menu, and holds the connection to the open timer.
 */
public class MainActivity extends AppCompatActivity implements
        SprinklerFragment.OnListFragmentInteractionListener,
        ValveFragment.OnListFragmentInteractionListener,
        ValveSettingFragment.OnFragmentInteractionListener,
        FreqencySettingFragment.OnFragmentInteractionListener,
        WeekDaySettingFragment.OnFragmentInteractionListener {
    private static final String TAG = "MainActivity";

    /**
     * MAC address of the connected timer, null while none is.
     */
    public static String mConnectedDevice;
    /**
     * Set by the valve list or a drawer valve entry just before the valve setting page is shown;
     * saveCycles and writeCycles work on it.
     */
    public static ValveContent.ValveItem mSelectedValve;

    /**
     * The array index is the page number: index 0 is the sprinkler list and the others sit at the
     * Constants page indexes. onStart adds the views in array order, so a pager position is also
     * an index here.
     */
    private final MyBaseFragment[] mPages = new MyBaseFragment[5];
    /**
     * Filled once, in onStart, with the views of the pages.
     */
    private final MyPagerAdapter mPagerAdapter = new MyPagerAdapter();
    private ViewPager mPager;
    private DrawerLayout mDrawer;
    private ExpandableListView mMenu;
    /**
     * Drawer groups in display order; a group position from a click is used directly as an index
     * here. Index 0 is the list entry, whose MAC address is empty.
     */
    private List<MenuHeaderItem> mMenuHeaders = new ArrayList<>();
    private SprinklerManager mSprinklerManager;
    private ProgressDialog mProgressDialog;

    /**
     * Null while no timer is connected; the reads and writes below go through it.
     */
    private RxBleConnection mRxBleConnection;
    /**
     * Subscribing holds the connection open; unsubscribing drops it.
     */
    private Subscription mConnection;
    private Subscription mConnectionState;
    private Subscription mReadings;
    /**
     * True from the moment a cycle write is queued until its last record has been written.
     */
    private boolean mSavingCycles = false;

    public interface MyCallback {
        void DoTask();
    }

    /**
     * Hands out the valve indexes 0 to count - 1, then -1.
     */
    public static class ValvesNeedToRead {
        private final int count;
        private int next = 0;

        public ValvesNeedToRead(int count) {
            this.count = count;
        }

        /**
         * Returns the current index and then advances, so for a count of 2 the calls give 0, 1,
         * -1, -1 and so on; a count of 0 gives -1 at once.
         */
        public int hasNext() {
            return next < count ? next++ : -1;
        }
    }

    /**
     * A drawer entry: the list, a timer or a valve, with the MAC address of its timer.
     */
    public static class MenuHeaderItem {
        private final String name;
        private final String macAddress;

        public MenuHeaderItem(String name, String macAddress) {
            this.name = name;
            this.macAddress = macAddress;
        }

        public String getName() {
            return name;
        }

        public String getMacAddress() {
            return macAddress;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mSprinklerManager = SprinklerManager.Companion.getInstance(this);
        // The home button opens and closes the drawer; see onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mPager = findViewById(R.id.pager);
        // A recreated activity has no connection, so it starts on the list, not where it was.
        mPager.setSaveEnabled(false);
        mDrawer = findViewById(R.id.drawer_layout);
        mMenu = findViewById(R.id.menu);

        mPages[0] = SprinklerFragment.newInstance(1);
        mPages[Constants.VALVE_PAGE] = ValveFragment.newInstance(1);
        mPages[Constants.VALVE_SETTING_PAGE] = ValveSettingFragment.newInstance(null, null);
        mPages[Constants.FREQ_PAGE] = FreqencySettingFragment.newInstance(null, null);
        mPages[Constants.WD_PAGE] = WeekDaySettingFragment.newInstance(null, null);
        // One transaction removes the old dialogs and adds every page that was not restored.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            // Dialogs come back with a recreated activity, but their listeners were the old one's.
            if (fragment instanceof DialogFragment) transaction.remove(fragment);
        }
        for (int i = 0; i < mPages.length; i++) {
            // A recreated activity gets its pages back from the fragment manager.
            MyBaseFragment restored = (MyBaseFragment) getSupportFragmentManager().findFragmentByTag("page" + i);
            if (restored != null) mPages[i] = restored;
            else transaction.add(mPages[i], "page" + i);
        }
        // commitNow runs the transaction at once, so the pages are attached before onStart
        // collects their views; only page 0 may be resumed.
        resumeOnly(transaction, 0).commitNow();

        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Moves the resumed state to the new page, refreshes it, and then tells each page
                // whether it is the visible one.
                resumeOnly(getSupportFragmentManager().beginTransaction(), position).commitNow();
                mPages[position].update();
                for (int i = 0; i < mPages.length; i++) {
                    mPages[i].setUserVisibleHint(i == position);
                }
            }
        });
        mDrawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                // Rebuilt on each open, so new timers, renamed valves and the connected timer are
                // shown.
                refreshMenu();
            }
        });
        mMenu.setOnGroupClickListener((parent, v, groupPosition, id) -> {
            // The list entry closes the drawer, drops the connection and shows the list; returning
            // true keeps the group from expanding.
            if (groupPosition == 0) {
                mDrawer.closeDrawers();
                disconnect();
                showPage(0);
                return true;
            }
            // A timer entry opens that timer and shows its valves; returning false lets the group
            // expand or collapse as usual.
            String mac = mMenuHeaders.get(groupPosition).getMacAddress();
            openSprinkler(mac, () -> showPage(Constants.VALVE_PAGE));
            return false;
        });
        mMenu.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            mDrawer.closeDrawers();
            String mac = mMenuHeaders.get(groupPosition).getMacAddress();
            // The valve is looked up by its position under the timer before connecting, so the
            // callback uses this valve even if selection changes meanwhile.
            ValveContent.ValveItem valve = mSprinklerManager.getValveByValvePosition(mac, childPosition);
            openSprinkler(mac, () -> {
                mSelectedValve = valve;
                showPage(Constants.VALVE_SETTING_PAGE);
            });
            return true;
        });
        refreshMenu();

        // Asked only while no user name is stored; a cancelled dialog leaves it empty, so the
        // question comes again the next time the activity is created.
        if (DataStoreManager.instance(this).isUserNameEmpty()) {
            askUserName();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The pages' views exist once the fragments have been started with the activity.
        if (mPagerAdapter.getCount() == 0) {
            for (MyBaseFragment page : mPages) {
                mPagerAdapter.addView(page.getView());
            }
            // A limit equal to the page count lets the pager keep every page around the current
            // one instead of dropping views.
            mPager.setOffscreenPageLimit(mPages.length);
            mPager.setAdapter(mPagerAdapter);
        }
    }

    @Override
    protected void onDestroy() {
        // Unsubscribes every stream and clears the static MAC address, so no later callback runs
        // against a dead activity.
        disconnect();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (mDrawer.isDrawerOpen(GravityCompat.START)) {
                mDrawer.closeDrawers();
            } else {
                mDrawer.openDrawer(GravityCompat.START);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        int page = mPager.getCurrentItem();
        // Back closes the drawer first. Pages from FREQ_PAGE on return to the valve settings, the
        // valve page drops the connection and goes to the list, and other pages after the list go
        // one page back.
        if (mDrawer.isDrawerOpen(GravityCompat.START)) {
            mDrawer.closeDrawers();
        } else if (page >= Constants.FREQ_PAGE) {
            showPage(Constants.VALVE_SETTING_PAGE);
        } else if (page == Constants.VALVE_PAGE) {
            disconnect();
            showPage(0);
        } else if (page > 0) {
            showPage(page - 1);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // BleScanMgr asks the activity to turn Bluetooth on; the list page scans again.
        if (requestCode == SprinklerFragment.REQUEST_ENABLE_BT) {
            mPages[0].onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Only the shown page is resumed; the others keep their views but stay started.
     */
    private FragmentTransaction resumeOnly(FragmentTransaction transaction, int page) {
        // For page 2, pages 0, 1, 3 and 4 are held at STARTED and page 2 may reach RESUMED.
        for (int i = 0; i < mPages.length; i++) {
            transaction.setMaxLifecycle(mPages[i], i == page ? Lifecycle.State.RESUMED : Lifecycle.State.STARTED);
        }
        return transaction;
    }

    private void showPage(int page) {
        // Setting the item that is already current fires no onPageSelected, so the page is
        // refreshed directly.
        if (mPager.getCurrentItem() == page) {
            mPages[page].update();
        } else {
            // false switches without the scroll animation.
            mPager.setCurrentItem(page, false);
        }
    }

    private void refreshMenu() {
        // Built from scratch each time, so a deleted timer drops out of the drawer.
        List<MenuHeaderItem> headers = new ArrayList<>();
        HashMap<MenuHeaderItem, List<MenuHeaderItem>> children = new HashMap<>();
        // The list entry has no timer and so no children.
        MenuHeaderItem list = new MenuHeaderItem(getString(R.string.sprinkler_list), "");
        headers.add(list);
        children.put(list, new ArrayList<>());
        for (SprinklerContent.Sprinkler sprinkler : mSprinklerManager.getList()) {
            MenuHeaderItem header = new MenuHeaderItem(sprinkler.name, sprinkler.macAddress);
            List<MenuHeaderItem> valves = new ArrayList<>();
            for (ValveContent.ValveItem valve : sprinkler.valves) {
                // Each valve entry carries its timer's MAC address, like the group header.
                valves.add(new MenuHeaderItem(valve.getName(), sprinkler.macAddress));
            }
            headers.add(header);
            children.put(header, valves);
        }
        // Swapped in only when complete, so click handlers index the same headers the adapter
        // shows.
        mMenuHeaders = headers;
        // The adapter also gets the connected MAC address, which may be null.
        mMenu.setAdapter(new ExpandableListAdapter(this, headers, children, mConnectedDevice));
    }

    private void askUserName() {
        ArrayList<String> items = new ArrayList<>();
        items.add(getString(R.string.user_name));
        // A single field whose label is also its key in the returned map.
        EditDialog.newInstance(getString(R.string.user_name), items, new EditDialog.OnItemSelectedListener() {
            @Override
            public void OnConfirm(DialogFragment dialog, HashMap<String, String> data) {
                String name = data.get(getString(R.string.user_name));
                // An empty name leaves the dialog open, because EditDialog leaves closing to the
                // listener.
                if (!TextUtils.isEmpty(name)) {
                    DataStoreManager.instance(MainActivity.this).setUserName(name);
                    dialog.dismiss();
                }
            }

            @Override
            public void OnCancel() {
            }
        }).show(getSupportFragmentManager(), "user_name");
    }

    /**
     * A locked timer first asks for its password, then the timer is connected, its settings read
     * if it has none yet, and then runs.
     */
    private void openSprinkler(String macAddress, MyCallback then) {
        // A timer that is already connected skips the password and the connection and runs the
        // task at once.
        if (macAddress.equals(mConnectedDevice)) {
            then.DoTask();
            return;
        }
        SprinklerContent.Sprinkler sprinkler = mSprinklerManager.getSprinklerByMacAddress(macAddress);
        // A timer that is not stored, or not locked, is connected without asking.
        if (sprinkler != null && sprinkler.isLock()) {
            askPassword(sprinkler, () -> connect(macAddress, then));
        } else {
            connect(macAddress, then);
        }
    }

    private void askPassword(SprinklerContent.Sprinkler sprinkler, MyCallback then) {
        PwErrorDialog.newInstance(new PwErrorDialog.OnItemSelectedListener() {
            @Override
            public void OnClickR() {
                // On confirm, the password taken from the beacon is stored as the timer's Pw
                // before connecting; the other button does nothing, so no connection is made.
                mSprinklerManager.updateSprinkler(sprinkler.macAddress, SprinklerManager.SprinklerProperty.Pw, sprinkler.getPasswordFromBeacon());
                then.DoTask();
            }

            @Override
            public void OnClickL() {
            }
        }, getString(R.string.password), sprinkler.getBleName(), sprinkler.getUpdateTime(),
                sprinkler.getPasswordFromBeacon(), R.string.confirm, R.string.cancel)
                .show(getSupportFragmentManager(), "password");
    }

    private void connect(String macAddress, MyCallback then) {
        // Only one connection at a time: the old subscriptions are dropped first.
        disconnect();
        showProgressDialog(R.string.progress);
        RxBleDevice device = MyApplication.getRxBleClient(this).getBleDevice(macAddress);
        // The action bar subtitle follows the connection state; an error here ends the connection
        // like any other failure.
        mConnectionState = device.observeConnectionStateChanges()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(state -> getSupportActionBar().setSubtitle(BleUtils.getBleConnectionStatus(this, state)),
                        this::onConnectionFailure);
        // false asks for a direct connection rather than waiting for the device to appear.
        mConnection = device.establishConnection(false)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(connection -> {
                    // Both fields are set before any read, because read and write go through them.
                    mRxBleConnection = connection;
                    mConnectedDevice = macAddress;
                    // Run on the main thread once the timer is ready: it closes the progress
                    // dialog, starts the readings, marks the timer in the drawer and runs the
                    // caller's task.
                    MyCallback connected = () -> {
                        dismissProgressDialog();
                        startReadings(macAddress, connection);
                        refreshMenu();
                        then.DoTask();
                    };
                    // A stored timer is used as is; a new one has every setting read first.
                    if (mSprinklerManager.isSprinklerInDb(macAddress)) {
                        connected.DoTask();
                    } else {
                        readSettings(macAddress, connected);
                    }
                }, this::onConnectionFailure);
    }

    private void disconnect() {
        // After this, getCurrentMacAddress returns null and mRxBleConnection is null until the
        // next connection.
        if (mReadings != null) mReadings.unsubscribe();
        if (mConnection != null) mConnection.unsubscribe();
        if (mConnectionState != null) mConnectionState.unsubscribe();
        mRxBleConnection = null;
        mConnectedDevice = null;
    }

    private void onConnectionFailure(Throwable throwable) {
        // Any error in a read, write or connection stream ends the whole connection.
        Log.e(TAG, "connection error: " + throwable);
        dismissProgressDialog();
        disconnect();
    }

    /**
     * Reads each characteristic of the map in turn into the sprinkler, on the main thread, where
     * the scan changes the list of sprinklers.
     */
    private Observable<Integer> read(String macAddress, Map<Property, UUID> characteristics) {
        // concatMap reads one characteristic at a time, in the map's iteration order, and emits
        // the result code of setSprinklerProperty for each. mRxBleConnection is read as each step
        // starts, so it must still be set then.
        return Observable.from(characteristics.entrySet()).concatMap(entry ->
                mRxBleConnection.readCharacteristic(entry.getValue())
                        .observeOn(AndroidSchedulers.mainThread())
                        .map(bytes -> mSprinklerManager.setSprinklerProperty(macAddress, entry.getKey(), bytes)));
    }

    /**
     * Reads every setting, then each valve's mode and its cycles up to the record that ends them,
     * and saves the sprinkler.
     */
    private void readSettings(String macAddress, MyCallback done) {
        showProgressDialog(R.string.reading);
        SprinklerContent.Sprinkler sprinkler = mSprinklerManager.getSprinklerByMacAddress(macAddress);
        Observable<Integer> reads = read(macAddress, Constants.BleUUID.uuidMap);
        // Yields valve indexes 0 up to the number of valves minus one.
        ValvesNeedToRead valves = new ValvesNeedToRead(sprinkler.valves.size());
        for (int index = valves.hasNext(); index != -1; index = valves.hasNext()) {
            // gatewayMap2 gives the valve's characteristic; gatewayMap5 and gatewayMap3 give the
            // properties that its reads are stored under.
            UUID uuid = Constants.BleUUID.gatewayMap2.get(index);
            Property cycles = Constants.BleUUID.gatewayMap5.get(index);
            // Cleared so that the cycles read below build the list afresh instead of adding to old
            // ones.
            sprinkler.valves.get(index).myCycles.clear();
            // The characteristic is read once as the valve's mode, then again and again as cycle
            // records. defer makes each repeat a new read, and takeUntil stops after, and still
            // passes on, the first nonzero code from setSprinklerProperty.
            reads = reads.concatWith(read(macAddress, Collections.singletonMap(Constants.BleUUID.gatewayMap3.get(index), uuid)))
                    .concatWith(Observable.defer(() -> mRxBleConnection.readCharacteristic(uuid).observeOn(AndroidSchedulers.mainThread())).repeat()
                            .map(bytes -> mSprinklerManager.setSprinklerProperty(macAddress, cycles, bytes))
                            .takeUntil(code -> code != 0));
        }
        // The codes are ignored. On completion the whole sprinkler is saved as JSON and done runs;
        // after an error, done never runs.
        reads.observeOn(AndroidSchedulers.mainThread()).subscribe(code -> {
        }, this::onConnectionFailure, () -> {
            mSprinklerManager.updateSprinkler(macAddress, SprinklerManager.SprinklerProperty.Data, sprinkler.toJson());
            done.DoTask();
        });
    }

    /**
     * While connected, reads battery, sensor node, manual and rain-delay state and RSSI again and
     * again, stores them and hands them to the shown page.
     */
    private void startReadings(String macAddress, RxBleConnection connection) {
        // The first tick fires at once. Ticks that arrive while a round is still reading are
        // dropped, and concatMap runs the rounds one after another; zip waits for all five values
        // and combines them.
        mReadings = Observable.interval(0, Constants.TIMER_REFRESH_INTERVAL, TimeUnit.MILLISECONDS)
                .onBackpressureDrop()
                .concatMap(tick -> Observable.zip(
                        connection.readCharacteristic(Constants.BleUUID.DEVICE_BATTERY_UUID),
                        connection.readCharacteristic(Constants.BleUUID.SENSOR_NODE_UUID),
                        connection.readCharacteristic(Constants.BleUUID.GATEWAY_STATE_M_UUID),
                        connection.readCharacteristic(Constants.BleUUID.GATEWAY_STATE_R_UUID),
                        connection.readRssi(),
                        ReadResultCombiner.INSTANCE))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(readResult -> {
                    // The raw battery bytes are turned into a value by DataUtils before they are
                    // stored.
                    mSprinklerManager.setSprinklerBatt(macAddress, DataUtils.getBattValue(readResult.aBatteryValue));
                    mSprinklerManager.setSprinklerSensor(macAddress, readResult.bNodeValue);
                    mSprinklerManager.setSprinklerManualInfo(macAddress, readResult.manualValue);
                    mSprinklerManager.setSprinklerRainDelayInfo(macAddress, readResult.rainDelayValue);
                    mSprinklerManager.setSprinklerRssi(macAddress, readResult.rssi);
                    // Only the page shown now receives the new data and RSSI.
                    MyBaseFragment page = mPages[mPager.getCurrentItem()];
                    page.updateData(readResult);
                    page.updateRssi(readResult.rssi);
                }, this::onConnectionFailure);
    }

    /**
     * Null while no timer is connected.
     */
    public String getCurrentMacAddress() {
        return mConnectedDevice;
    }

    public void write(Property property) {
        // Same as below, with no callback.
        write(property, null);
    }

    /**
     * Sends the stored value of the property to the connected timer, saves the sprinkler and then
     * runs the callback.
     */
    public void write(Property property, MyCallback callback) {
        // Kept before the write, so the save afterwards uses this timer even if the connection
        // changes meanwhile.
        String macAddress = mConnectedDevice;
        // The value sent is the one the manager holds, so the caller must set it there before
        // calling.
        mRxBleConnection.writeCharacteristic(Constants.BleUUID.propToUUID.get(property), mSprinklerManager.getPropertyInBytes(macAddress, property))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bytes -> {
                    // Runs only after the timer has acknowledged the write; the callback is
                    // skipped on error.
                    mSprinklerManager.updateSprinkler(macAddress, SprinklerManager.SprinklerProperty.Data,
                            mSprinklerManager.getSprinklerByMacAddress(macAddress).toJson());
                    if (callback != null) callback.DoTask();
                }, this::onConnectionFailure);
    }

    public void showProgressDialog(int stringResId) {
        // At most one progress dialog: a new one replaces any that is showing.
        dismissProgressDialog();
        mProgressDialog = ProgressDialog.newInstance().setTitle(stringResId);
        mProgressDialog.show(getSupportFragmentManager(), "progress");
    }

    public void dismissProgressDialog() {
        if (mProgressDialog != null) {
            // Allows state loss, because this also runs from stream callbacks that may come after
            // the activity's state was saved.
            mProgressDialog.dismissAllowingStateLoss();
            mProgressDialog = null;
        }
    }

    // SprinklerFragment

    @Override
    public void onEditClick(String sprinkler_mac_address, MyCallback callback) {
        // The page's callback runs once the timer is open.
        openSprinkler(sprinkler_mac_address, callback);
    }

    @Override
    public void onSprinklerItemClicked(String macAddress) {
        openSprinkler(macAddress, () -> showPage(Constants.VALVE_PAGE));
    }

    @Override
    public void notifyItemChanged(int position) {
        ((SprinklerFragment) mPages[0]).OldDevice(position);
    }

    @Override
    public void onClickDelete(String mac_address) {
        // The connection to a deleted timer is dropped before the timer is removed.
        if (mac_address.equals(mConnectedDevice)) {
            disconnect();
        }
        mSprinklerManager.deleteSprinklerByMacAddress(mac_address);
        ((SprinklerFragment) mPages[0]).OnNewDevice();
    }

    @Override
    public void onShowAbout(String mac_address) {
        // read goes through the current connection.
        showProgressDialog(R.string.reading);
        read(mac_address, Constants.BleUUID.aboutUuidMap)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(code -> {
                }, this::onConnectionFailure, () -> {
                    dismissProgressDialog();
                    ArrayList<String> items = new ArrayList<>();
                    // Each line reads "property: value", in the map's key order.
                    for (Property property : Constants.BleUUID.aboutUuidMap.keySet()) {
                        items.add(property + ": " + mSprinklerManager.getProperty(mac_address, property));
                    }
                    SettingDialog.newInstance(items, new SettingDialog.OnItemSelectedListener() {
                        @Override
                        public void OnItemSelected(String item) {
                        }

                        @Override
                        public void OnItemSelectionConfirm(String selected_item, DialogFragment dialog, ArrayList<Boolean> itemSelections) {
                        }

                        @Override
                        public void OnCancel(DialogFragment dialog, int selected_item) {
                        }
                    }).setMode(SettingDialog.DIALOG_MODE.LIST_NO_SELECTION).setTitle(R.string.about)
                            .show(getSupportFragmentManager(), "about");
                });
    }

    @Override
    public void onDataSetChanged() {
        // The drawer follows any change to the list.
        refreshMenu();
    }

    // ValveFragment

    @Override
    public void onListFragmentInteraction(ValveContent.ValveItem item) {
        mSelectedValve = item;
        showPage(Constants.VALVE_SETTING_PAGE);
    }

    @Override
    public void onBleDataChanged() {
    }

    // ValveSettingFragment

    @Override
    public void onValveSettingEvent(int event, String message) {
        // Other events are ignored.
        if (event == Constants.CODE_BY_FREQ) {
            showPage(Constants.FREQ_PAGE);
        } else if (event == Constants.CODE_BY_WD) {
            showPage(Constants.WD_PAGE);
        }
    }

    // FreqencySettingFragment

    @Override
    public void onFreqPageEvent(int id, String str) {
        // Any event from the frequency page returns to the valve settings.
        showPage(Constants.VALVE_SETTING_PAGE);
    }

    @Override
    public void isVisible(FreqencySettingFragment f, boolean visible) {
    }

    // WeekDaySettingFragment

    @Override
    public void onWeekDayPageEvent(int action, String msg) {
        // Any event from the week-day page returns to the valve settings.
        showPage(Constants.VALVE_SETTING_PAGE);
    }

    /**
     * Marks the valve's cycles dirty and writes them once the current change is done; changes
     * made while a write runs are written again after it.
     */
    @Override
    public void saveCycles() {
        // Marked dirty before the flag check, so a change made while a write is running is seen
        // when that write completes.
        mSelectedValve.setDirty();
        if (!mSavingCycles) {
            mSavingCycles = true;
            // Posting runs the write after the current message, so several changes in one pass
            // give a single write; for three calls before it runs, writeCycles runs once.
            mPager.post(this::writeCycles);
        }
    }

    /**
     * Writes the sorted cycles one by one to the valve's mode characteristic, then a record that
     * is not a valid cycle, which ends them.
     */
    private void writeCycles() {
        // Both are kept so that completion saves and checks this valve even if another is selected
        // meanwhile.
        ValveContent.ValveItem valve = mSelectedValve;
        String macAddress = mConnectedDevice;
        // Cleared before the records are built, so any later change marks the valve dirty again.
        valve.resetDirty();
        valve.sortCycle();
        // The week-day page is refreshed to show the sorted order.
        mPages[Constants.WD_PAGE].update();
        List<byte[]> records = new ArrayList<>();
        for (MyCycle cycle : valve.myCycles) {
            records.add(cycle.getByte());
        }
        // A full list gets no end record. With three cycles, the end record is built with 4 and a
        // duration of 0.
        if (records.size() < Constants.MAX_CYCLES) {
            MyCycle end = new MyCycle(records.size() + 1);
            end.duration = 0;
            records.add(end.getByte());
        }
        // valve.id indexes the same map that readSettings reads each valve's cycles from.
        UUID uuid = Constants.BleUUID.gatewayMap2.get(valve.id);
        // concatMap writes one record at a time, in list order.
        Observable.from(records).concatMap(record -> mRxBleConnection.writeCharacteristic(uuid, record))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bytes -> {
                }, this::onConnectionFailure, () -> {
                    // The flag is cleared first, so a saveCycles call from the dirty check below
                    // queues a new write.
                    mSavingCycles = false;
                    mSprinklerManager.updateSprinkler(macAddress, SprinklerManager.SprinklerProperty.Data,
                            mSprinklerManager.getSprinklerByMacAddress(macAddress).toJson());
                    if (valve.isCycleDirty()) {
                        saveCycles();
                    }
                });
    }

    @Override
    public void isVisible(WeekDaySettingFragment weekDaySettingFragment, boolean isVisibleToUser) {
    }
}
