/*
 * One blood-pressure sample: a time in seconds, a mode, and a high and a low reading, all ints.
 */
package com.brirolor.blelib.bean;

public class BloodPressureData {
    private int timeSeconds;
    private int mode;
    private int bpH;
    private int bpL;

    public void setTimeSeconds(int v) { timeSeconds = v; }
    public void setMode(int v) { mode = v; }
    public void setBpH(int v) { bpH = v; }
    public void setBpL(int v) { bpL = v; }
}
