/*
 * Checks for BLE support and unpacks the watch's two-byte packed date.
 */
package com.brirolor.blelib.util;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;

import com.brirolor.blelib.bean.DeviceDateBean;

public class DeviceDateParser {
    public static boolean isBleSupported(Context c) {
        // Needs both a default adapter and the LE system feature.
        return BluetoothAdapter.getDefaultAdapter() != null
                && c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /** Two bytes: year - 2000 (7 bits), month (4), day (5). */
    public static DeviceDateBean parse(byte[] d) {
        // d must hold at least two bytes; the month spans both bytes, its top bit being bit 0 of
        // d[0] and its low three bits being bits 7-5 of d[1].
        return new DeviceDateBean(2000 + ((d[0] & 0xFF) >> 1), ((d[0] & 1) << 3) + ((d[1] & 0xE0) >> 5), d[1] & 0x1F);
    }
}
