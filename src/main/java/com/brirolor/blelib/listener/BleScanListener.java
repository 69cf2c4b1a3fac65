/*
 * Scan callbacks: whether the scan started, each peripheral found with its ScanResult, and the end
 * of the scan.
 */
package com.brirolor.blelib.listener;

import android.bluetooth.le.ScanResult;

import com.cyravia.blessed.BluetoothPeripheral;

public interface BleScanListener {
    void onScanStarted(boolean success);

    void onLeScan(BluetoothPeripheral peripheral, ScanResult scanResult);

    void onScanFinished();
}
