package com.brirolor.blelib.listener;

public interface OTAUpgradeListener {
    /** The watch's OTA code, as hex. */
    void ready(String otaUniqueCode);

    void otaStatus(int status);
}
