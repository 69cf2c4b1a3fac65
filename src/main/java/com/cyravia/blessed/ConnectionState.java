/*
 * Link stages of a BluetoothPeripheral, from DISCONNECTED through CONNECTING to CONNECTED.
 */
package com.cyravia.blessed;

public enum ConnectionState {
    DISCONNECTED, CONNECTING, CONNECTED
}
