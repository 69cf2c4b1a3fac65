package com.cyravia.blessed;

import android.bluetooth.le.ScanResult;

/** Central events, delivered on the central's handler. */
public abstract class BluetoothCentralManagerCallback {
    /** Connected. */
    public void a(BluetoothPeripheral peripheral) {}

    /** A connect attempt failed. */
    public void a(BluetoothPeripheral peripheral, HciStatus status) {}

    /** Disconnected. */
    public void b(BluetoothPeripheral peripheral, HciStatus status) {}

    /** Scan result. */
    public void a(BluetoothPeripheral peripheral, ScanResult scanResult) {}

    public void a(ScanFailure failure) {}

    /** BluetoothAdapter state (STATE_ON, STATE_OFF, ...). */
    public void a(int state) {}
}
