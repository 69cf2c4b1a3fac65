package com.brirolor.blelib.listener;

public interface ConnectStateListener {
    void onStartConnect();

    /** The watch is connected and bound. */
    void onConnectSuccess();

    void onConnectFail();

    void onDisConnected();
}
