package com.cyravia.blessed;

import android.bluetooth.le.ScanResult;

/** Central events, delivered on the central's handler. */
public abstract class BluetoothCentralManagerCallback {
    /** Connected. */
    public void onConnectedPeripheral(BluetoothPeripheral peripheral) {}

    /** A connect attempt failed. */
    public void onConnectionFailed(BluetoothPeripheral peripheral, HciStatus status) {}

    /** Disconnected. */
    public void onDisconnectedPeripheral(BluetoothPeripheral peripheral, HciStatus status) {}

    /** Scan result. */
    public void onDiscoveredPeripheral(BluetoothPeripheral peripheral, ScanResult scanResult) {}

    public void onScanFailed(ScanFailure failure) {}

    /** BluetoothAdapter state (STATE_ON, STATE_OFF, ...). */
    public void onBluetoothAdapterStateChanged(int state) {}
}
