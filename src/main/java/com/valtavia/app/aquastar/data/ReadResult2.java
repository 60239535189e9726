/*
 * Keeps two byte arrays in constructor order: getFirst() returns the first argument and
 * getSecond() the second.
 */
package com.valtavia.app.aquastar.data;

import java.util.ArrayList;
import java.util.List;

public class ReadResult2 {
    private final static String TAG = "ReadResult2";
    private final List<byte[]> dataList = new ArrayList<>();
    public ReadResult2(byte[] packs1, byte[] pack2) {
        dataList.add(packs1);
        dataList.add(pack2);
    }
    public byte[] getFirst() {
        return dataList.get(0);
    }
    public byte[] getSecond() {
        return dataList.get(1);
    }
}
