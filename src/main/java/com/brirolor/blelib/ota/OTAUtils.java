/*
 * Runs one OTA or watch-face transfer from a byte buffer or a file. After loading, startOTA
 * switches notifications to the OTA characteristic and arms a 60-second error timeout. onOTAReady
 * sends the start frame, and the device's start reply reaches onOTAStart, which cuts the buffer
 * into packets and sends the first group. Each group acknowledgement calls onOTANext, which sends
 * the next group or, after the last group, the whole-file CRC; the final acknowledgement ends in
 * onOTAFinish. Errors and disconnects go through onOTAError, and both endings clear the callback
 * after calling it.
 */
package com.brirolor.blelib.ota;

import android.os.Handler;

import callback.BleListener;

import com.brirolor.blelib.BleDeviceConfig;
import com.brirolor.blelib.BleManager;
import com.brirolor.blelib.bluetooth.BleManager2;

import com.brirolor.blelib.util.ByteUtils;
import com.brirolor.blelib.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OTAUtils implements OTANotifyWriteUtils.OTAStateListener, BleListener {
    private Callback callback;
    private String filePath;
    private byte mMainCommandId;
    private byte mSecondCommandId;
    private List<byte[]> sendByteList = new ArrayList<>();
    private Handler mHandler = new Handler();
    private byte[] fileBuffer;
    /**
     * sendGroupNum counts the groups still to send, sendPacNum the total packets, and progressNum
     * the packets queued so far.
     */
    private int sendGroupNum = 0, sendPacNum = 0, progressNum = 0;
    /**
     * Running CRC over every payload byte of the file; it is reset in onOTAStart and sent last
     * with FILE_CRC.
     */
    private int fileCRC = 0x00;
    private boolean isOTAFinish = true;

    /**
     * 初始化一个OTA文件对象
     */
    public OTAUtils(byte mainCommandId, byte secondCommandId, byte[] fileBuffer, Callback callback) {
        mMainCommandId = mainCommandId;
        mSecondCommandId = secondCommandId;
        int format = BleDeviceConfig.deviceFun.getCodeFormat() ;
        this.fileBuffer = fileBuffer;
        // For format 8 without the preview flag, the buffer is cut to an end offset read from the
        // file. For example, byte 16 = 3 and byte 17 = 1 give (3-1-1)*20+25 = 45, and bytes 45
        // down to 42 go to ByteUtils.bytesToInt. An offset at or below zero, or at or beyond the
        // length, keeps the whole buffer, and any exception leaves the buffer untrimmed.
        if (format == 8) {
            Logger.log("File length: "+this.fileBuffer.length);
            if(!BleDeviceConfig.deviceFun.isBinPreviewFlag()) {
                try {
                    int index = ((fileBuffer[16] & 0xFF) - (fileBuffer[17] & 0xFF) - (1)) * 20 + 25;
                    index = ByteUtils.bytesToInt(fileBuffer[index], fileBuffer[index - 1], fileBuffer[index - 2], fileBuffer[index - 3]);
                    if (index >= fileBuffer.length) {
                        index = fileBuffer.length;
                    } else if (index <= 0) {
                        index = fileBuffer.length;
                    }
                    this.fileBuffer = Arrays.copyOfRange(fileBuffer, 0, index);
                    Logger.log("File2 length: " + this.fileBuffer.length);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        // The callback is set before the empty check so that onOTAError can report to it.
        this.callback = callback;
        if (this.fileBuffer == null || this.fileBuffer.length == 0) {
            onOTAError();
        } else {
            startOTA();
        }
    }

    /**
     * 初始化一个OTA文件对象
     */
    public OTAUtils(byte mainCommandId, byte secondCommandId, String filePath, Callback callback) {
        mMainCommandId = mainCommandId;
        mSecondCommandId = secondCommandId;
        this.filePath = filePath;
        this.callback = callback;
        getSendBuffer();
    }

    private void getSendBuffer() {
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                onOTAError();
                return;
            }
            try (FileInputStream inputSteam = new FileInputStream(file)) {
                fileBuffer = new byte[inputSteam.available()];
                inputSteam.read(fileBuffer);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A read that failed leaves no buffer, so no part-filled file is sent.
            fileBuffer = null;
        }
        if (fileBuffer == null || fileBuffer.length == 0) {
            onOTAError();
        } else {
            startOTA();
        }
    }

    private void sendData() {
        int temp;
        // A group is groupPacNum packets, except when one group or fewer remains; then all
        // remaining packets go at once.
        int progress = sendGroupNum > 1 ? OTANotifyWriteUtils.getInstance().getGroupPacNum() : sendByteList.size();
        int bcc = 0;
        for (int i = 0; i < progress; i++) {
            byte[] send = sendByteList.get(0);
            // Each byte is folded into both the group check and the file CRC. Their low bytes
            // follow a CRC-8 with polynomial 0x31, and bcc restarts with every group.
            for (byte b : send) {
                bcc ^= b;
                fileCRC ^= b;
                for (temp = 0; temp < 8; temp++) {
                    fileCRC = (fileCRC << 1) ^ ((fileCRC & 0x80) != 0 ? 0x31 : 0);
                    bcc = (bcc << 1) ^ ((bcc & 0x80) != 0 ? 0x31 : 0);
                }
            }
            // Each payload gets a 0xD6 prefix, which is why packets are deviceMtu - 1 bytes; the
            // writer sends these without waiting for replies.
            byte[] sendWith0xD6 = new byte[send.length + 1];
            sendWith0xD6[0] = (byte) 0xD6;
            System.arraycopy(send, 0, sendWith0xD6, 1, send.length);
            OTANotifyWriteUtils.getInstance().write(sendWith0xD6);
            sendByteList.remove(0);
            progressNum++;
        }
        if (callback != null)
            callback.progress((int) ((double) progressNum / (sendPacNum + 1) * 100.0));
        // Each group ends with its check frame, and the device's reply to that frame drives
        // onOTANext.
        OTANotifyWriteUtils.getInstance().write(OTACommandUtils.getCRCBytes(mMainCommandId, mSecondCommandId, OTACommandUtils.GROUP_CRC, (byte) (bcc & 0xff)));
        sendGroupNum--;
    }

    private void startOTA() {
        Logger.log("OTAUtils - startOTA()");
        BleManager2.getInstance().addConnectStateListener(this);
        OTANotifyWriteUtils.getInstance().setOTAStateListener(this);
        // Turns off the regular notification channel, then turns on the OTA channel 2 s later.
        BleManager2.getInstance().setNotify("000018ac-0000-1000-8000-00805f9b34fb",
                "00002aac-0000-1000-8000-00805f9b34fb", false);
        mHandler.postDelayed(() -> {
            BleManager2.getInstance().setNotify("00001106-0000-1000-8000-00805F9B34FB",
                    "00001107-0000-1000-8000-00805F9B34FB", true);
        }, 2000);
        // Watchdog: if onOTAReady does not clear all handler tasks within 60 s, the transfer
        // fails.
        mHandler.postDelayed(this::onOTAError, 60 * 1000);
    }

    public boolean isOTAFinish() {
        return isOTAFinish;
    }

    @Override
    public void onConnectFail() {

    }

    @Override
    public void onConnectSuccess() {

    }

    /**
     * A dropped link fails the transfer.
     */
    @Override
    public void onDisConnected() {
        onOTAError();
    }

    @Override
    public void onNotifyFail(String uuid) {

    }

    @Override
    public void onNotifySuccess(String uuid) {

    }

    @Override
    public void onOTAError() {
        // Cancels the watchdog and any pending notify switches before the state is restored.
        mHandler.removeCallbacksAndMessages(null);
        isOTAFinish = true;
        if (callback != null) {
            callback.OTAError();
            callback = null;
        }
        OTANotifyWriteUtils.getInstance().resetAll();
        // With no connection, there is nothing to restore. With one, the OTA notifications are
        // disabled after 1 s and the regular ones re-enabled after 2 s.
        if (!BleManager.getInstance().isConnect()) {
            BleManager2.getInstance().removeConnectStateListener(this);
            return;
        }
        mHandler.postDelayed(() -> {
            BleManager2.getInstance().removeConnectStateListener(OTAUtils.this);
            BleManager2.getInstance().setNotify("00001106-0000-1000-8000-00805F9B34FB",
                    "00001107-0000-1000-8000-00805F9B34FB", false);
        }, 1000);
        mHandler.postDelayed(() -> {
            BleManager2.getInstance().setNotify("000018ac-0000-1000-8000-00805f9b34fb",
                    "00002aac-0000-1000-8000-00805f9b34fb", true);
        }, 2000);
    }

    @Override
    public void onOTAFinish() {
        isOTAFinish = true;
        BleManager2.getInstance().removeConnectStateListener(this);
        OTANotifyWriteUtils.getInstance().resetAll();
        if (callback != null) {
            callback.OTAFinish();
            callback = null;
        }
        // Non-dial transfers end by queueing a reboot frame and skip the notify switches. resetAll
        // runs first, so the reboot frame is the only one queued.
        if (mMainCommandId != OTACommandUtils.CMD_DIAL) {
            OTANotifyWriteUtils.getInstance().write(OTACommandUtils.rebootDevice(mMainCommandId, mSecondCommandId));
            return;
        }
        mHandler.postDelayed(() -> {
            BleManager2.getInstance().removeConnectStateListener(this);
            BleManager2.getInstance().setNotify("00001106-0000-1000-8000-00805F9B34FB",
                    "00001107-0000-1000-8000-00805F9B34FB", false);
        }, 1000);
        mHandler.postDelayed(()->{
            BleManager2.getInstance().setNotify("000018ac-0000-1000-8000-00805f9b34fb",
                    "00002aac-0000-1000-8000-00805f9b34fb", true);
        }, 2000);
    }

    @Override
    public void onOTANext() {
        // After the last group the file CRC is sent, and its reply leads to onOTAFinish.
        if (sendGroupNum == 0) {
            OTANotifyWriteUtils.getInstance().write(OTACommandUtils.getCRCBytes(mMainCommandId, mSecondCommandId,
                    OTACommandUtils.FILE_CRC, (byte) (fileCRC & 0xff)));
        } else {
            sendData();
        }
    }

    @Override
    public void onOTAReady() {
        // Clears the 60-second watchdog, and also the 2-second notify switch if it has not yet
        // run.
        mHandler.removeCallbacksAndMessages(null);
        if (BleManager.getInstance().isConnect()) {
            OTANotifyWriteUtils.getInstance().setOTAStateListener(OTAUtils.this);
            // The start frame carries the phone-side MTU and the full buffer length.
            OTANotifyWriteUtils.getInstance().write(OTACommandUtils
                    .startOTA(mMainCommandId, mSecondCommandId, OTACommandUtils.START_OTA, BleManager2.getInstance().getMtu(), fileBuffer.length));
        } else {
            onOTAError();
        }
    }

    @Override
    public void onOTAStart() {
        // A missing buffer means loading failed, so the start reply is ignored.
        if (fileBuffer == null) return;
        fileCRC = 0x00;
        isOTAFinish = false;
        sendByteList.clear();
        progressNum = 0;
        if (callback != null) callback.progress(0);
        // One byte of the device MTU is kept for the 0xD6 prefix. For example, MTU 244 and a
        // 1000-byte file give 243-byte packets, sendPacNum 5 and a last packet of 28 bytes; with 4
        // packets per group, sendGroupNum is 2.
        int deviceMtu = OTANotifyWriteUtils.getInstance().getDeviceMtu() - 1;
        sendPacNum = (int) Math.ceil((double) fileBuffer.length / deviceMtu);
        sendGroupNum = (int) Math.ceil((double) sendPacNum / OTANotifyWriteUtils.getInstance().getGroupPacNum());
        Logger.logError("deviceMtu ========== " + (deviceMtu + 1) + "  sendPacNum " + sendPacNum);
        byte[] send;
        for (int i = 0; i < sendPacNum; i++) {
            if (i == sendPacNum - 1) {
                int len = fileBuffer.length % deviceMtu == 0 ? deviceMtu : fileBuffer.length % deviceMtu;
                send = new byte[len];
                System.arraycopy(fileBuffer, i * deviceMtu, send, 0, len);
            } else {
                send = new byte[deviceMtu];
                System.arraycopy(fileBuffer, i * deviceMtu, send, 0, deviceMtu);
            }
            sendByteList.add(send);
        }
        sendData();
    }

    @Override
    public void onStartConnect() {

    }

    /**
     * Progress is a percentage. OTAError and OTAFinish are each followed by clearing the callback.
     */
    public interface Callback {
        void OTAError();

        void OTAFinish();

        void progress(int percent);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

}
