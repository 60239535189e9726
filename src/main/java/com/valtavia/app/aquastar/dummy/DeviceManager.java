/*
 * Process-wide sprinkler list holder; the eager static instance and private constructor leave
 * getInstance as the only way to reach it.
 */
package com.valtavia.app.aquastar.dummy;

import com.valtavia.app.aquastar.data.SprinklerContent;

import java.util.ArrayList;

/**
 * 设备管理
 */
class DeviceManager {
    private static final DeviceManager ourInstance = new DeviceManager();
    ArrayList<SprinklerContent.Sprinkler> sprinkler;
    static DeviceManager getInstance() {
        return ourInstance;
    }

    private DeviceManager() {
    }
}
