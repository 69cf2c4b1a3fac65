/*
 * Notified once when a data sync starts and again when it ends.
 */
package com.brirolor.blelib.listener;

public interface SyncStateListener {
    void onSyncStart();

    void onSyncEnd();
}
