/*
 * Callbacks that carry device setting values: supported and current language, the sedentary
 * reminder window, the sleep monitoring window, the wear hand, the automatic heart-rate test
 * schedule, the clock format and several on/off switches.
 */
package com.brirolor.blelib.listener;

import java.util.List;

public interface OnSettingInfoChangeListener {

    void onLanguageListChange(List<Integer> supportLanguage);
    /**
     * Times come as separate hour and minute ints, and the interval comes as a single byte.
     */
    void onSedentaryInfoChange(boolean sedentaryEnable, boolean isDuringSwitch, int sedentaryStartHour, int sedentaryStartMinute, int sedentaryEndHour, int sedentaryEndMinute, byte sedentaryIntervalTime);

    /**
     * 语言ID
     */
    void onLanguageChange(int languageId);

    void onSleepMonitorChange(boolean enable, int autoStartHour, int autoStartMinute, int autoEndHour, int autoEndMinute);

    void onWearHandChange(boolean wearHand);

    void onHrAutoTestChange(boolean autoEnable, int autoStartHour, int autoStartMinute,
                            int autoStartEndHour, int autoEndMinute, int intervalTime);

    void on24HourChange(boolean is24Hour);

    void onCarouselChange(boolean isOpen);

    void onRaiseBrighten(boolean isOpen);

    void onRealTimeSportChange(boolean isOpen);

    void onRealTimeHealthChange(boolean isOpen);

}
