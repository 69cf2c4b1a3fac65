/*
 * Builds the command frames sent to the device during an OTA or watch-face transfer. Every frame
 * goes through generalSendBytes, which lays out a fixed 8-byte head, then the payload, then a
 * one-byte checksum. The public helpers differ only in the type byte and the payload: a one-byte
 * CRC, no payload for a reboot, or the MTU plus the file length for a start.
 */
package com.brirolor.blelib.ota;

public class OTACommandUtils {
    static final byte DATA_HEADER = (byte) 0xD5;// 数据包头
    static final byte ERROR_HEADER = (byte) 0xD6;// 错误包头
    public static final byte OTA_MAIN = 0x01;// OTA主分区
    public static final byte OTA_SETTING = 0x02;// 设置分区
    public static final byte OTA_IN_RES = 0x03;// 内部资源
    public static final byte OTA_OUT_RES = 0x04;// 外部资源
    public static final byte GROUP_CRC = 0x02;// 数据包组校验
    public static final byte FILE_CRC = 0x03;// 数据包最终校验
    public static final byte DEVICE_REBOOT = 0x04;// 设备重启
    public static final byte START_OTA = 0x01;// 开始OTA
    static final byte CMD_OTA = 0x01;// OTA
    public static final byte CMD_DIAL = 0x05;// 表盘


    /**
     * CRC校验包
     */
    public static byte[] getCRCBytes(byte cmd, byte secondCmd, byte type, byte crc) {
        return generalSendBytes(cmd, secondCmd, type, new byte[]{crc});
    }

    /**
     * 重启设备
     *
     * @param cmd       0x05:表盘
     * @param secondCmd OTA地址
     */
    public static byte[] rebootDevice(byte cmd, byte secondCmd) {
        return generalSendBytes(cmd, secondCmd, DEVICE_REBOOT, null);
    }

    /**
     * 启动OTA
     */
    public static byte[] startOTA(byte cmd, byte secondCmd, byte type, int mtu, int length) {
        // The payload is the MTU as 2 big-endian bytes, then the length as 4 big-endian bytes,
        // which gives a 15-byte frame.
        return generalSendBytes(cmd, secondCmd, type, new byte[]{
                (byte) (mtu >> 8),
                (byte) mtu,
                (byte) (length >> 24),
                (byte) (length >> 16),
                (byte) (length >> 8),
                (byte) length
        });
    }

    /**
     * 通用协议拼接
     *
     * @param cmd       0x05:表盘
     * @param secondCmd OTA地址
     * @param data      数据
     */
    private static byte[] generalSendBytes(byte cmd, byte secondCmd, byte type, byte[] data) {
        // The frame is nine bytes of framing (8 head bytes plus the trailing checksum) plus the
        // payload, so a null payload gives a 9-byte frame.
        byte[] sendBytes = new byte[9 + (data == null ? 0 : data.length)];
        sendBytes[0] = DATA_HEADER;
        sendBytes[1] = cmd;
        sendBytes[2] = secondCmd;
        sendBytes[3] = type;
        sendBytes[4] = 0x00;
        sendBytes[5] = 0x00;
        // Bytes 6 and 7 hold the payload length, big-endian.
        int len = sendBytes.length - 9;
        sendBytes[6] = (byte) (len >> 8);
        sendBytes[7] = (byte) len;
        if (data != null) {
            System.arraycopy(data, 0, sendBytes, 8, data.length);
        }

        // The checksum is the low byte of the signed sum of all bytes, with the last byte still
        // zero during the sum. For example, rebootDevice(0x05, 0x01) sums -43 + 5 + 1 + 4 = -33,
        // which gives 0xDF.
        int sum = 0;
        for (byte mSendByte : sendBytes) {
            sum += mSendByte;
        }
        sendBytes[sendBytes.length - 1] = (byte) sum;
        return sendBytes;
    }


}
