/*
 * Integer codes that name each settings operation, such as raise-to-brighten, language, profile,
 * system time, units, reminders and weather. The values have gaps: 6, 15, 16, 19–27, 30–32 and
 * 34–49 are unused. Code that matches on them must use these constants rather than assume a
 * continuous range.
 */
package com.brirolor.blelib;

/**
 * 设置相关
 * SetCallbackStatus
 */
public class SetCallbackStatus {
    public static final int SET_RAISE_BRIGHTEN = 0;
    public static final int SET_LANGUAGE = 1;
    public static final int SET_REALTIME_SPORT = 2; // 实时运动数据
    public static final int SET_REALTIME_HEALTH=3; // 实时健康数据
    public static final int SET_PROFILE = 4;
    public static final int SET_TARGET_STEP = 5;
    public static final int SET_SLEEP_MONITOR = 7;
    public static final int SET_SYSTEM_TIME = 8;
    public static final int SET_RESTORE_FACTORY = 9;
    public static final int SET_WEAR_HAND = 10;
    public static final int SET_HR_AUTO_TEST = 11;
    public static final int SET_SEDENTARY_REMIND = 12;
    public static final int SET_HOUR_UNIT = 13;
    public static final int SET_DIAL_CAROUSEL = 14;
    public static final int SETTING_DND = 17;
    public static final int SETTING_UNIT = 18;
    /**
     * Listed out of numeric order: weather uses 50, above every other code here.
     */
    public static final int SET_WEATHER_INFO = 50;
    public static final int SETTING_BRIGHT_SCREEN_DURATION=28;
    public static final int SETTING_OXIMETRY_AUTO_MEASUREMENT = 29; // 血氧自动测量
    public static final int SET_DRINK_REMINDER = 33;
}
