package com.brirolor.blelib.ota.zk;

/**
 * Frames of the 5610 DFU service, laid out as OTACommandUtils' frames: 0xD5, cmd, partition, type,
 * 2-byte sequence, 2-byte data length, data, sum. The watch answers with type | 0x80 and its status
 * in byte 5; data packets go as 0xD6 and the data, unanswered.
 */
public class Cus5610CommandUtils {
    static final byte DATA_HEADER = (byte) 0xD5;
    static final byte PACKET_HEADER = (byte) 0xD6;
    static final byte CMD_OTA = 0x01;

    public static byte[] generalSendBytes(byte cmd, int secondCmd, int type, int seq, byte[] data) {
        int n = data == null ? 0 : data.length;
        byte[] b = new byte[9 + n];
        b[0] = DATA_HEADER;
        b[1] = cmd;
        b[2] = (byte) secondCmd;
        b[3] = (byte) type;
        b[4] = (byte) (seq >> 8);
        b[5] = (byte) seq;
        b[6] = (byte) (n >> 8);
        b[7] = (byte) n;
        if (n > 0) System.arraycopy(data, 0, b, 8, n);
        int sum = 0;
        for (byte x : b) sum += x;
        b[b.length - 1] = (byte) sum;
        return b;
    }
}
