/*
 * A date string paired with its list of blood-pressure samples, filled in through setters.
 */
package com.brirolor.blelib.bean;

import java.util.List;

public class BloodPressureBean {
    private String date;
    private List<BloodPressureData> bpDataList;

    public void setDate(String v) { date = v; }
    public void setBpDataList(List<BloodPressureData> v) { bpDataList = v; }
}
