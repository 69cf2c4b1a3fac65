/*
 * Static fan-out of connection events to BleManager's listener set, which is looked up again on
 * every call.
 */
package com.brirolor.blelib.util;

import com.brirolor.blelib.BleManager;
import com.brirolor.blelib.listener.ConnectStateListener;

import java.util.Collections;
import java.util.Set;

/** Hands connection events to the ConnectStateListeners that BleManager keeps. */
public class ConnectionNotifier {
    private static Set<ConnectStateListener> all() {
        BleManager m = BleManager.getInstance();
        // A missing manager or set yields an empty set, so the event goes to nobody.
        Set<ConnectStateListener> s = m == null ? null : m.getConnectStateListenerSet();
        return s == null ? Collections.<ConnectStateListener>emptySet() : s;
    }

    public static void notifyStartConnect() { for (ConnectStateListener l : all()) l.onStartConnect(); }

    public static void notifyConnectFail() { for (ConnectStateListener l : all()) l.onConnectFail(); }

    /**
     * An error reaches listeners as onConnectFail.
     */
    public static void notifyError() { notifyConnectFail(); }

    public static void notifyDisconnected() { for (ConnectStateListener l : all()) l.onDisConnected(); }

    /** The watch is connected once it has bound. */
    public static void notifyBindSuccess() { for (ConnectStateListener l : all()) l.onConnectSuccess(); }
}
