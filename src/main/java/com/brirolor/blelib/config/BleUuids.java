package com.brirolor.blelib.config;

/** The 5610 DFU service the watch shows in its update mode. */
public class BleUuids {
    public static final String DFU_SERVICE_UUID = "00005610-0000-1000-8000-00805f9b34fb";
    public static final String DFU_WRITE_UUID = "00005611-0000-1000-8000-00805f9b34fb";
    public static final String DFU_NOTIFY_UUID = "00005612-0000-1000-8000-00805f9b34fb";
    public static final String SPEED_OTA_NOTIFY = DFU_NOTIFY_UUID;
}
