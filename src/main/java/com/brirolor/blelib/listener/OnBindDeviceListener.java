/*
 * Bind callbacks: success or failure, a refusal by the watch, and a completed unbind.
 */
package com.brirolor.blelib.listener;

public interface OnBindDeviceListener {
    void onBind(boolean success);

    void onRefuse();

    void onUnbindSuccess();
}
