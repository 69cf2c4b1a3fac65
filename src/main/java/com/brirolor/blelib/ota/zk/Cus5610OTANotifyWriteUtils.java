/*
 * A singleton that owns one HandlerThread and a FIFO of outgoing frames. write() queues a frame
 * and posts sendRun, sendRun writes the head of the queue without removing it, and answered()
 * drops the head and starts the next frame. A command stays outstanding until onChange() has
 * rebuilt a complete answer frame from the notifications, or until timeOut fires and the link is
 * dropped. The watch's 0x81 answer also sets the MTU, group size and interval that Cus5610OTAUtils
 * reads back.
 */
package com.brirolor.blelib.ota.zk;

import android.os.Handler;
import android.os.HandlerThread;

import com.brirolor.blelib.bluetooth.BleManager2;
import com.brirolor.blelib.config.BleUuids;
import com.brirolor.blelib.ota.OTANotifyWriteUtils.OTAStateListener;

import java.util.ArrayList;
import java.util.List;

/**
 * OTANotifyWriteUtils for the DFU service: writes queued frames one at a time (a command waits for
 * its answer, data packets go sendInterval apart) and turns the DFU notifications into listener
 * calls.
 */
public class Cus5610OTANotifyWriteUtils {
    private static Cus5610OTANotifyWriteUtils mInstance;
    private final Handler threadHandler;
    private OTAStateListener listener = null;
    /**
     * Index 0 is the frame in flight, and only answered() removes it.
     */
    private final List<byte[]> commandList = new ArrayList<>();
    /**
     * The answer frame being rebuilt across notifications, and the number of its bytes received so
     * far; null means no frame is in progress.
     */
    private byte[] receiveBytes = null;
    private int destPos = 0;
    private boolean isSending = false;
    /**
     * These defaults hold until a 0x81 answer replaces them: the timeout in ms, the MTU in bytes,
     * the packets per group, and the gap between data packets in ms.
     */
    private int timeOut = 10000;
    private int deviceMtu = 20;
    private int groupPacNum = 1;
    private int sendInterval = 20;

    /**
     * Fires when a command gets no answer in time, and disconnects rather than retrying.
     */
    private final Runnable timeoutRun = () -> BleManager2.getInstance().disconnect();

    private final Runnable sendRun = new Runnable() {
        @Override
        public void run() {
            byte[] command;
            synchronized (Cus5610OTANotifyWriteUtils.this) {
                // isSending keeps one frame in flight, so an extra post of sendRun does nothing.
                if (isSending || commandList.isEmpty()) return;
                isSending = true;
                command = commandList.get(0);
            }
            // The write runs outside the lock, so write() and answered() can run meanwhile.
            BleManager2.getInstance().writeWithoutResponse(command, BleUuids.DFU_SERVICE_UUID, BleUuids.DFU_WRITE_UUID);
            // Data packets get no answer, so they are released after sendInterval; commands wait
            // for onChange() or timeoutRun.
            if (command[0] == Cus5610CommandUtils.PACKET_HEADER) {
                threadHandler.postDelayed(Cus5610OTANotifyWriteUtils.this::answered, sendInterval);
            } else {
                threadHandler.postDelayed(timeoutRun, timeOut);
            }
        }
    };

    private Cus5610OTANotifyWriteUtils() {
        HandlerThread t = new HandlerThread("dfuWriteThread");
        t.start();
        threadHandler = new Handler(t.getLooper());
    }

    public static synchronized Cus5610OTANotifyWriteUtils getInstance() {
        if (mInstance == null) mInstance = new Cus5610OTANotifyWriteUtils();
        return mInstance;
    }

    public synchronized void resetAll() {
        // Removes any pending sendRun, answered or timeout posts, so nothing queued before the
        // reset runs after it.
        threadHandler.removeCallbacksAndMessages(null);
        isSending = false;
        commandList.clear();
        receiveBytes = null;
        destPos = 0;
    }

    public void setOTAStateListener(OTAStateListener l) { listener = l; }

    public int getDeviceMtu() { return deviceMtu; }

    public void setDeviceMtu(int mtu) { deviceMtu = mtu; }

    public int getGroupPacNum() { return groupPacNum; }

    public void setOTAReady() {
        if (listener != null) listener.onOTAReady();
    }

    public synchronized void write(byte[] value) {
        if (value != null) commandList.add(value);
        // The send is posted rather than called, which keeps every BLE write on dfuWriteThread.
        if (!isSending && !commandList.isEmpty()) threadHandler.post(sendRun);
    }

    /** An answer has come (or a data packet's interval passed): the head leaves the queue and the next goes. */
    private synchronized void answered() {
        // Cancels the command timeout; after a data packet there is none to cancel.
        threadHandler.removeCallbacks(timeoutRun);
        isSending = false;
        if (!commandList.isEmpty()) commandList.remove(0);
        // write(null) adds nothing and only starts the next head, if there is one.
        write(null);
    }

    /** Data notified on BleUuids.DFU_NOTIFY_UUID. */
    public void onChange(byte[] bytes) {
        if (bytes == null || bytes.length == 0) return;
        // A frame must start with DATA_HEADER and include bytes 6-7. Its full size is 8 header
        // bytes, plus the data length in bytes 6-7, plus one sum byte, so 0x00 0x06 gives 15
        // bytes.
        if (receiveBytes == null) {
            // A PACKET_HEADER notification at the start of a frame is reported as an error.
            if (bytes[0] == Cus5610CommandUtils.PACKET_HEADER) {
                if (listener != null) listener.onOTAError();
                return;
            }
            if (bytes[0] != Cus5610CommandUtils.DATA_HEADER || bytes.length < 8) return;
            receiveBytes = new byte[9 + ((bytes[6] & 0xff) << 8) + (bytes[7] & 0xff)];
            // A fragment that overruns the announced size drops the whole frame without an error
            // callback.
            if (bytes.length > receiveBytes.length) {
                receiveBytes = null;
                return;
            }
            System.arraycopy(bytes, 0, receiveBytes, 0, bytes.length);
            destPos = bytes.length;
        } else {
            if (destPos + bytes.length > receiveBytes.length) {
                receiveBytes = null;
                return;
            }
            System.arraycopy(bytes, 0, receiveBytes, destPos, bytes.length);
            destPos += bytes.length;
        }
        // Waits for more fragments until the frame is complete; state is then cleared so the next
        // notification starts a new frame.
        if (destPos < receiveBytes.length) return;
        byte[] r = receiveBytes;
        receiveBytes = null;
        destPos = 0;
        // The head is released before the listener runs, so frames written from the callbacks
        // queue behind any that are already waiting.
        answered();
        // Byte 5 holds the status, where 0 means success, and byte 3 holds the answered type with
        // 0x80 set.
        boolean ok = r[5] == 0;
        switch (r[3]) {
            case (byte) 0x81:
                if (!ok || r.length < 14) break;
                // In a 0x81 answer, bytes 8-9 give the MTU, 10-11 the interval in ms, 12 the group
                // size (at least 1) and 13 the timeout in 5 s steps (at least 1), so a byte 13 of
                // 3 gives 15000 ms.
                deviceMtu = ((r[8] & 0xff) << 8) + (r[9] & 0xff);
                sendInterval = ((r[10] & 0xff) << 8) + (r[11] & 0xff);
                groupPacNum = Math.max(1, r[12] & 0xff);
                timeOut = Math.max(1, r[13] & 0xff) * 5000;
                if (listener != null) listener.onOTAStart();
                return;
            case (byte) 0x82:
                if (!ok) break;
                if (listener != null) listener.onOTANext();
                return;
            case (byte) 0x83:
                if (!ok) break;
                if (listener != null) listener.onOTAFinish();
                return;
            // Other types are ignored, even when their status reports a failure.
            default:
                return;
        }
        // Reached only through a break: a known type with a failing status, or a 0x81 answer
        // shorter than 14 bytes.
        if (listener != null) listener.onOTAError();
    }
}
