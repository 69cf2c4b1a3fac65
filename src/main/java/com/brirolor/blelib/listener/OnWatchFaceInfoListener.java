/*
 * Two overloads of one callback deliver watch face information, as either a customizable face bean
 * or a standard face bean.
 */
package com.brirolor.blelib.listener;

import com.brirolor.blelib.bean.CustomizeWatchFaceBean;
import com.brirolor.blelib.bean.WatchFaceBean;

public interface OnWatchFaceInfoListener {

    /**
     * 获取手表表盘信息回调
     */
    void OnWatchFaceInfo(CustomizeWatchFaceBean customizeWatchFaceBean);

    void OnWatchFaceInfo(WatchFaceBean watchFaceBean);


}
