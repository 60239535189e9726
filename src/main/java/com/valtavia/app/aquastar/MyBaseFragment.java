/*
 * Base for pages refreshed through three hooks: update() for stored settings, updateData() for a
 * read result, and updateRssi() for signal strength.
 */
package com.valtavia.app.aquastar;

import android.os.Bundle;

import com.valtavia.app.aquastar.data.ReadResult;

public abstract class MyBaseFragment extends RxBleBaseAppCompatActivity{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected abstract void update();
    protected abstract void updateData(ReadResult readResult);
    protected abstract void updateRssi(int rssi);

}
