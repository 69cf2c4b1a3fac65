package com.cyravia.blessed;

import android.bluetooth.BluetoothGattCharacteristic;

/** Peripheral events, delivered on the central's handler. */
public abstract class BluetoothPeripheralCallback {
    /** Services discovered. */
    public void onServicesDiscovered(BluetoothPeripheral peripheral) {}

    /** MTU changed. */
    public void onMtuChanged(BluetoothPeripheral peripheral, int mtu, GattStatus status) {}

    /** Notifications switched on or off. */
    public void onNotificationStateUpdate(BluetoothPeripheral peripheral, BluetoothGattCharacteristic characteristic, GattStatus status) {}

    /** A value read or notified. */
    public void onCharacteristicUpdate(BluetoothPeripheral peripheral, byte[] value, BluetoothGattCharacteristic characteristic, GattStatus status) {}

    /** A value written. */
    public void onCharacteristicWrite(BluetoothPeripheral peripheral, byte[] value, BluetoothGattCharacteristic characteristic, GattStatus status) {}
}
