// Stand-in for com.voightlib.utility.HTMLHelper (framework not available), written from the webtop's callers.
package com.voightlib.utility;

public class HTMLHelper {

    public static String numToBytes(long n) {
        return ByteConverter.numToBytes(n);
    }
}
