/*
 * Static fields hold mutable state shared across the process: device capability and watch-face
 * descriptors, supported language codes, battery level, protocol version and OTA codes. Any class
 * may read or overwrite them.
 */
package com.brirolor.blelib;

import com.brirolor.blelib.bean.CustomizeWatchFaceBean;
import com.brirolor.blelib.bean.DeviceFunBean;
import com.brirolor.blelib.bean.WatchFaceBean;

import java.util.ArrayList;
import java.util.List;

public class BleDeviceConfig {
    public static DeviceFunBean deviceFun;
    public static WatchFaceBean watchFaceBean;
    public static CustomizeWatchFaceBean customizeWatchFaceBean;
    public static List<Integer> LanguageCodeList = new ArrayList<>();
    public static int DEVICE_BATTERY = 0;
    public static int PROTOCOL_VERSION = 0;

    public static String otaUniqueCode = "";
    public static String otaProductCode;
}
