// Stand-in for com.voightlib.utility.ByteConverter (framework not available), written from the webtop's callers.
package com.voightlib.utility;

public class ByteConverter {

    public ByteConverter() {
    }

    /** e.g. "512 bytes", "1.5 KB", "2.3 MB", "1.1 GB" */
    public static String numToBytes(long n) {
        if (n < 1024) {
            return n + " bytes";
        }
        String[] units = {"KB", "MB", "GB"};
        double v = n / 1024.0;
        int i = 0;
        while (v >= 1024 && i < units.length - 1) {
            v /= 1024;
            i++;
        }
        return (Math.round(v * 10) / 10.0) + " " + units[i];
    }
}
