/*
 * A date string paired with the SleepPartData segments set under it.
 */
package com.brirolor.blelib.bean;

import java.util.List;

public class SleepCwmBean {
    private String date;
    private List<SleepPartData> partList;

    public void setDate(String v) { date = v; }
    public void setPartList(List<SleepPartData> v) { partList = v; }
}
