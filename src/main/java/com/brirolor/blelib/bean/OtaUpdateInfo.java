package com.brirolor.blelib.bean;

/** An update as offered for the watch. */
public class OtaUpdateInfo {
    /** One file of the update and the partition it goes to (OTACommandUtils.OTA_MAIN ...). */
    public static class BinListBean {
        private String name;
        private int type;

        public BinListBean(String name, int type) {
            this.name = name;
            this.type = type;
        }

        public String getName() { return name; }
        public int getType() { return type; }
    }
}
