package com.cyravia.blessed;

/** Status of a GATT operation; any code but 0 and 133 reads FAILURE. */
public enum GattStatus {
    SUCCESS(0), ERROR(133), FAILURE(257);

    final int v;

    GattStatus(int v) { this.v = v; }

    static GattStatus of(int s) {
        for (GattStatus g : values()) if (g.v == s) return g;
        return FAILURE;
    }
}
