package com.brirolor.blelib.util;

import java.util.TimeZone;

public class TimeZoneUtils {
    /** Whole hours from UTC now (daylight time included). */
    public static int getTimeZone() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000;
    }
}
