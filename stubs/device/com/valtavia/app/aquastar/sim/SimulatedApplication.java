/*
 * The app as the host runs it here: MyApplication handing out the simulated timers of the file
 * that the system property "timers" names (default stubs/timers.txt) in place of Bluetooth.
 */
package com.valtavia.app.aquastar.sim;

import com.polidea.rxandroidble.RxBleClient;
import com.valtavia.app.aquastar.MyApplication;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Paths;

public class SimulatedApplication extends MyApplication {
    @Override
    protected RxBleClient createRxBleClient() {
        try {
            return new SimulatedBleClient(SimulatedTimer.load(Paths.get(System.getProperty("timers", "stubs/timers.txt"))));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
