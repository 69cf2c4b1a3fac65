/*
 * Static helpers that turn byte arrays into hex text and combine unsigned bytes into big-endian
 * ints.
 */
package com.brirolor.blelib.util;

public class ByteUtils {
    /** Hex digits, upper case, with a ':' between bytes when sep. */
    public static String bytesToHex(byte[] b, boolean sep) {
        // A null array gives an empty string rather than an exception.
        if (b == null) return "";
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            if (sep && i > 0) s.append(':');
            // Masking with 0xFF prints negative bytes as two digits, so -1 gives FF.
            s.append(String.format("%02X", b[i] & 0xFF));
        }
        return s.toString();
    }

    public static String bytesToHex(byte[] b) { return bytesToHex(b, true); }

    public static String toHexString(byte[] b) { return bytesToHex(b, false); }

    /**
     * Each byte is read as unsigned, so 0x01 and 0xF4 give 500.
     */
    public static int twoBytesToInt(byte hi, byte lo) { return ((hi & 0xFF) << 8) | (lo & 0xFF); }

    /** Big-endian: a is the high byte. */
    public static int fourBytesToInt(byte a, byte b, byte c, byte d) {
        // A high byte of 0x80 or more gives a negative int.
        return ((a & 0xFF) << 24) | ((b & 0xFF) << 16) | ((c & 0xFF) << 8) | (d & 0xFF);
    }

    public static int bytesToInt(byte a, byte b, byte c, byte d) { return fourBytesToInt(a, b, c, d); }
}
