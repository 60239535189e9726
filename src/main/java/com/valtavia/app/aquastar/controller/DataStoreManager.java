/*
 * Keeps one shared instance that reads the stored user name from private SharedPreferences when it
 * is first built, then serves that name from memory. setUserName updates the in-memory copy and
 * the stored value together.
 */
package com.valtavia.app.aquastar.controller;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;

public class DataStoreManager {
    private final static String NAME = "DataStoreManager";
    private static final String USER_NAME = "USER_NAME";
    private static DataStoreManager ourInstance;
    private Context context;
    private String user;

    /**
     * The first call fixes the Context for the life of the process; any Context passed on a later
     * call is ignored.
     */
    public static DataStoreManager instance(Context context) {
        if (ourInstance == null) {
            ourInstance = new DataStoreManager(context);
        }
        return ourInstance;
    }

    private DataStoreManager(Context context) {
        this.context = context;
        SharedPreferences preferences = this.context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        // Defaults to the empty string, so isUserNameEmpty is true until a name has been saved.
        user = preferences.getString(USER_NAME, "");
    }

    public String getUserName() {
        return user;
    }

    // user name as UTF-8, zero-padded or truncated to 20 bytes
    public byte[] getUserNameInBytes() {
        byte[] name= { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

        String userName = DataStoreManager.instance(context).getUserName();
        if (!userName.isEmpty()) {
            try {
                byte[] tmp = userName.getBytes("UTF-8");
                // A name of exactly 20 bytes takes the else branch and is copied whole. Longer
                // names are cut at byte 20, which can split a multi-byte character. For example,
                // "ab" gives 0x61 0x62 followed by 18 zero bytes.
                if (tmp.length < 20) {
                    System.arraycopy(tmp, 0, name, 0, tmp.length);
                } else {
                    System.arraycopy(tmp, 0, name, 0, 20);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return name;
    }

    public boolean isUserNameEmpty() {
        return user.isEmpty();
    }

    public void setUserName(String user) {
        this.user = user;
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(USER_NAME, this.user);
        // apply() writes to storage in the background, but the field already holds the new value,
        // so getUserName returns it at once.
        editor.apply();
    }
}
