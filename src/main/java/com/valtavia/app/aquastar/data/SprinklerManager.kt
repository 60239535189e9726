/*
 * Keeps an in-memory list of sprinklers, each with its valves, mirrored in the SQLite tables
 * "sprinkler" and "valve". The list is loaded once when the instance is built and then kept in
 * sync by the update and insert helpers. A BLE scan result enters through onReceivedDevice. For a
 * new device it runs initTimer2, then initTimer3, then readAll, then readLoop, then readAllCycles,
 * which alternates triggerRead and readCycleLoop for each gateway. The session ends by saving the
 * sprinkler's JSON to the "data" column. One connectionSubscription field gates sessions, and the
 * read steps share mCurUuidStats, valvesNeedToRead and mRxBleConnection, so each session runs one
 * step at a time.
 */
package com.valtavia.app.aquastar.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.provider.BaseColumns
import android.util.Log

import androidx.fragment.app.FragmentManager

import com.valtavia.app.aquastar.MainActivity
import com.valtavia.app.aquastar.MyApplication
import com.valtavia.app.aquastar.R
import com.valtavia.app.aquastar.controller.DataStoreManager
import com.valtavia.app.aquastar.data.Constants.BleUUID.Property
import com.valtavia.app.aquastar.data.SprinklerContent.Sprinkler
import com.valtavia.app.aquastar.data.ValveContent.ValveItem
import com.valtavia.app.aquastar.db.AquaStarDBHelper
import com.valtavia.app.aquastar.utils.DateUtils
import com.valtavia.app.aquastar.utils.ModelHelper
import com.valtavia.app.aquastar.view.ProgressDialog
import com.polidea.rxandroidble.RxBleConnection
import com.polidea.rxandroidble.scan.ScanResult

import java.util.Collections
import java.util.UUID
import java.util.concurrent.TimeUnit

import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class SprinklerManager private constructor(private val context: Context) {
    private val TAG: String = "SprinklerManager"
    /**
     * Lookups scan this list linearly by MAC address. It is loaded in MAC order and re-sorted with
     * SORTING_COMPARATOR after each add, so the indices returned by onReceivedDevice follow MAC
     * order.
     */
    private val mSprinklers: MutableList<Sprinkler> = ArrayList()
    private val mDbHelper: AquaStarDBHelper = AquaStarDBHelper(context)
    private var progressDialog: ProgressDialog? = null
    private var connectionSubscription: Subscription? = null
    /**
     * Set only in initTimer3, when its connection opens. readAll reuses it, so the read phase runs
     * on the same link that did the writes.
     */
    private var mRxBleConnection: RxBleConnection? = null
    /**
     * Plain string comparison of MAC addresses, the same order as the "mac_address ASC" query in
     * initFromDb.
     */
    private val SORTING_COMPARATOR = Comparator<Sprinkler> { lhs, rhs -> lhs.macAddress.compareTo(rhs.macAddress) }
    /**
     * Counts onNext emissions of the chained writes in initTimer2 and initTimer3. Each of those
     * methods resets it to 0 before subscribing.
     */
    private var initDataCount = 0
    /**
     * A LinkedHashMap, so readLoop visits properties in the order readAll inserted them. False
     * means not yet read in the current session.
     */
    private val mCurUuidStats: MutableMap<Property, Boolean> = LinkedHashMap()
    /**
     * Null between sessions. readAllCycles creates it on first use, and it is set back to null
     * when the cycle reads finish or when any read fails.
     */
    private var valvesNeedToRead: MainActivity.ValvesNeedToRead? = null

    enum class SprinklerProperty {
        Name, Pic, Pw, ValveCount, Data
    }

    enum class ValveProperty {
        Name, Pic
    }

    /**
     * The constructor is private, so instances come through the companion, which is given the
     * Context.
     */
    companion object : SingletonHolder<SprinklerManager, Context>(::SprinklerManager)

    /**
     * Both tables are read synchronously while the instance is being built, on whatever thread
     * first asks for it.
     */
    init {
        initFromDb()
    }

    fun getSize(): Int {
        return mSprinklers.size
    }

    val list: List<Sprinkler>
        get() = mSprinklers

    /**
     * Removes only the first in-memory match. The break exits the loop right after the removal, so
     * iteration does not go on over the changed list. Returns the number of "sprinkler" rows
     * deleted; valve rows are left untouched.
     */
    fun deleteSprinklerByMacAddress(macAddress: String): Int {
        for (sprinkler in mSprinklers) {
            if (sprinkler.macAddress == macAddress) {
                mSprinklers.remove(sprinkler)
                break
            }
        }
        return delete(macAddress)
    }

    private fun delete(macAddress: String): Int {
        val db = mDbHelper.readableDatabase
        // Define 'where' part of query.
        val selection = "mac_address = ?"
        return db.delete("sprinkler", selection, arrayOf(macAddress))
    }

    /**
     * Sets one column on the sprinkler row(s) with this MAC. A return of 0 means no row exists
     * yet, and updateSprinkler handles that case.
     */
    private fun update(macAddress: String, key: String, value: String): Int {
        val db = mDbHelper.readableDatabase
        val values = ContentValues()
        values.put(key, value)

        // Which row to update, based on the MAC address
        val selection = "mac_address = ?"

        return db.update(
                "sprinkler",
                values,
                selection,
                arrayOf(macAddress))

    }

    /**
     * Changes one in-memory field and the matching column. Data writes only the column, because
     * the value is already the sprinkler's JSON. ValveCount hits the unknown-key branch and writes
     * nothing. An unknown MAC does nothing at all.
     */
    fun updateSprinkler(sprinkler_mac_address: String, key: SprinklerProperty, value: String) {
        Log.d(TAG, "updateSprinkler:$sprinkler_mac_address")
        var column = ""
        for (sprinkler in mSprinklers) {
            if (sprinkler.macAddress == sprinkler_mac_address) {
                if (key == SprinklerProperty.Pic) {
                    sprinkler.setPic(value)
                    column = "pic"
                } else if (key == SprinklerProperty.Name) {
                    sprinkler.name = value
                    column = "name"
                } else if (key == SprinklerProperty.Pw) {
                    sprinkler.setPw(value)
                    column = "password"
                } else if (key == SprinklerProperty.Data) {
                    column = "data"
                } else {
                    Log.e(TAG, "unknown key!!")
                    return
                }
                // If no row was updated, the sprinkler has never been stored, for example one
                // created from a scan. The whole row and each valve row are then inserted from
                // memory, so the first edit persists everything. The inserted "data" column comes
                // from sprinkler.toJson(), not from value.
                val i = update(sprinkler_mac_address, column, value)
                if (i == 0) {
                    Log.d(TAG, "insert $sprinkler")
                    insertSprinkler(sprinkler)
                    for (valveItem in sprinkler.valves) {
                        insertValve(valveItem)
                    }
                }
                return
            }
        }
    }

    /**
     * Stores the full current state of the sprinkler. SQLiteDatabase.insert returns the new row
     * id, or -1 on failure.
     */
    private fun insertSprinkler(sprinkler: Sprinkler): Long {
        Log.d(TAG, "insertSprinkler a sparinkler " + sprinkler.macAddress)
        val db = mDbHelper.writableDatabase
        // Create a new map of values, where column names are the keys
        val values = ContentValues()
        values.put("name", sprinkler.name)
        values.put("pic", sprinkler.getPic())
        values.put("password", sprinkler.getPwInString().toString())
        values.put("mac_address", sprinkler.macAddress)
        values.put("data", sprinkler.toJson())

        // Insert the new row, returning the primary key value of the new row
        val newRowId = db.insert(
                "sprinkler", null, values)
        Log.d(TAG, "insertSprinkler a sparinkler " + newRowId)
        return newRowId
    }

    /**
     * Returns the first sprinkler whose MAC matches exactly, or null when none does.
     */
    fun getSprinklerByMacAddress(macAddress: String): Sprinkler? {
        for (sprinkler in mSprinklers) {
            if (sprinkler.macAddress == macAddress) {
                return sprinkler
            }
        }
        return null
    }

    /**
     * Returns an empty list when the sprinkler has no stored valves. Because results are sorted by
     * valve_id, list positions match ids only when the ids run without gaps from 0.
     */
    private fun getValvesByMacAddress(macAddress: String): List<ValveItem> {
        val db = mDbHelper.readableDatabase
        val selection = "mac_address=?"
        val cursor: Cursor = db.query("valve",  // The table to query
                arrayOf("name",
                        "pic",
                        "valve_id",
                        "mac_address"),  // The array of columns to return (pass null to get all)
                selection,  // The columns for the WHERE clause
                arrayOf(macAddress),  // The values for the WHERE clause
                null,  // don't group the rows
                null,  // don't filter by row groups
                "valve_id ASC" // The sort order: valves[index] is the valve of that gateway index
        )
        val mValves: MutableList<ValveItem> = ArrayList()
        while (cursor.moveToNext()) {
            val name = cursor.getString(
                    cursor.getColumnIndexOrThrow("name"))
            val pic = cursor.getString(
                    cursor.getColumnIndexOrThrow("pic"))
            val valve_id = cursor.getInt(
                    cursor.getColumnIndexOrThrow("valve_id"))
            mValves.add(ValveItem(valve_id, name, pic, macAddress))
        }
        cursor.close()
        Log.d(TAG, "getValvesByMacAddress macAddress:" + macAddress + ", valve size=" + mValves.size)
        return mValves
    }

    /**
     * Issues one valve query per sprinkler row. Rows arrive in MAC order, which keeps mSprinklers
     * sorted the same way SORTING_COMPARATOR would sort it.
     */
    private fun initFromDb() {
        val db = mDbHelper.readableDatabase
        val cursor: Cursor = db.query("sprinkler",  // The table to query
                arrayOf(BaseColumns._ID,
                        "name",
                        "password",
                        "pic",
                        "mac_address",
                        "data"),  // The array of columns to return (pass null to get all)
                null,  // The columns for the WHERE clause
                null,  // The values for the WHERE clause
                null,  // don't group the rows
                null,  // don't filter by row groups
                "mac_address ASC" // The sort order
        )
        while (cursor.moveToNext()) {
            val name = cursor.getString(
                    cursor.getColumnIndexOrThrow("name"))
            val password = cursor.getString(
                    cursor.getColumnIndexOrThrow("password"))
            val pic = cursor.getString(
                    cursor.getColumnIndexOrThrow("pic"))
            val macAddress = cursor.getString(
                    cursor.getColumnIndexOrThrow("mac_address"))
            val data = cursor.getString(
                    cursor.getColumnIndexOrThrow("data"))
            Log.d(TAG, "mac:$macAddress, name:$name")
            Log.d(TAG, "pic:$pic")
            Log.d(TAG, "data:$data")
            Log.d(TAG, "pw:$password")
            // One valve query per sprinkler. Valves come back sorted by valve_id.
            val mValves = getValvesByMacAddress(macAddress)
            val item = Sprinkler(name, pic, macAddress, data, password, mValves)
            mSprinklers.add(item)
            Log.d(TAG, "mSprinklers size:" + mSprinklers.size)
        }
        cursor.close()
    }

    /**
     * position is an index into the valves list, not a valve_id, and it must be in range or the
     * list access throws. Returns null only when the MAC is unknown.
     */
    fun getValveByValvePosition(mac: String, position: Int): ValveItem? {
        for (sprinkler in mSprinklers) {
            if (sprinkler.macAddress == mac) {
                return sprinkler.valves[position]
            }
        }
        return null
    }

    /**
     * Checks memory only, not the database. Returns true when the sprinkler is known and its
     * update-time bytes are set, which initTimer3 does through setSprinklerProperty(UPDATE_TIME).
     */
    fun isSprinklerInDb(macAddress: String): Boolean {
        for (sprinkler in mSprinklers) {
            if (sprinkler.macAddress == macAddress) {
                return sprinkler.getUpdateTimeInByte() != null
            }
        }
        return false
    }

    /**
     * Any dialog already showing is dismissed first, so only the newest one stays on screen. The
     * second setTitle replaces the title set during creation.
     */
    private fun showProgressDialog(stringResId: Int, fm: FragmentManager) {
        if (progressDialog != null) {
            progressDialog!!.dismiss()
        }
        progressDialog = ProgressDialog.newInstance().setTitle(R.string.progress)
        progressDialog!!.setTitle(stringResId)
        progressDialog!!.show(fm, "progress")
    }

    private fun dismissProgressDialog() {
        Log.d(TAG, "dismissProgressDialog")
        if (progressDialog != null) {
            progressDialog!!.dismiss()
        }
    }

    /**
     * Writes only the current time to the device. The early return keeps a second BLE session from
     * starting while the current subscription is still live.
     */
    private fun initTimer(macAddress: String, fm: FragmentManager) {
        if (connectionSubscription != null) {
            if (!connectionSubscription!!.isUnsubscribed) {
                return
            }
        }
        showProgressDialog(R.string.progress, fm)
        val curTime = DateUtils.getCurTimeInBytes()
        connectionSubscription = MyApplication.getRxBleClient(context).getBleDevice(macAddress)
                .establishConnection(false)
                .flatMap { rxBleConnection: RxBleConnection ->
                    rxBleConnection.writeCharacteristic(Constants.BleUUID.DEVICE_UPDATE_TIME_UUID, curTime)
                }
                .subscribe({
                    // A single write emits once, so the session ends after its first result. The
                    // error path also unsubscribes, so the next scan can start a new session.
                    connectionSubscription!!.unsubscribe()
                    dismissProgressDialog()
                }) { throwable ->
                    Log.e(TAG, "initTimer error:" + throwable.localizedMessage)
                    connectionSubscription!!.unsubscribe()
                    dismissProgressDialog()
                }
    }

    private fun initTimer2(macAddress: String, fm: FragmentManager) {
        if (connectionSubscription != null) {
            if (!connectionSubscription!!.isUnsubscribed) {
                return
            }
        }
        showProgressDialog(R.string.progress, fm)
        // The same eight-byte payload goes to all four gateway mode characteristics.
        val keep_min = byteArrayOf(0x01, 0x01, 0xff.toByte(), 0x07, 0x00, 0x00, 0x14, 0x00)
        val curTime = DateUtils.getCurTimeInBytes()
        initDataCount = 0
        // Observable.concat runs the eight writes in order, each gateway mode write followed by a
        // time write. Each write completes before the next one starts.
        connectionSubscription = MyApplication.getRxBleClient(context).getBleDevice(macAddress)
                .establishConnection(false)
                .flatMap { rxBleConnection: RxBleConnection ->
                    Observable.concat(
                            rxBleConnection.writeCharacteristic(Constants.BleUUID.GATEWAY_A_MODE_UUID, keep_min),
                            rxBleConnection.writeCharacteristic(Constants.BleUUID.DEVICE_UPDATE_TIME_UUID, curTime),
                            rxBleConnection.writeCharacteristic(Constants.BleUUID.GATEWAY_B_MODE_UUID, keep_min),
                            rxBleConnection.writeCharacteristic(Constants.BleUUID.DEVICE_UPDATE_TIME_UUID, curTime),
                            rxBleConnection.writeCharacteristic(Constants.BleUUID.GATEWAY_C_MODE_UUID, keep_min),
                            rxBleConnection.writeCharacteristic(Constants.BleUUID.DEVICE_UPDATE_TIME_UUID, curTime),
                            rxBleConnection.writeCharacteristic(Constants.BleUUID.GATEWAY_D_MODE_UUID, keep_min),
                            rxBleConnection.writeCharacteristic(Constants.BleUUID.DEVICE_UPDATE_TIME_UUID, curTime))
                }
                .subscribe(
                        { bytes: ByteArray? ->
                            // All eight writes are done once the counter reaches 7
                            if (initDataCount == 7) {
                                // Example: emissions one to seven see counts 0 to 6 and raise the
                                // counter to 7, so the eighth emission lands here. Unsubscribing
                                // first lets the guard in initTimer3 pass. The progress dialog
                                // stays open into that next phase.
                                connectionSubscription!!.unsubscribe()
                                initTimer3(macAddress)
                            } else {
                                initDataCount++
                            }
                        }) { throwable ->
                    Log.e(TAG, "initTimer2 error:" + throwable.localizedMessage)
                    dismissProgressDialog()
                }
    }

    /**
     * Shows no dialog of its own and relies on the one opened by initTimer2. The connection stays
     * open after the writes, so readAll can reuse it through mRxBleConnection.
     */
    private fun initTimer3(macAddress: String) {
        if (connectionSubscription != null) {
            if (!connectionSubscription!!.isUnsubscribed) {
                return
            }
        }
        // Written to all four gateway mode characteristics, followed by the stored user name and
        // then the current time.
        val feed_dog = byteArrayOf(0x00, 0x00, 0x00, 0x62, 0x70, 0x00, 0x14, 0x18)
        val curTime = DateUtils.getCurTimeInBytes()
        initDataCount = 0
        connectionSubscription = MyApplication.getRxBleClient(context).getBleDevice(macAddress)
                .establishConnection(false)
                .doOnNext { connection: RxBleConnection -> mRxBleConnection = connection } // Get rxBleConnection
                .flatMap { rxBleConnection: RxBleConnection ->
                    Observable.concat(
                            rxBleConnection.writeCharacteristic(Constants.BleUUID.GATEWAY_A_MODE_UUID, feed_dog),
                            rxBleConnection.writeCharacteristic(Constants.BleUUID.GATEWAY_B_MODE_UUID, feed_dog),
                            rxBleConnection.writeCharacteristic(Constants.BleUUID.GATEWAY_C_MODE_UUID, feed_dog),
                            rxBleConnection.writeCharacteristic(Constants.BleUUID.GATEWAY_D_MODE_UUID, feed_dog),
                            rxBleConnection.writeCharacteristic(Constants.BleUUID.DEVICE_USER_NAME_UUID, DataStoreManager.instance(context).userNameInBytes),
                            rxBleConnection.writeCharacteristic(Constants.BleUUID.DEVICE_UPDATE_TIME_UUID, curTime))
                }
                .subscribe({ bytes: ByteArray? ->
                    // All six writes are done once the counter reaches 5
                    if (initDataCount == 5) {
                        // Records the time just written as UPDATE_TIME, so isSprinklerInDb then
                        // reports true for this MAC. This connection is ended later by
                        // readAllCycles or by a read error.
                        setSprinklerProperty(macAddress, Property.UPDATE_TIME, curTime)
                        readAll(macAddress)
                    } else {
                        initDataCount++
                    }
                }) { throwable ->
                    Log.e(TAG, "initTimer3 error:" + throwable.localizedMessage)
                    dismissProgressDialog()
                }
    }

    /**
     * Marks every property in uuidMap as unread, then starts the sequential reads. Because
     * readLoop looks UUIDs up in the same map, every key it meets has an entry.
     */
    private fun readAll(macAddress: String) {
        mCurUuidStats.clear()
        for ((key) in Constants.BleUUID.uuidMap) {
            mCurUuidStats[key] = false
        }
        readLoop(mRxBleConnection, macAddress, Constants.BleUUID.uuidMap, null)
    }

    /**
     * Returns the list index of a known sprinkler, or -1 when a new one was added. A new device
     * triggers the full write-and-read chain, while a battery reset only rewrites the time.
     */
    fun onReceivedDevice(scanResult: ScanResult, fm: FragmentManager): Int {
        val macAddress = scanResult.bleDevice.macAddress
        val myScanResult = MyScanResult(context, scanResult)
        for (i in mSprinklers.indices) {
            if (mSprinklers[i].macAddress == macAddress) {
                mSprinklers[i].setScanResult(myScanResult)
                if (myScanResult.isNewDevice) { // Trigger all
                    initTimer2(macAddress, fm)
                } else if (myScanResult.isBatteryReset) { // Update Time here
                    initTimer(macAddress, fm)
                }
                // This check runs only for sprinklers that are already known. Going through
                // updateSprinkler may insert the row if it was never stored.
                if (myScanResult.getPw() == "0000") {
                    updateSprinkler(macAddress, SprinklerProperty.Pw, "0000")
                }
                return i
            }
        }
        // Create a new one
        val model = myScanResult.getModel()
        val modelHelper = ModelHelper.getInstance(context)
        val model_name = modelHelper.getModelName(model)
        val item = Sprinkler(model_name, context.getString(R.string.valve_), myScanResult)
        mSprinklers.add(item)
        // Re-sorting keeps the list in MAC order after the append, so later indices match the
        // order loaded from the database.
        Collections.sort(mSprinklers, SORTING_COMPARATOR)
        if (myScanResult.isNewDevice) { // Trigger all
            initTimer2(macAddress, fm)
        } else if (myScanResult.isBatteryReset) { // Update Time here
            initTimer(macAddress, fm)
        }
        return -1
    }

    /**
     * A valve is matched by id inside the sprinkler with this MAC. If no database row is updated,
     * the in-memory valve is inserted instead, so a match must exist in memory or the !! below
     * throws.
     */
    fun updateValves(id: Int, macAddress: String, key: ValveProperty, value: String) {
        var v_item: ValveItem? = null
        for (sprinkler in mSprinklers) {
            if (sprinkler.macAddress == macAddress) {
                for (valve in sprinkler.valves) {
                    if (id == valve.id) { // a valve is identified by valve_id together with the sprinkler's MAC address
                        if (key == ValveProperty.Name) {
                            valve.setName(value)
                        } else if (key == ValveProperty.Pic) {
                            valve.pic = value
                        }
                        v_item = valve
                    }
                }
            }
        }
        val db = mDbHelper.readableDatabase
        // New value for one column
        val column: String
        if (key == ValveProperty.Name) {
            column = "name"
        } else if (key == ValveProperty.Pic) {
            column = "pic"
        } else {
            return
        }

        // Which row to update, based on the valve ID and the MAC address
        val selection = "valve_id = ? AND mac_address = ?"
        val values = ContentValues()
        values.put(column, value)
        val i = db.update(
                "valve",
                values,
                selection,
                arrayOf(id.toString(), macAddress))
        if (i > 0) { // update successfully
            return
        }
        Log.d(TAG, "db.update return: i=$i")
        insertValve(v_item!!)
    }

    /**
     * Writes all four columns, and its key pair (valve_id, mac_address) matches the selection that
     * updateValves uses.
     */
    private fun insertValve(valveItem: ValveItem) {
        val db = mDbHelper.readableDatabase
        val values = ContentValues()
        values.put("valve_id", valveItem.id)
        values.put("name", valveItem.getName())
        values.put("pic", valveItem.pic)
        values.put("mac_address", valveItem.sprinklerMacAddress)
        db.insert("valve", null, values)
        Log.d(TAG, "db.insert valve: " + valveItem.getName())
    }

    /**
     * This setter and the next four require a MAC already in the list; an unknown one makes the !!
     * throw.
     */
    fun setSprinklerRssi(macAddress: String, rssi: Int) {
        val sprinkler = getSprinklerByMacAddress(macAddress)
        sprinkler!!.bleSignal = rssi
    }

    fun setSprinklerBatt(macAddress: String, batt: Int) {
        val sprinkler = getSprinklerByMacAddress(macAddress)
        sprinkler!!.btLife = batt
    }

    fun setSprinklerSensor(macAddress: String, value: ByteArray) {
        val sprinkler = getSprinklerByMacAddress(macAddress)
        sprinkler!!.setSensor(value)
    }

    fun setSprinklerManualInfo(macAddress: String, value: ByteArray) {
        val sprinkler = getSprinklerByMacAddress(macAddress)
        sprinkler!!.setManualInfo(value)
    }

    fun setSprinklerRainDelayInfo(macAddress: String, value: ByteArray) {
        val sprinkler = getSprinklerByMacAddress(macAddress)
        sprinkler!!.setRainDelayInfo(value)
    }

    /**
     * Unlike the setters, this getter and the next return null for an unknown MAC.
     */
    fun getSprinklerManualInfo(macAddress: String): ByteArray? {
        val sprinkler = getSprinklerByMacAddress(macAddress)
        return sprinkler?.getManualEC06()
    }

    fun getSprinklerRainDelayInfo(macAddress: String): ByteArray? {
        val sprinkler = getSprinklerByMacAddress(macAddress)
        return sprinkler?.getRainDelayInfo()
    }

    /**
     * Returns 0 to ask readCycleLoop for another cycle and -1 to stop this gateway. A valid cycle
     * is stored before the stop check. Example: a valid cycle whose index equals MAX_CYCLES is
     * added and returns -1, while an invalid one is dropped and also returns -1.
     */
    private fun addCycle(sprinkler: Sprinkler, index: Int, gw: ByteArray): Int {
        val cycle = MyCycle(gw)
        return if (cycle.isValid) {
            Log.d(TAG, "cycle is valid")
            sprinkler.valves[index].myCycles.add(cycle)
            if (cycle.index == Constants.MAX_CYCLES) { // Last one
                Log.d(TAG, "last cycle return -1")
                -1
            } else 0
        } else {
            Log.d(TAG, "cycle is not valid")
            -1
        }
    }

    /**
     * Sends raw characteristic bytes to the matching setter. The four cycle properties return
     * addCycle's code, and an unknown MAC returns -1. Every other property returns 0, including
     * BATTERY and any property not listed, which change nothing.
     */
    fun setSprinklerProperty(macAddress: String, property: Property, value: ByteArray): Int {
        val sprinkler = getSprinklerByMacAddress(macAddress)
        if (sprinkler == null) {
            Log.e(TAG, "can not find macAddress=$macAddress")
            return -1
        }
        if (property === Property.GW_A_CYCLES) {
            return addCycle(sprinkler, 0, value)
        } else if (property === Property.GW_B_CYCLES) {
            return addCycle(sprinkler, 1, value)
        } else if (property === Property.GW_C_CYCLES) {
            return addCycle(sprinkler, 2, value)
        } else if (property === Property.GW_D_CYCLES) {
            return addCycle(sprinkler, 3, value)
        } else if (Property.FW == property) {
            sprinkler.setFw(value)
        } else if (Property.HW == property) {
            sprinkler.setHw(value)
        } else if (Property.MODEL == property) {
            sprinkler.setModel(value)
        } else if (Property.MANUFACTURE == property) {
            sprinkler.setManufacture(value)
        } else if (Property.NAME == property) {
            sprinkler.setBleName(value)
        } else if (Property.PW == property) {
            sprinkler.setBlePw(value)
        } else if (Property.BATTERY == property) {
            // the battery value is not stored
        } else if (Property.UPDATE_TIME == property) {
            sprinkler.setBleUpdateTime(value)
        } else if (Property.ON_OFF == property) {
            sprinkler.setBleGwOnOff(value)
        } else if (Property.MANUAL == property) {
            sprinkler.setBleManual(value)
        } else if (Property.RAINY == property) {
            sprinkler.setBleRainy(value)
        } else if (Property.ENERGY == property) {
            sprinkler.setBleEnergy(value)
        } else if (Property.HUMIDITY == property) {
            sprinkler.setBleMoisture(value)
        } else if (Property.GW_A_MODE == property) {
            sprinkler.setGw(0, value)
        } else if (Property.GW_B_MODE == property) {
            sprinkler.setGw(1, value)
        } else if (Property.GW_C_MODE == property) {
            sprinkler.setGw(2, value)
        } else if (Property.GW_D_MODE == property) {
            sprinkler.setGw(3, value)
        } else if (Property.SENSOR == property) {
            sprinkler.setS1(value)
        }
        return 0
    }

    /**
     * Requires a known MAC, and UPDATE_TIME also requires that a time was recorded. Any property
     * not listed gets a one-byte zero array.
     */
    fun getPropertyInBytes(macAddress: String, property: Property): ByteArray {
        val sprinkler = getSprinklerByMacAddress(macAddress)

        if (Property.NAME == property) {
            return sprinkler!!.bleName
        } else if (Property.PW == property) {
            return sprinkler!!.pwInByte
        } else if (Property.MANUAL == property) {
            return sprinkler!!.gatewayManual
        } else if (Property.UPDATE_TIME == property) {
            return sprinkler!!.updateTimeInByte!!
        } else if (Property.ON_OFF == property) {
            return sprinkler!!.onOff
        } else if (Property.RAINY == property) {
            return sprinkler!!.rainySetting
        } else if (Property.ENERGY == property) {
            return sprinkler!!.energy
        } else if (Property.HUMIDITY == property) {
            return sprinkler!!.humidity
        } else if (Property.GW_A_MODE == property) {
            return sprinkler!!.getGw(0)
        } else if (Property.GW_B_MODE == property) {
            return sprinkler!!.getGw(1)
        } else if (Property.GW_C_MODE == property) {
            return sprinkler!!.getGw(2)
        } else if (Property.GW_D_MODE == property) {
            return sprinkler!!.getGw(3)
        }
        return ByteArray(1)
    }

    /**
     * Requires a known MAC. MANUAL and any property not listed return "".
     */
    fun getProperty(macAddress: String, property: Property): String {
        val sprinkler = getSprinklerByMacAddress(macAddress)
        if (Property.FW == property) {
            return sprinkler!!.getFw()
        } else if (Property.HW == property) {
            return sprinkler!!.getHw()
        } else if (Property.MODEL == property) {
            return sprinkler!!.getModel()
        } else if (Property.MANUFACTURE == property) {
            return sprinkler!!.getManufacture()
        } else if (Property.NAME == property) {
            return sprinkler!!.getBleName()
        } else if (Property.PW == property) {
            return sprinkler!!.getBlePw()
        } else if (Property.BATTERY == property) {
            return sprinkler!!.getBleBattValue()
        } else if (Property.MANUAL == property) {
        }
        return ""
    }

    /**
     * Serialized reader: each call starts at most one read, for the first unread property. The
     * success callback marks it read and calls this method again. Once every entry is true, it
     * moves on to the cycle reads. The 100 ms delay holds each result before it is handed to the
     * main thread.
     */
    private fun readLoop(rxBleConnection: RxBleConnection?, macAddress: String,
                         data2Read: Map<Property, UUID>, k: MainActivity.MyCallback?) {
        for ((key, value) in mCurUuidStats) {
            if (value == false) {
                if (rxBleConnection != null) {
                    rxBleConnection.readCharacteristic(data2Read[key]!!)
                            ?.subscribeOn(Schedulers.newThread())
                            ?.delay(100, TimeUnit.MILLISECONDS)
                            ?.observeOn(AndroidSchedulers.mainThread())
                            ?.doOnNext { bytes: ByteArray ->
                                setSprinklerProperty(macAddress, key, bytes)
                            }
                            ?.subscribe({ bytes: ByteArray? ->
                                mCurUuidStats[key] = true
                                readLoop(rxBleConnection, macAddress, data2Read, k)
                            }) { throwable ->
                                Log.e(TAG, "readLoop readCharacteristic, onError: read $key,${throwable.localizedMessage}")
                                // On any failed read, the whole session is torn down: gateway
                                // progress is reset, the connection ends, and the dialog closes.
                                valvesNeedToRead = null
                                connectionSubscription!!.unsubscribe()
                                dismissProgressDialog()
                            }
                }
                // Returning here keeps only one read in flight; without it, every unread property
                // would be requested at once.
                return
            }
        }
        readAllCycles(rxBleConnection, macAddress, k)
    }

    private fun readAllCycles(rxBleConnection: RxBleConnection?, macAddress: String, k: MainActivity.MyCallback?) {
        // The valve count comes from the last scan result and defaults to 1 when none is attached.
        // An index of -1 from hasNext ends the cycle pass.
        val count = getSprinklerByMacAddress(macAddress)!!.getScanResult()?.getValvesCounts() ?: 1
        if (valvesNeedToRead == null) {
            valvesNeedToRead = MainActivity.ValvesNeedToRead(count)
        }
        val index = valvesNeedToRead!!.hasNext()
        if (index != -1) {
            // Old cycles are cleared before re-reading, so repeated sessions do not append
            // duplicates.
            getSprinklerByMacAddress(macAddress)!!.valves[index].myCycles.clear()
            triggerRead(rxBleConnection!!, macAddress, index, k)
        } else {
            valvesNeedToRead = null
            Log.d(TAG, "讀取動作都結束了....")
            // Persists the whole sprinkler, cycles included, as JSON, and inserts the row if it
            // was never stored. When started from readAll, k is null, so no callback runs.
            updateSprinkler(macAddress, SprinklerProperty.Data, getSprinklerByMacAddress(macAddress)!!.toJson())
            k?.DoTask()
            connectionSubscription!!.unsubscribe()
            dismissProgressDialog()
        }
    }

    /**
     * Reads the property that gatewayMap3 gives for this gateway index and stores it. The cycle
     * loop starts only after that result arrives; the return code is only logged.
     */
    private fun triggerRead(rxb: RxBleConnection, macAddress: String, index: Int, k: MainActivity.MyCallback?) {
        Log.d(TAG, "trigger read cycles of timer:$index")
        val property = Constants.BleUUID.gatewayMap3[index] as Property
        rxb.readCharacteristic(Constants.BleUUID.propToUUID[property]!!)
                .subscribeOn(Schedulers.newThread())
                .delay(100, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .map { bytes: ByteArray ->
                    setSprinklerProperty(macAddress, property, bytes)
                }
                .subscribe({ i: Int ->
                    Log.d(TAG, "readCharacteristic property:$property, return code: $i," + Thread.currentThread())
                    readCycleLoop(rxb, macAddress, index, k)
                }) { throwable ->
                    Log.e(TAG, "readCharacteristic, onError, property:$property,${throwable.localizedMessage}")
                    valvesNeedToRead = null
                    connectionSubscription!!.unsubscribe()
                    dismissProgressDialog()
                }
    }

    /**
     * Reads the same UUID again and again, each result becoming one more cycle for this gateway.
     * It continues while addCycle returns 0, then goes back to readAllCycles for the next gateway.
     * Only addCycle's -1 or a read error ends the loop.
     */
    private fun readCycleLoop(rxb: RxBleConnection, macAddress: String, index: Int, k: MainActivity.MyCallback?) {
        val property = Constants.BleUUID.gatewayMap5[index] as Property
        val uuid = Constants.BleUUID.gatewayMap4[property] as UUID
        rxb.readCharacteristic(uuid)
                .subscribeOn(Schedulers.newThread())
                .delay(100, TimeUnit.MILLISECONDS) // 100ms
                .observeOn(AndroidSchedulers.mainThread())
                .map { bytes: ByteArray ->
                    setSprinklerProperty(macAddress, property, bytes)
                }
                .subscribe({ i: Int ->
                    if (i == 0) { // The cycle is valid
                        readCycleLoop(rxb, macAddress, index, k) // Read another one
                    } else {
                        readAllCycles(rxb, macAddress, k)
                    }
                }) { throwable ->
                    Log.e(TAG, "readCharacteristic, onError, index:" + index + ", uuid:" + uuid + "," + throwable.localizedMessage)
                    valvesNeedToRead = null
                    connectionSubscription!!.unsubscribe()
                    dismissProgressDialog()
                }
    }

}
