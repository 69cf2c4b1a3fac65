/*
 * Pairs a date string with a list of HourDataBean entries, each holding an int time, step count,
 * distance and calorie value set through setters.
 */
package com.brirolor.blelib.bean;

import java.util.List;

public class DayStepBean {
    private String date;
    private List<HourDataBean> hourDataList;

    public void setDate(String v) { date = v; }
    public void setHourDataList(List<HourDataBean> v) { hourDataList = v; }

    /**
     * Static, so entries can be built without an enclosing DayStepBean.
     */
    public static class HourDataBean {
        private int time;
        private int step;
        private int distance;
        private int calorie;

        public void setTime(int v) { time = v; }
        public void setStep(int v) { step = v; }
        public void setDistance(int v) { distance = v; }
        public void setCalorie(int v) { calorie = v; }
    }
}
