/*
 * Pairs each write kind with its BluetoothGattCharacteristic write-type constant in v, which
 * BluetoothPeripheral passes to the platform write.
 */
package com.cyravia.blessed;

import android.bluetooth.BluetoothGattCharacteristic;

public enum WriteType {
    WITH_RESPONSE(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT),
    WITHOUT_RESPONSE(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE),
    SIGNED(BluetoothGattCharacteristic.WRITE_TYPE_SIGNED);

    final int v;

    WriteType(int v) { this.v = v; }
}
