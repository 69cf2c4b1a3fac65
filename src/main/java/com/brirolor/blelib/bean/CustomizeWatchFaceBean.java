/*
 * Serializable holder for the settings of one customised watch face, stored as seven int fields.
 * Values go in and out only through plain getters and setters, with no range checks, so any int,
 * negative included, is kept exactly as given. toString reports every field in declaration order.
 */
package com.brirolor.blelib.bean;

import java.io.Serializable;

/**
 *  自定义表盘
 */
public class CustomizeWatchFaceBean implements Serializable {

    /**
     * There are no initialisers or constructors, so every field stays 0 until its setter runs; a
     * new instance reports faceCode=0, timeX=0 and so on.
     */
    private int faceCode;
    private int timeX;
    private int timeY;
    private int color;
    private int aboveTime;
    private int belowTime;
    private int bgUpdate;

    public int getAboveTime() {
        return aboveTime;
    }

    public int getBelowTime() {
        return belowTime;
    }

    public int getBgUpdate() {
        return bgUpdate;
    }

    public int getColor() {
        return color;
    }

    public int getFaceCode() {
        return faceCode;
    }

    public int getTimeX() {
        return timeX;
    }

    public int getTimeY() {
        return timeY;
    }

    public void setAboveTime(int aboveTime) {
        this.aboveTime = aboveTime;
    }

    public void setBelowTime(int belowTime) {
        this.belowTime = belowTime;
    }

    public void setBgUpdate(int bgUpdate) {
        this.bgUpdate = bgUpdate;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setFaceCode(int faceCode) {
        this.faceCode = faceCode;
    }

    public void setTimeX(int timeX) {
        this.timeX = timeX;
    }

    public void setTimeY(int timeY) {
        this.timeY = timeY;
    }

    @Override
    public String toString() {
        // Builds one line such as CustomizeWatchFaceBean{faceCode=1, timeX=10, timeY=20, color=0,
        // aboveTime=0, belowTime=0, bgUpdate=0}, and adds nothing to serialization.
        return "CustomizeWatchFaceBean{" +
                "faceCode=" + faceCode +
                ", timeX=" + timeX +
                ", timeY=" + timeY +
                ", color=" + color +
                ", aboveTime=" + aboveTime +
                ", belowTime=" + belowTime +
                ", bgUpdate=" + bgUpdate +
                '}';
    }
}
