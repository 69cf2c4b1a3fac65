/*
 * A date string paired with its list of blood-oxygen samples, filled in through setters.
 */
package com.brirolor.blelib.bean;

import java.util.List;

public class BloodOxygenBean {
    private String date;
    private List<BloodOxygenData> boDataList;

    public void setDate(String v) { date = v; }
    public void setBoDataList(List<BloodOxygenData> v) { boDataList = v; }
}
