package com.valtavia.app.aquastar;

import com.valtavia.app.aquastar.data.ReadResult;

import rx.functions.Func5;

/**
 * Combines five read values into a {@link ReadResult}.
 */
public final class _$$Lambda$5z1BKIQfk1cEHjf0XVYPa_43Zx4 implements Func5 {
    /**
     * One shared stateless instance is enough, because call keeps no state between calls.
     */
    public static final _$$Lambda$5z1BKIQfk1cEHjf0XVYPa_43Zx4 INSTANCE = new _$$Lambda$5z1BKIQfk1cEHjf0XVYPa_43Zx4();

    private _$$Lambda$5z1BKIQfk1cEHjf0XVYPa_43Zx4() {}

    @Override
    public final Object call(Object first, Object second, Object third, Object fourth, Object fifth) {
        // Arguments must arrive as four byte arrays then an Integer; any other order throws
        // ClassCastException.
        return new ReadResult((byte[]) first, (byte[]) second, (byte[]) third, (byte[]) fourth, (Integer) fifth);
    }
}
