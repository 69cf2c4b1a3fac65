package com.brirolor.blelib.listener;

public interface OnSettingResultListener {
    /** cmd: a SetCallbackStatus code; result 0 is success. */
    void onSettingResult(int cmd, int result);
}
