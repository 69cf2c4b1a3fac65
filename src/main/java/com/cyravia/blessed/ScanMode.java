/*
 * Names a ScanSettings scan mode and keeps its platform value in v.
 */
package com.cyravia.blessed;

import android.bluetooth.le.ScanSettings;

public enum ScanMode {
    LOW_LATENCY(ScanSettings.SCAN_MODE_LOW_LATENCY);

    final int v;

    ScanMode(int v) { this.v = v; }
}
