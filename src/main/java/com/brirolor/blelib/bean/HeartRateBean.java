/*
 * A date string paired with its list of heart-rate samples, filled in through setters.
 */
package com.brirolor.blelib.bean;

import java.util.List;

public class HeartRateBean {
    private String date;
    private List<HeartRateData> hrDataList;

    public void setDate(String v) { date = v; }
    public void setHrDataList(List<HeartRateData> v) { hrDataList = v; }
}
