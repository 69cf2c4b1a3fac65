/*
 * One blood-oxygen sample: a time in seconds, a mode and the oxygen value, all ints.
 */
package com.brirolor.blelib.bean;

public class BloodOxygenData {
    private int timeSeconds;
    private int mode;
    private int bloodOxygen;

    public void setTimeSeconds(int v) { timeSeconds = v; }
    public void setMode(int v) { mode = v; }
    public void setBloodOxygen(int v) { bloodOxygen = v; }
}
