/*
 * One heart-rate sample: a time in seconds, a mode and the rate, all ints.
 */
package com.brirolor.blelib.bean;

public class HeartRateData {
    private int timeSeconds;
    private int mode;
    private int heartRate;

    public void setTimeSeconds(int v) { timeSeconds = v; }
    public void setMode(int v) { mode = v; }
    public void setHeartRate(int v) { heartRate = v; }
}
