/*
 * Holds the app's fixed values: defaults for gateway settings and new cycles, weekday bit masks,
 * timing values, and lookup tables that tie BLE characteristic UUIDs to the Property keys. Each
 * table is built once in a static block and wrapped with Collections.unmodifiableMap, so any put
 * on it throws UnsupportedOperationException. The BleUUID maps split the same characteristics into
 * a read set, a write set and per-index views. An index 0-3 reaches a mode Property, a cycles
 * Property or a UUID, and the mode and cycles Property for one index lead to the same UUID. All
 * maps except Model.modelPic are LinkedHashMap, so they iterate in insertion order.
 */
package com.valtavia.app.aquastar.data;

import android.util.ArrayMap;

import com.valtavia.app.aquastar.R;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class Constants {
    public static final Boolean FAKE_DATA = false;
    // return codes
    public static final int CODE_OK = 0;
    public static final int CODE_CANCEL = 1;
    public static final int CODE_BY_FREQ = 2;
    public static final int CODE_BY_WD = 3;

    // default for gateway
    public static final int GATEWAY_ECO_PAUSE_DEFAULT = 1;
    public static final int GATEWAY_ECO_ON_DEFAULT = 3;
    public static final int GATEWAY_INTERVAL_FREQ_DEFAULT = 1;
    public static final int GATEWAY_INTERVAL_DURATION_DEFAULT = 10;
    public static final int GATEWAY_MANUAL_SETTING_DEFAULT = 20;
    public static final int GATEWAY_RAINY_SETTING_DEFAULT = 24;
    /**
     * 60 matches the "60 %" entry of Moisture.valueMap.
     */
    public static final int GATEWAY_HUMIDITY_DEFAULT = 60;

    // default for add cycle
    public static final int ADD_CYCLE_DEFAULT_HOUR = 7;
    public static final int ADD_CYCLE_DEFAULT_MIN = 0;
    public static final int ADD_CYCLE_DEFAULT_DURATION = 20;

    public static final int CYCLE_DELAY = 700;

    public static final int MAX_CYCLES = 12;

    /**
     * Single-bit masks where Wn = 1 << (n - 1). W1 to W7 line up with the weekday bits 0-6 that
     * MyCycle.getByte packs into byte 2, and W8 (0x80) is the same bit that getByte sets for
     * cycleEnable.
     */
    public static final int W1 = 0x01;
    public static final int W2 = 0x02;
    public static final int W3 = 0x04;
    public static final int W4 = 0x08;
    public static final int W5 = 0x10;
    public static final int W6 = 0x20;
    public static final int W7 = 0x40;
    public static final int W8 = 0x80;

    public static final Map<Integer, Integer> weekdayMap;
    static {
        // Maps a day index 0-6 to its mask, e.g. 3 gives W4 = 0x08. OR-ing the masks of the chosen
        // days gives the same weekday bits MyCycle.getByte builds. W8 has no entry, and get
        // returns null for any key outside 0-6.
        Map<Integer, Integer> aMap = new LinkedHashMap<>();
        aMap.put(0, W1);
        aMap.put(1, W2);
        aMap.put(2, W3);
        aMap.put(3, W4);
        aMap.put(4, W5);
        aMap.put(5, W6);
        aMap.put(6, W7);
        weekdayMap = Collections.unmodifiableMap(aMap);
    }

    public static final Map<Integer, Integer> freqMap;
    static {
        // Maps positions 0-12 to increasing values, e.g. position 6 gives 24 and position 12 gives
        // 168. There is no entry for negative positions or those past 12, so get returns null for
        // them.
        Map<Integer, Integer> aMap = new LinkedHashMap<>();
        aMap.put(0,1);
        aMap.put(1,2);
        aMap.put(2,4);
        aMap.put(3,6);
        aMap.put(4,8);
        aMap.put(5,12);
        aMap.put(6,24);
        aMap.put(7,48);
        aMap.put(8,72);
        aMap.put(9,96);
        aMap.put(10,120);
        aMap.put(11,144);
        aMap.put(12,168);
        freqMap = Collections.unmodifiableMap(aMap);
    }

    public static final int CONNECTION_TIME_OUT = 30000;

    public static final int MENU_REFRESH_INTERVAL = 1000;
    public static final int TIMER_REFRESH_INTERVAL = 1000;
    public static final int DELAY = 100;
    public static final int WAIT_FOR_STATUS_CHANGE = 500;

    public static final int BEACON_LIST_REFRESH = 2000;
    public static final int BEACON_DATA_TIMEOUT = 20000;

    public static final int VALVE_PAGE = 1;
    public static final int VALVE_SETTING_PAGE = 2;
    public static final int FREQ_PAGE = 3;
    public static final int WD_PAGE = 4;

    public static class Moisture {
        public static final Map<String, Integer> valueMap;

        static {
            // A label-to-percent table in ascending order, e.g. "10 %" gives 10. Keys must match
            // exactly, including the space before the percent sign; any other string gets null.
            Map<String, Integer> aMap = new LinkedHashMap<>();
            aMap.put("10 %", 10);
            aMap.put("20 %", 20);
            aMap.put("30 %", 30);
            aMap.put("40 %", 40);
            aMap.put("50 %", 50);
            aMap.put("60 %", 60);
            aMap.put("70 %", 70);
            aMap.put("80 %", 80);
            aMap.put("90 %", 90);
            aMap.put("100 %", 100);
            valueMap = Collections.unmodifiableMap(aMap);
        }
    }

    // Ble
    public static class Ble {
        public static final int SCAN_INTERVAL = 1;
        public static final String FILTER_BLE_NAME = "YM Timer";

        // Look up table
        public static final Map<Integer, Integer> bleSignalMap;

        static {
            // Levels 0-4 map to five drawables, with level n giving ble_signal_(n+1). A level
            // outside 0-4 gets null, so it must be brought into that range before lookup.
            Map<Integer, Integer> aMap = new LinkedHashMap<>();
            aMap.put(0, R.drawable.ble_signal_1);
            aMap.put(1, R.drawable.ble_signal_2);
            aMap.put(2, R.drawable.ble_signal_3);
            aMap.put(3, R.drawable.ble_signal_4);
            aMap.put(4, R.drawable.ble_signal_5);
            bleSignalMap = Collections.unmodifiableMap(aMap);
        }
    }

    // Ble Beacon
    public static class BleBeacon {
        /**
         * These are byte offsets: the time field spans TIME_OFFSET to TIME_OFFSET + TIME_SIZE - 1,
         * that is 27 to 30, and the valve status is the single byte at 41. A buffer needs at least
         * 42 bytes to hold both fields.
         */
        public static final int TIME_OFFSET = 27;   // 27-30
        public static final int TIME_SIZE = 4;      // 4 bytes
        public static final int VALVE_STATUS_OFFSET = 41;
        public static final int VALVE_STATUS_SIZE = 1;
    }

    // BLE UUID
    public static class BleUUID {
        // Standard Device Info Service
        public static final UUID FIRMWARE_REV_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
        /**
         * Every UUID here is a 16-bit short value placed in the Bluetooth base UUID
         * 0000xxxx-0000-1000-8000-00805f9b34fb. 0x2A24, 0x2A26, 0x2A27 and 0x2A29 are the standard
         * Device Information characteristics.
         */
        public static final UUID HARDWARE_REV_UUID = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
        public static final UUID MODEL_NUMBER_UUID = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
        public static final UUID MANUFACTURER_NAME_UUID = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
        // Device
        public static final UUID DEVICE_USER_NAME_UUID = UUID.fromString("0000ec01-0000-1000-8000-00805f9b34fb");
        public static final UUID DEVICE_USER_PW_UUID = UUID.fromString("0000ec02-0000-1000-8000-00805f9b34fb");
        public static final UUID EC03 = UUID.fromString("0000ec03-0000-1000-8000-00805f9b34fb");
        public static final UUID DEVICE_BATTERY_UUID = UUID.fromString("0000ec08-0000-1000-8000-00805f9b34fb");
        public static final UUID DEVICE_UPDATE_TIME_UUID = UUID.fromString("0000ec09-0000-1000-8000-00805f9b34fb");
        // Gateway
        public static final UUID GATEWAY_ON_OFF_UUID = UUID.fromString("0000ec0a-0000-1000-8000-00805f9b34fb");
        public static final UUID GATEWAY_MANUAL_SETTING = UUID.fromString("0000ec0b-0000-1000-8000-00805f9b34fb");
        public static final UUID GATEWAY_RAINY_SETTING = UUID.fromString("0000ec0c-0000-1000-8000-00805f9b34fb");
        public static final UUID GATEWAY_ENERGY_CON = UUID.fromString("0000ec0d-0000-1000-8000-00805f9b34fb");
        public static final UUID GATEWAY_HUMIDITY_UUID = UUID.fromString("0000ec0e-0000-1000-8000-00805f9b34fb");
        /**
         * The A, B, C and D mode UUIDs correspond to indices 0-3 in gatewayMap, gatewayMap2 and
         * gatewayMap4.
         */
        public static final UUID GATEWAY_A_MODE_UUID = UUID.fromString("0000ec0f-0000-1000-8000-00805f9b34fb");
        public static final UUID GATEWAY_B_MODE_UUID = UUID.fromString("0000ec10-0000-1000-8000-00805f9b34fb");
        public static final UUID GATEWAY_C_MODE_UUID = UUID.fromString("0000ec11-0000-1000-8000-00805f9b34fb");
        public static final UUID GATEWAY_D_MODE_UUID = UUID.fromString("0000ec12-0000-1000-8000-00805f9b34fb");
        public static final UUID SENSOR_NODE_UUID = UUID.fromString("0000ed01-0000-1000-8000-00805f9b34fb");
        /**
         * These two UUIDs appear in none of the maps below, so no map lookup ever yields them.
         */
        public static final UUID GATEWAY_STATE_M_UUID = UUID.fromString("0000ec06-0000-1000-8000-00805f9b34fb");
        public static final UUID GATEWAY_STATE_R_UUID = UUID.fromString("0000ec07-0000-1000-8000-00805f9b34fb");

        /**
         * Every setting that readAll reads before the cycles. The GW_* keys are absent, so get()
         * returns null for them here; the valves' modes and cycles are read one valve at a time.
         */
        public static final Map<Property, UUID> uuidMap;
        static {
            // Iteration follows insertion order: the four Device Information entries first, then
            // the device and gateway settings, 14 entries in all.
            Map<Property, UUID> aMap = new LinkedHashMap<>();
            aMap.put(Property.FW, FIRMWARE_REV_UUID);
            aMap.put(Property.HW, HARDWARE_REV_UUID);
            aMap.put(Property.MODEL, MODEL_NUMBER_UUID);
            aMap.put(Property.MANUFACTURE, MANUFACTURER_NAME_UUID);
            aMap.put(Property.NAME, DEVICE_USER_NAME_UUID);
            aMap.put(Property.PW, DEVICE_USER_PW_UUID);
            aMap.put(Property.BATTERY, DEVICE_BATTERY_UUID);
            aMap.put(Property.UPDATE_TIME, DEVICE_UPDATE_TIME_UUID);
            aMap.put(Property.ON_OFF, GATEWAY_ON_OFF_UUID);
            aMap.put(Property.MANUAL, GATEWAY_MANUAL_SETTING);
            aMap.put(Property.RAINY, GATEWAY_RAINY_SETTING);
            aMap.put(Property.ENERGY, GATEWAY_ENERGY_CON);
            aMap.put(Property.HUMIDITY, GATEWAY_HUMIDITY_UUID);
            aMap.put(Property.SENSOR, SENSOR_NODE_UUID);
            uuidMap = Collections.unmodifiableMap(aMap);
        }

        // Look up table from Property to uuid
        public static final Map<Property, UUID> propToUUID;
        static {
            // Covers every Property except the four GW_*_CYCLES keys, 18 entries; a cycles key
            // gets its UUID from gatewayMap4 instead.
            Map<Property, UUID> aMap = new LinkedHashMap<>();
            aMap.put(Property.ON_OFF, GATEWAY_ON_OFF_UUID);
            aMap.put(Property.MANUAL, GATEWAY_MANUAL_SETTING);
            aMap.put(Property.RAINY, GATEWAY_RAINY_SETTING);
            aMap.put(Property.ENERGY, GATEWAY_ENERGY_CON);
            aMap.put(Property.HUMIDITY, GATEWAY_HUMIDITY_UUID);
            aMap.put(Property.GW_A_MODE, GATEWAY_A_MODE_UUID);
            aMap.put(Property.GW_B_MODE, GATEWAY_B_MODE_UUID);
            aMap.put(Property.GW_C_MODE, GATEWAY_C_MODE_UUID);
            aMap.put(Property.GW_D_MODE, GATEWAY_D_MODE_UUID);
            aMap.put(Property.NAME, DEVICE_USER_NAME_UUID);
            aMap.put(Property.PW, DEVICE_USER_PW_UUID);
            aMap.put(Property.UPDATE_TIME, DEVICE_UPDATE_TIME_UUID);
            aMap.put(Property.SENSOR, SENSOR_NODE_UUID);
            aMap.put(Property.FW, FIRMWARE_REV_UUID);
            aMap.put(Property.HW, HARDWARE_REV_UUID);
            aMap.put(Property.MODEL, MODEL_NUMBER_UUID);
            aMap.put(Property.BATTERY, DEVICE_BATTERY_UUID);
            aMap.put(Property.MANUFACTURE, MANUFACTURER_NAME_UUID);
            propToUUID = Collections.unmodifiableMap(aMap);
        }

        /**
         * toString returns the description, not the constant name. So
         * Property.valueOf(p.toString()) throws IllegalArgumentException for every constant except
         * the four GW_*_CYCLES ones, whose description equals their name.
         */
        public enum Property {
            FW("firmware"),
            HW("hardware"),
            MODEL("model"),
            MANUFACTURE("manufacture"),
            NAME("update_user_name"),
            PW("password"),
            BATTERY("battery"),
            UPDATE_TIME("update_time"),
            ON_OFF("on_off"),
            MANUAL("manual"),
            RAINY("rainy"),
            ENERGY("energy"),
            HUMIDITY("humidity"),
            GW_A_CYCLES("GW_A_CYCLES"),
            GW_B_CYCLES("GW_B_CYCLES"),
            GW_C_CYCLES("GW_C_CYCLES"),
            GW_D_CYCLES("GW_D_CYCLES"),
            GW_A_MODE("gw_a_mode"),
            GW_B_MODE("gw_b_mode"),
            GW_C_MODE("gw_c_mode"),
            GW_D_MODE("gw_d_mode"),
            SENSOR("sensor_1"),
            ;

            private final String description;

            private Property(String description) {
                this.description = description;
            }

            @Override
            public String toString() {
                return description;
            }
        }

        // Standard device information
        public static final Map<Property, UUID> aboutUuidMap;
        static {
            // These are the same four entries, in the same order, that open uuidMap.
            Map<Property, UUID> aMap = new LinkedHashMap<>();
            aMap.put(Property.FW, FIRMWARE_REV_UUID);
            aMap.put(Property.HW, HARDWARE_REV_UUID);
            aMap.put(Property.MODEL, MODEL_NUMBER_UUID);
            aMap.put(Property.MANUFACTURE, MANUFACTURER_NAME_UUID);
            aboutUuidMap = Collections.unmodifiableMap(aMap);
        }

        public static final Map<Property, UUID> uuidsToWrite;
        static {
            // Holds nine keys: ON_OFF, ENERGY, HUMIDITY, the four GW_*_MODE keys, PW and
            // UPDATE_TIME. MANUAL, RAINY, NAME, SENSOR, BATTERY and the Device Information keys
            // are absent, so get returns null for them.
            Map<Property, UUID> aMap = new LinkedHashMap<>();
            aMap.put(Property.ON_OFF, GATEWAY_ON_OFF_UUID);
            aMap.put(Property.ENERGY, GATEWAY_ENERGY_CON);
            aMap.put(Property.HUMIDITY, GATEWAY_HUMIDITY_UUID);
            aMap.put(Property.GW_A_MODE, GATEWAY_A_MODE_UUID);
            aMap.put(Property.GW_B_MODE, GATEWAY_B_MODE_UUID);
            aMap.put(Property.GW_C_MODE, GATEWAY_C_MODE_UUID);
            aMap.put(Property.GW_D_MODE, GATEWAY_D_MODE_UUID);
            aMap.put(Property.PW, DEVICE_USER_PW_UUID);
            aMap.put(Property.UPDATE_TIME, DEVICE_UPDATE_TIME_UUID);
            uuidsToWrite = Collections.unmodifiableMap(aMap);
        }

        // Look up table
        public static final Map<UUID, Integer> gatewayMap;
        static {
            // This is the reverse of gatewayMap2: GATEWAY_C_MODE_UUID gives 2, and
            // gatewayMap2.get(2) gives back GATEWAY_C_MODE_UUID. Any other UUID returns null, so
            // keep the two maps in step.
            Map<UUID, Integer> aMap = new LinkedHashMap<>();
            aMap.put(GATEWAY_A_MODE_UUID, 0);
            aMap.put(GATEWAY_B_MODE_UUID, 1);
            aMap.put(GATEWAY_C_MODE_UUID, 2);
            aMap.put(GATEWAY_D_MODE_UUID, 3);
            gatewayMap = Collections.unmodifiableMap(aMap);
        }

        // Look up table index to uuid
        public static final Map<Integer, UUID> gatewayMap2;
        static {
            Map<Integer, UUID> aMap = new LinkedHashMap<>();
            aMap.put(0, GATEWAY_A_MODE_UUID);
            aMap.put(1, GATEWAY_B_MODE_UUID);
            aMap.put(2, GATEWAY_C_MODE_UUID);
            aMap.put(3, GATEWAY_D_MODE_UUID);
            gatewayMap2 = Collections.unmodifiableMap(aMap);
        }

        // Look up table from index to Property mode
        public static final Map<Integer, Property> gatewayMap3;
        static {
            // For each index i in 0-3, propToUUID.get(gatewayMap3.get(i)) equals
            // gatewayMap2.get(i).
            Map<Integer, Property> aMap = new LinkedHashMap<>();
            aMap.put(0, Property.GW_A_MODE);
            aMap.put(1, Property.GW_B_MODE);
            aMap.put(2, Property.GW_C_MODE);
            aMap.put(3, Property.GW_D_MODE);
            gatewayMap3 = Collections.unmodifiableMap(aMap);
        }

        // Look up table from Property cycles to uuid
        public static final Map<Property, UUID> gatewayMap4;
        static {
            // Each cycles key shares the mode UUID of its letter. For example, index 1 goes
            // through gatewayMap5 to GW_B_CYCLES, then here to GATEWAY_B_MODE_UUID, the same UUID
            // gatewayMap2.get(1) returns.
            Map<Property, UUID> aMap = new LinkedHashMap<>();
            aMap.put(Property.GW_A_CYCLES, GATEWAY_A_MODE_UUID);
            aMap.put(Property.GW_B_CYCLES, GATEWAY_B_MODE_UUID);
            aMap.put(Property.GW_C_CYCLES, GATEWAY_C_MODE_UUID);
            aMap.put(Property.GW_D_CYCLES, GATEWAY_D_MODE_UUID);
            gatewayMap4 = Collections.unmodifiableMap(aMap);
        }

        // Look up table from index to Property cycles
        public static final Map<Integer, Property> gatewayMap5;
        static {
            // This runs parallel to gatewayMap3; indices outside 0-3 give null.
            Map<Integer, Property> aMap = new LinkedHashMap<>();
            aMap.put(0, Property.GW_A_CYCLES);
            aMap.put(1, Property.GW_B_CYCLES);
            aMap.put(2, Property.GW_C_CYCLES);
            aMap.put(3, Property.GW_D_CYCLES);
            gatewayMap5 = Collections.unmodifiableMap(aMap);
        }
    }

    public static class Model {
        public static final Map<String, Integer> modelPic;
        static {
            // ArrayMap keeps entries sorted by key hash, not by insertion, so iteration does not
            // run from 5901 to 5924. Lookup needs the exact four-character string: "5907" gives
            // R.drawable.s5907, while any other string gives null.
            Map<String, Integer> aMap = new ArrayMap<>();
            aMap.put("5901", R.drawable.s5901);
            aMap.put("5902", R.drawable.s5902);
            aMap.put("5903", R.drawable.s5903);
            aMap.put("5904", R.drawable.s5904);
            aMap.put("5905", R.drawable.s5905);
            aMap.put("5906", R.drawable.s5906);
            aMap.put("5907", R.drawable.s5907);
            aMap.put("5908", R.drawable.s5908);
            aMap.put("5909", R.drawable.s5909);
            aMap.put("5910", R.drawable.s5910);
            aMap.put("5911", R.drawable.s5911);
            aMap.put("5912", R.drawable.s5912);
            aMap.put("5913", R.drawable.s5913);
            aMap.put("5914", R.drawable.s5914);
            aMap.put("5915", R.drawable.s5915);
            aMap.put("5916", R.drawable.s5916);
            aMap.put("5917", R.drawable.s5917);
            aMap.put("5918", R.drawable.s5918);
            aMap.put("5919", R.drawable.s5919);
            aMap.put("5920", R.drawable.s5920);
            aMap.put("5921", R.drawable.s5921);
            aMap.put("5922", R.drawable.s5922);
            aMap.put("5923", R.drawable.s5923);
            aMap.put("5924", R.drawable.s5924);
            modelPic = Collections.unmodifiableMap(aMap);
        }
    }
}
