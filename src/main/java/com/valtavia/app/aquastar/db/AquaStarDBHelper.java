/*
 * Opens one SQLite database that holds the sprinkler table defined here and the valve table
 * defined in Valve. Creation runs both CREATE statements. Any version change, up or down, drops
 * both tables and recreates them empty, so all stored rows are lost.
 */
package com.valtavia.app.aquastar.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class AquaStarDBHelper extends SQLiteOpenHelper {
    /**
     * Changing this value triggers onUpgrade or onDowngrade, and both of them wipe the data.
     */
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "sprinklerMacAddress.db";

    public AquaStarDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_SPRINKLER_ENTRIES);
        db.execSQL(Valve.SQL_CREATE_VALVE_ENTRIES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // IF EXISTS lets the drops succeed even when a table is missing, before onCreate rebuilds
        // both.
        db.execSQL(SQL_DELETE_SPRINKLER_ENTRIES);
        db.execSQL(Valve.SQL_DELETE_VALVE_ENTRIES);
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A downgrade uses the same drop-and-recreate path as an upgrade.
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Column names for the sprinkler table; _ID comes from BaseColumns.
     */
    public static class SprinklerEntry implements BaseColumns {
        public static final String TABLE_NAME = "sprinkler";
        public static final String COLUMN_NAME_PW = "password";
        public static final String COLUMN_NAME_PIC = "pic";
        public static final String COLUMN_NAME_MACADDR = "mac_address";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_DATA = "data";
    }

    /**
     * Every column except the integer primary key is TEXT, and mac_address has no uniqueness
     * constraint.
     */
    public static final String SQL_CREATE_SPRINKLER_ENTRIES =
            "CREATE TABLE " + SprinklerEntry.TABLE_NAME + " (" +
                    SprinklerEntry._ID + " INTEGER PRIMARY KEY," +
                    SprinklerEntry.COLUMN_NAME_NAME + " TEXT," +
                    SprinklerEntry.COLUMN_NAME_PIC + " TEXT," +
                    SprinklerEntry.COLUMN_NAME_PW + " TEXT," +
                    SprinklerEntry.COLUMN_NAME_MACADDR + " TEXT," +
                    SprinklerEntry.COLUMN_NAME_DATA + " TEXT)";


    public static final String SQL_DELETE_SPRINKLER_ENTRIES =
            "DROP TABLE IF EXISTS " + SprinklerEntry.TABLE_NAME;
}
