package com.valtavia.app.aquastar;

import static com.valtavia.app.aquastar.Harness.*;
import static org.junit.Assert.*;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.valtavia.app.aquastar.data.Constants.BleUUID.Property;
import com.valtavia.app.aquastar.data.MyCycle;
import com.valtavia.app.aquastar.data.SprinklerManager;
import com.valtavia.app.aquastar.data.SprinklerManager.SprinklerProperty;
import com.valtavia.app.aquastar.data.SprinklerManager.ValveProperty;
import com.valtavia.app.aquastar.data.ValveContent.ValveItem;
import com.valtavia.app.aquastar.utils.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** SprinklerManager: the database round trip and the end of a valve's cycles. */
@RunWith(RobolectricTestRunner.class)
public class StoreRulesTest {
    static final String MAC = "AA:BB:CC:DD:EE:FF";

    static SprinklerManager managerWithATimer() throws Exception {
        newProcess();
        FragmentManager fm = Robolectric.buildActivity(FragmentActivity.class).setup().get().getSupportFragmentManager();
        SprinklerManager manager = manager();
        byte[] advert = AdvertRulesTest.advert(2, 0, null, DateUtils.getCurTimeInBytes(), 0x3F);
        assertEquals(-1, manager.onReceivedDevice(AdvertRulesTest.scanResult(MAC, -60, advert), fm));
        assertEquals(0, manager.onReceivedDevice(AdvertRulesTest.scanResult(MAC, -60, advert), fm));
        return manager;
    }

    @Test
    public void keepsTimersAndValvesInTheDatabase() throws Exception {
        SprinklerManager manager = managerWithATimer();
        manager.updateSprinkler(MAC, SprinklerProperty.Name, "Lawn");
        manager.updateSprinkler(MAC, SprinklerProperty.Pic, "file:///lawn.jpg");
        manager.updateValves(1, MAC, ValveProperty.Name, "Roses");
        newProcess();
        manager = manager();
        assertEquals("Lawn", manager.getSprinklerByMacAddress(MAC).name);
        assertEquals("file:///lawn.jpg", manager.getSprinklerByMacAddress(MAC).getPic());
        assertEquals(4, manager.getSprinklerByMacAddress(MAC).valves.size());
        boolean renamed = false;
        for (ValveItem valve : manager.getSprinklerByMacAddress(MAC).valves) renamed |= valve.id == 1 && valve.getName().equals("Roses");
        assertTrue(renamed);
        assertEquals(1, manager.deleteSprinklerByMacAddress(MAC));
        newProcess();
        assertNull(manager().getSprinklerByMacAddress(MAC));
    }

    @Test
    public void aValvesCyclesEndAtAnInvalidRecordOrTheTwelfth() throws Exception {
        SprinklerManager manager = managerWithATimer();
        MyCycle cycle = SettingsRulesTest.cycle(6, 0, 10);
        cycle.setIndex(11);
        assertEquals(0, manager.setSprinklerProperty(MAC, Property.GW_B_CYCLES, cycle.getByte()));
        cycle.setIndex(12);
        assertEquals(-1, manager.setSprinklerProperty(MAC, Property.GW_B_CYCLES, cycle.getByte()));
        assertEquals(-1, manager.setSprinklerProperty(MAC, Property.GW_B_CYCLES, new byte[8]));
        assertEquals(2, manager.getSprinklerByMacAddress(MAC).valves.get(1).myCycles.size());
        assertEquals(-1, manager.setSprinklerProperty("00:00:00:00:00:00", Property.GW_B_CYCLES, cycle.getByte()));
    }
}
