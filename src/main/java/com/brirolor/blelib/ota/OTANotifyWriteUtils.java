/*
 * Queues outgoing OTA frames, sends them one at a time, and reassembles the device's reply frames
 * on one shared instance. write adds a frame to the queue and posts sendRun to a private handler
 * thread. sendRun writes the queue head and arms a disconnect timeout, and the head is removed
 * only by resetStatus. resetStatus runs when a write succeeds, when a full reply arrives, or at
 * once after a frame that starts with 0xD6 is written. dataHandle rebuilds replies from chunks,
 * reads the transfer parameters from the start reply, and reports each stage to the single
 * OTAStateListener.
 */
package com.brirolor.blelib.ota;

import android.os.Handler;
import android.os.HandlerThread;

import com.brirolor.blelib.bluetooth.BleManager2;

import java.util.ArrayList;
import java.util.List;

public class OTANotifyWriteUtils {
    private static OTANotifyWriteUtils mInstance;
    private HandlerThread handlerThread = null;
    private Handler threadHandler = null;// 处理数据线程
    private OTAStateListener listener = null;

    /**
     * Queue of pending frames, where index 0 is the frame in flight; it stays in the queue until
     * resetStatus drops it.
     */
    private static List<byte[]> commandList = new ArrayList<>();
    private static byte[] receiveBytes = null;
    private int destPos = 0;

    /**
     * Set from the moment sendRun picks a frame until resetStatus runs; while it is set, write
     * only adds to the queue.
     */
    private static boolean isSending = false;
    private int timeOut = 10000;
    private int deviceMtu = 20;
    private int groupPacNum = 1;
    private int sendInterval = 500;
    /**
     * Watchdog posted after each awaited write. If nothing cancels it within timeOut ms, the link
     * is dropped.
     */
    private static Runnable timeoutRun = new Runnable() {
        @Override
        public void run() {
            BleManager2.getInstance().disconnect();
        }
    };
    private final Runnable sendRun = () -> {
        try {
            if (isSending || commandList.size() == 0) {
                return;
            }
            isSending = true;
            // Sleeping on the handler thread spaces frames sendInterval ms apart; the device sets
            // that value in its start reply.
            Thread.sleep(sendInterval);
            byte[] command = commandList.get(0);
            if (command.length <= deviceMtu) {
                writeData(command, "00001106-0000-1000-8000-00805F9B34FB", "00001108-0000-1000-8000-00805F9B34FB");
                // Frames that start with 0xD6 are not waited for, so the queue advances right
                // after the write.
                if (command[0] == ERROR_HEADER) {
                    resetStatus();
                    return;
                }
            }
            threadHandler.postDelayed(timeoutRun, timeOut);
        } catch (Exception e) {
            e.printStackTrace();
        }
    };

    /**
     * 数据包头
     */
    private static final byte DATA_HEADER = (byte) 0xD5;
    /**
     * 错误包头
     */
    private static final byte ERROR_HEADER = (byte) 0xD6;

    private OTANotifyWriteUtils() {
        handlerThread = new HandlerThread("writeThread");
        handlerThread.start();
        threadHandler = new Handler(handlerThread.getLooper());
    }

    /**
     * The instance is created lazily without locking, and the constructor starts the handler
     * thread once.
     */
    public static OTANotifyWriteUtils getInstance() {
        if (mInstance == null) {
            mInstance = new OTANotifyWriteUtils();
        }
        return mInstance;
    }

    /**
     * Drops all queued frames and any partial reply. MTU, interval, group size and timeout keep
     * their last values.
     */
    public void resetAll() {
        threadHandler.removeCallbacks(timeoutRun);
        isSending = false;
        commandList.clear();
        receiveBytes = null;
    }

    /**
     * 设置状态监听
     */
    public void setOTAStateListener(OTAStateListener otaStateListener) {
        listener = otaStateListener;
    }

    /**
     * Only reports an OTA error to the listener; no state is reset here.
     */
    public void phoneCall() {
        if (listener != null) {
            listener.onOTAError();
        }
    }

    public void onChange(byte[] bytes) {
        dataHandle(bytes);
    }

    public int getDeviceMtu() {
        return deviceMtu;
    }

    public void setDeviceMtu(int deviceMtu) {
        this.deviceMtu = deviceMtu;
    }

    public int getGroupPacNum() {
        return groupPacNum;
    }

    public void setOTAReady() {
        if (listener != null) {
            listener.onOTAReady();
        }
    }

    /**
     * 写入数据
     */
    public synchronized void write(byte[] value) {
        if (value != null) {
            commandList.add(value);
        }
        // Posts only when idle, so at most one sendRun is active; otherwise the frame waits until
        // resetStatus calls write(null).
        if (isSending || commandList.size() == 0) {
            return;
        }
        threadHandler.post(sendRun);
    }

    public boolean writeData(byte[] data, String uuid_service, String uuid_write) {
        return BleManager2.getInstance().writeWithoutResponse(data, uuid_service, uuid_write);
    }

    /**
     * 写完成
     */
    public void onWrite(boolean isSuccess) {
        if (isSuccess) {
            // resetStatus removes the written head.
            resetStatus();
        } else {
            // A failed write drops the connection instead of retrying.
            BleManager2.getInstance().disconnect();
        }
    }


    /**
     * 释放ota一部分的相关资源
     */
    private void resetStatus() {
        // Cancels the watchdog, removes the finished head, and restarts sending if frames remain;
        // write(null) adds nothing and only posts sendRun.
        threadHandler.removeCallbacks(timeoutRun);
        isSending = false;
        if (commandList.size() > 0) {// 如果集合还有数据发送
            commandList.remove(0);
        }
        if (commandList.size() > 0) {
            write(null);
        }
    }

    private void resetTimeout() {
        threadHandler.removeCallbacks(timeoutRun);
        threadHandler.postDelayed(timeoutRun, 10 * 1000);
    }


    private void dataHandle(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return;
        }
        // With no reply in progress, a 0xD5 chunk starts one, sized 9 plus the big-endian length
        // in bytes 6 and 7. For example, length bytes 0x00 0x06 give a 15-byte reply.
        if (receiveBytes == null) {
            if (bytes[0] == DATA_HEADER) {
                if (bytes.length < 8) {
                    return;
                }
                receiveBytes = new byte[9 + ((bytes[6] & 0xff) << 8) + (bytes[7] & 0xff)];
                if (bytes.length > receiveBytes.length) {
                    receiveBytes = null;
                    return;
                }
                System.arraycopy(bytes, 0, receiveBytes, 0, bytes.length);
                destPos = bytes.length;
            } else if (bytes[0] == ERROR_HEADER) {
                if (listener != null) {
                    listener.onOTAError();
                }
            }
        } else {
            // Later chunks are appended at destPos, and the reply is complete when destPos equals
            // its size.
            destPos += bytes.length;
            if (destPos <= receiveBytes.length) {
                System.arraycopy(bytes, 0, receiveBytes, destPos - bytes.length, bytes.length);
            }
        }
        if (receiveBytes != null && destPos == receiveBytes.length) {
            resetStatus();
            destPos = 0;
            // Byte 3 is the reply type, and byte 5 is the status, where zero means success.
            switch (receiveBytes[3]) {
                case (byte) 0x81:// 启动OTA
                    if (receiveBytes.length < 14) {
                        receiveBytes = null;
                        if (listener != null) {
                            listener.onOTAError();
                        }
                        return;
                    }
                    // Start reply layout: bytes 8-9 hold the device MTU, 10-11 the send interval
                    // in ms (zero becomes 300), 12 the packets per group, and 13 the timeout in
                    // 5-second units, so 2 gives 10000 ms.
                    deviceMtu = ((receiveBytes[8] & 0xff) << 8) + (receiveBytes[9] & 0xff);
                    sendInterval = ((receiveBytes[10] & 0xff) << 8) + (receiveBytes[11] & 0xff);
                    if (sendInterval == 0) {
                        sendInterval = 300;
                    }
                    groupPacNum = receiveBytes[12];
                    timeOut = receiveBytes[13] * 5000;
                    if (listener != null) {
                        listener.onOTAStart();
                    }
                    break;
                // A group acknowledgement with a zero status asks for the next group.
                case (byte) 0x82:
                    if (listener != null) {
                        if (receiveBytes[5] == 0x00) {
                            listener.onOTANext();
                        } else {
                            listener.onOTAError();
                        }
                    }
                    break;
                case (byte) 0x83:// OTA数据结束包应答
                    if (listener != null) {
                        if (receiveBytes[5] == 0x00) {
                            listener.onOTAFinish();
                        } else {
                            listener.onOTAError();
                        }
                    }
                    break;
            }
            receiveBytes = null;
        }
    }

    private void handleAck(byte[] readData) {
        byte type = readData[4];
        byte received = readData[6];
    }

    public interface OTAStateListener {
        void onOTAStart();

        void onOTANext();

        void onOTAReady();

        void onOTAError();

        void onOTAFinish();
    }
}
