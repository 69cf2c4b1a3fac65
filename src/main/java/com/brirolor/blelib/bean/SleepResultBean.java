/*
 * Mutable holder for one sleep record: a date string plus integer values for deep sleep, light
 * sleep and awake minutes and for start, end and total sleep time, each field stored and returned
 * unchanged by its own setter and getter with no checks or derived values.
 */
package com.brirolor.blelib.bean;

public class SleepResultBean {
    /**
     * Until their setters run, the int fields read as 0 and date as null, so an unset record looks
     * like zero minutes rather than missing data.
     */
    private int awakeUpMin;
    private String date;
    private int deepSleepMin;
    private int endTime;
    private int lightSleepMin;
    private int sleepTime;
    private int startTime;

    public int getAwakeUpMin() {
        return this.awakeUpMin;
    }

    public String getDate() {
        return this.date;
    }

    public int getDeepSleepMin() {
        return this.deepSleepMin;
    }

    public int getEndTime() {
        return this.endTime;
    }

    public int getLightSleepMin() {
        return this.lightSleepMin;
    }

    public int getSleepTime() {
        return this.sleepTime;
    }

    public int getStartTime() {
        return this.startTime;
    }

    public void setAwakeUpMin(int awakeUpMin) {
        this.awakeUpMin = awakeUpMin;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDeepSleepMin(int deepSleepMin) {
        this.deepSleepMin = deepSleepMin;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public void setLightSleepMin(int lightSleepMin) {
        this.lightSleepMin = lightSleepMin;
    }

    public void setSleepTime(int sleepTime) {
        this.sleepTime = sleepTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

}
