/*
 * Holds the column names and the create and drop SQL for the valve table, which AquaStarDBHelper
 * executes; the private constructor prevents instantiation.
 */
package com.valtavia.app.aquastar.db;

import android.provider.BaseColumns;

public class Valve {
    private Valve() {
    }

    public static class ValveEntry implements BaseColumns {
        public static final String VALVE_TABLE_NAME = "valve";
        public static final String COLUMN_NAME_MAC_ADDRESS = "mac_address";
        public static final String COLUMN_NAME_VALVE_ID = "valve_id";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_PIC = "pic";
    }

    /**
     * valve_id is stored as INTEGER and mac_address as plain TEXT, with no constraint tying it to
     * the sprinkler table's mac_address column.
     */
    public static final String SQL_CREATE_VALVE_ENTRIES =
            "CREATE TABLE " + ValveEntry.VALVE_TABLE_NAME + " (" +
                    ValveEntry._ID + " INTEGER PRIMARY KEY," +
                    ValveEntry.COLUMN_NAME_VALVE_ID + " INTEGER," +
                    ValveEntry.COLUMN_NAME_NAME + " TEXT," +
                    ValveEntry.COLUMN_NAME_PIC + " TEXT," +
                    ValveEntry.COLUMN_NAME_MAC_ADDRESS + " TEXT)";

    public static final String SQL_DELETE_VALVE_ENTRIES =
            "DROP TABLE IF EXISTS " + ValveEntry.VALVE_TABLE_NAME;
}
