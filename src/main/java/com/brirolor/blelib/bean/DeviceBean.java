/*
 * A watch's name and MAC address, fixed at construction, plus a settable bandle flag that starts
 * false.
 */
package com.brirolor.blelib.bean;

/** The saved watch (stored as JSON under "DEVICE_INFO"). */
public class DeviceBean {
    private String mName;
    private String mMac;
    private boolean bandle;

    public DeviceBean(String name, String mac) {
        mName = name;
        mMac = mac;
    }

    public String getmMac() { return mMac; }
    public boolean isBandle() { return bandle; }
    public void setBandle(boolean v) { bandle = v; }
}
