/*
 * Receives a sub-command byte and its data bytes when custom info changes.
 */
package com.brirolor.blelib.listener;

public interface CustomInfoChangeListener {
    void onCustomInfoChange(byte subCmd, byte[] data);
}
