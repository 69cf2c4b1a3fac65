/*
 * One sleep segment held as ints: a date, a start and an end time, a time value and a type, each
 * set through setters.
 */
package com.brirolor.blelib.bean;

public class SleepPartData {
    private int date;
    private int startTime;
    private int endTime;
    private int time;
    private int type;

    public void setDate(int v) { date = v; }
    public void setStartTime(int v) { startTime = v; }
    public void setEndTime(int v) { endTime = v; }
    public void setTime(int v) { time = v; }
    public void setType(int v) { type = v; }
}
