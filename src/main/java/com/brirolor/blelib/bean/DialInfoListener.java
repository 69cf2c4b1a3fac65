/*
 * Receives dial data through three independent callbacks; the interface fixes no order among them.
 */
package com.brirolor.blelib.bean;

public interface DialInfoListener {
    /**
     * 返回大小
     */
    void onDialSizeChange(int dialSize);

    /**
     * 普通表盘
     */
    void onDialBean(WatchFaceBean watchFaceBean);

    /**
     * 定制表盘
     */
    void onDiyDialBean(CustomizeWatchFaceBean customizeWatchFaceBean);
}
