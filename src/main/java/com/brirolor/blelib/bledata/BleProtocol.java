/*
 * Holds the byte constants of the device command protocol and builds frames from them. buildPacket
 * wraps an optional payload in a 0xDF-headed command frame, and buildResponse makes a fixed
 * nine-byte 0xFD-headed reply carrying one value. Both frames put BleDeviceConfig.PROTOCOL_VERSION
 * in byte 4, between the device id and the message id, and read it each time a frame is built.
 */
package com.brirolor.blelib.bledata;

import com.brirolor.blelib.BleDeviceConfig;

/**
 * BLE数据包封装
 */
public class BleProtocol {

    /**
     * Key values are scoped to their command id, so the same number recurs: DEFAULT_KEY,
     * DEVICE_FUNCTION_ID and SYNC_ALL_DATA_KEY are all 0.
     */
    protected static final byte DEFAULT_KEY = (byte) 0;
    /**
     * 设备功能操作协议
     */
    protected static final byte DEVICE_FUNCTION_ID = (byte) 0;

    /**
     * 同步数据协议
     */
    protected static final byte SYNC_ID = (byte) 1;
    protected static final byte SYNC_ALL_DATA_KEY = (byte) 0;
    protected static final byte SYNC_TODAY_DATA_KEY = (byte) 1;

    /**
     * 设置协议
     */
    protected static final byte SETTING_ID = (byte) 2;
    protected static final byte SETTING_HAND_BRIGHT_KEY = (byte) 0;
    protected static final byte SETTING_LANGUAGE_KEY = (byte) 1;
    protected static final byte SETTING_REALTIME_SPORT_KEY = (byte) 2;
    protected static final byte SETTING_REALTIME_HEALTH_KEY = (byte) 3;
    protected static final byte SETTING_USER_INFO_KEY = (byte) 4;
    protected static final byte SETTING_STEP_TARGET_KEY = (byte) 5;
    protected static final byte SETTING_INFO_KEY = (byte) 6;
    protected static final byte SETTING_SLEEP_MONITOR = (byte) 7;
    protected static final byte SETTING_SYNC_TIME = (byte) 8;
    protected static final byte SETTING_RESTORE_FACTORY = (byte) 9;

    protected static final byte SETTING_WEARING = (byte) 10;
    protected static final byte SETTING_HEART_RATE_AUTO_TEST = (byte) 11;
    protected static final byte SETTING_SEDENTARY_REMIND = (byte) 12;
    protected static final byte SETTING_24_HOUR = (byte) 13;
    protected static final byte SETTING_CAROUSEL = (byte) 14;
    public static final byte SETTING_ALARM = (byte) 16;
    public static final byte SETTING_DND = (byte) 17;
    public static final byte SETTING_UNIT = (byte) 18;
    public static final byte SETTING_PROFILE = (byte) 19;
    public static final byte SETTING_SOS_KEY = (byte) 20;
    public static final byte SETTING_DRINK_WATER = (byte) 33;
    public static final byte SETTING_USER_NAME_KEY = (byte) 32;

    /**
     * 控制手环协议
     */
    protected static final byte CONTROL_DEVICE_ID = (byte) 6;

    /**
     * 绑定设备协议
     */
    protected static final byte BIND_DEVICE_ID = (byte) 8;

    /**
     * 时区协议
     */
    protected static final byte TIME_ZONE_ID = (byte) 9;

    /**
     * 消息推送协议
     */
    protected static final byte MSG_PUSH_ID = (byte) 10;

    /**
     * 设置表盘
     */
    protected static final byte WATCH_FACE_ID = (byte) 11;
    /**
     * ACK状态帧头
     */
    static final byte ACK_HEADER = (byte) 0xDF;

    /**
     * 应答帧头
     */
    static final byte ACK_RESPONSE_HEADER = (byte) 0xFD;
    /**
     * 获取电池电量
     */
    protected static final byte BATTERY_ID = (byte) 17;
    /**
     * 获取固件信息
     */
    protected static final byte FIRMWARE_ID = (byte) 26;
    /**
     * 获取天气信息
     */
    protected static final byte WEATHER_INFO_ID = (byte) 5;
    /**
     * 来电
     */
    protected static final byte PHONE_CALL_ID = (byte) 14;
    /**
     * 记录版本号
     */
    public static int DEVICE_VERSION = 0;
    /**
     * 获取运动数据
     */
    protected static final byte SPORTS_DATA_ID = (byte) 4;
    /**
     * 获取健康数据
     */
    protected static final byte HEALTH_DATA_ID = (byte) 3;
    /**
     *喝水提醒
     */
    public static final byte COMMAND_ID_DRINK_REMINDER = (byte) 0x22;
    protected static final byte COMMAND_ID_OTA_NEW = (byte) 0x20;

    /**
     * Build a command packet according to the given parameters.
     *
     * @param message   payload, may be null.
     * @return framed packet.
     */
    protected static byte[] buildPacket(byte deviceId, byte messageId, byte[] message) {
        // A null payload is treated as empty, giving an 8-byte frame whose two length fields read
        // 5 and 0.
        int messageLen = message != null ? message.length : 0;
        byte[] pkdData = new byte[8 + messageLen];
        // Layout: header; a big-endian count of the bytes after index 2, which is five fixed bytes
        // plus the payload; device id; protocol version; message id; big-endian payload length;
        // then the payload. For a 3-byte payload the frame is 11 bytes, with bytes 1-2 = 00 08 and
        // bytes 6-7 = 00 03.
        pkdData[0] = ACK_HEADER;
        //数据包总长度
        pkdData[1] = (byte) ((messageLen + 5) >> 8);
        // Only the low 16 bits of each length are kept, so payloads up to 65530 bytes are framed
        // correctly. For 300 bytes, 305 = 0x0131 gives 01 31.
        pkdData[2] = (byte) (messageLen + 5);
        //命令数据包
        pkdData[3] = deviceId;
        pkdData[4] = (byte) BleDeviceConfig.PROTOCOL_VERSION;
        pkdData[5] = messageId;
        //数据长度
        pkdData[6] = (byte) (messageLen >> 8);
        pkdData[7] = (byte) (messageLen);

        if (message != null) {
            System.arraycopy(message, 0, pkdData, 8, messageLen);
        }
        return pkdData;
    }

    /**
     * Build a response frame carrying a single byte value.
     */
    static byte[] buildResponse(byte deviceId, byte messageId, int message) {
        // The reply uses buildPacket's layout with a one-byte payload: the total length 6 is the
        // five fixed bytes plus that byte, and the payload length is 1.
        byte[] data = new byte[9];
        data[0] = ACK_RESPONSE_HEADER;
        data[1] = 0x00;
        data[2] = 0x06;
        data[3] = deviceId;
        data[4] = (byte) BleDeviceConfig.PROTOCOL_VERSION;
        data[5] = messageId;
        data[6] = 0x00;
        data[7] = 0x01;
        // Only the low 8 bits of message are kept, so 257 is sent as 0x01.
        data[8] = (byte) message;
        return data;
    }
}
