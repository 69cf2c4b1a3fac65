/*
 * Holds the band's built-in do-not-disturb settings: an on/off value plus start and end values,
 * with plain accessors and no checks.
 */
package com.brirolor.blelib.bean;

/**
 * 手环自带的DND模式功能实现
 */

public class DNDRaiseBean {

    private int powerSwitch = 0;

    /**
     * The defaults 22 and 8 make start larger than end, and nothing here requires start to come
     * before end.
     */
    private int startTime = 22;

    private int endTime = 8;

    public DNDRaiseBean() {
    }

    /**
     * Sets only the switch; startTime and endTime keep their defaults of 22 and 8.
     */
    public DNDRaiseBean(int powerSwitch) {
        this.powerSwitch = powerSwitch;
    }

    public int getEndTime() {
        return endTime;
    }

    public int getPowerSwitch() {
        return powerSwitch;
    }

    public int getStartTime() {
        return startTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public void setPowerSwitch(int powerSwitch) {
        this.powerSwitch = powerSwitch;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }
}
