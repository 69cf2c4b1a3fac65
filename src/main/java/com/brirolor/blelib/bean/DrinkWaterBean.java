/*
 * Mutable reminder settings held as plain ints: lunchBreak and switchCtr values, an interval,
 * start and end times, and a repeat value, each with a getter and setter; no setter checks its
 * range.
 */
package com.brirolor.blelib.bean;

public class DrinkWaterBean {
    private int lunchBreak;
    private int switchCtr;
    /** Minutes between reminders. */
    private int time;
    private int startTime;
    private int endTime;
    private int repeat;

    public int getLunchBreak() { return lunchBreak; }
    public void setLunchBreak(int v) { lunchBreak = v; }
    public int getSwitchCtr() { return switchCtr; }
    public void setSwitchCtr(int v) { switchCtr = v; }
    public int getTime() { return time; }
    public void setTime(int v) { time = v; }
    public int getStartTime() { return startTime; }
    public void setStartTime(int v) { startTime = v; }
    public int getEndTime() { return endTime; }
    public void setEndTime(int v) { endTime = v; }
    public int getRepeat() { return repeat; }
    public void setRepeat(int v) { repeat = v; }
}
