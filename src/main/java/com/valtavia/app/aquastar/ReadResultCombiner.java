package com.valtavia.app.aquastar;

import com.valtavia.app.aquastar.data.ReadResult;

import rx.functions.Func5;

/**
 * Combines five read values into a {@link ReadResult}.
 */
public final class ReadResultCombiner implements Func5<byte[], byte[], byte[], byte[], Integer, ReadResult> {
    /**
     * One shared stateless instance is enough, because call keeps no state between calls.
     */
    public static final ReadResultCombiner INSTANCE = new ReadResultCombiner();

    private ReadResultCombiner() {}

    @Override
    public final ReadResult call(byte[] battery, byte[] sensorNode, byte[] manual, byte[] rainDelay, Integer rssi) {
        return new ReadResult(battery, sensorNode, manual, rainDelay, rssi);
    }
}
