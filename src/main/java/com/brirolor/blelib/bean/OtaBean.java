package com.brirolor.blelib.bean;

/** A firmware file on the phone: its name and path (relative paths are under the app's files dir). */
public class OtaBean {
    private String name;
    private String path;

    public OtaBean(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public String getName() { return name; }
    public String getPath() { return path; }
}
