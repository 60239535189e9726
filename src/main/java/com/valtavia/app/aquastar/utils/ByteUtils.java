/*
 * Copies a slice of a byte array into a new array using System.arraycopy, with the end index
 * exclusive, so subbytes(src, 2, 5) returns the three bytes at positions 2, 3 and 4.
 */
package com.valtavia.app.aquastar.utils;

public class ByteUtils {

    public static byte[] subbytes(byte[] source, int from) {
        return subbytes(source, from, source.length);
    }

    public static byte[] subbytes(byte[] source, int srcBegin, int srcEnd) {
        byte destination[];

        destination = new byte[srcEnd - srcBegin];
        getBytes(source, srcBegin, srcEnd, destination, 0);

        return destination;
    }

    public static void getBytes(byte[] source, int srcBegin, int srcEnd, byte[] destination,
                                int dstBegin) {
        System.arraycopy(source, srcBegin, destination, dstBegin, srcEnd - srcBegin);
    }
}
