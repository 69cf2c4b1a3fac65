package com.cyravia.blessed;

import android.bluetooth.BluetoothGattCharacteristic;

/** Peripheral events, delivered on the central's handler. */
public abstract class BluetoothPeripheralCallback {
    /** Services discovered. */
    public void e(BluetoothPeripheral peripheral) {}

    /** MTU changed. */
    public void a(BluetoothPeripheral peripheral, int mtu, GattStatus status) {}

    /** Notifications switched on or off. */
    public void a(BluetoothPeripheral peripheral, BluetoothGattCharacteristic characteristic, GattStatus status) {}

    /** A value read or notified. */
    public void a(BluetoothPeripheral peripheral, byte[] value, BluetoothGattCharacteristic characteristic, GattStatus status) {}

    /** A value written. */
    public void b(BluetoothPeripheral peripheral, byte[] value, BluetoothGattCharacteristic characteristic, GattStatus status) {}
}
