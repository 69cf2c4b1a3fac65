/*
 * An immutable year, month and day that getFormatDate pads to four, two and two digits, so 5, 3, 7
 * gives 0005-03-07.
 */
package com.brirolor.blelib.bean;

import java.util.Locale;

public class DeviceDateBean {
    private final int year, month, day;

    public DeviceDateBean(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public String getFormatDate() { return String.format(Locale.ENGLISH, "%04d-%02d-%02d", year, month, day); }
}
