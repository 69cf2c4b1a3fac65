/*
 * Drives a whole update as callbacks from Cus5610OTANotifyWriteUtils. The constructor loads every
 * file and then waits up to 60 s for onOTAReady, which sends a start command for the current file.
 * The start answer calls onOTAStart to cut that file into packets; each next answer sends another
 * group or, once all groups are sent, the file CRC; and each finish answer moves bin to the next
 * file or reboots the watch. Any error, disconnect or failed notify ends in onOTAError, which
 * empties the write queue.
 */
package com.brirolor.blelib.ota.zk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.brirolor.blelib.bean.OtaBean;
import com.brirolor.blelib.bean.OtaUpdateInfo;
import com.brirolor.blelib.bluetooth.BleManager2;
import com.brirolor.blelib.config.BleUuids;
import com.brirolor.blelib.ota.OTACommandUtils;
import com.brirolor.blelib.ota.OTANotifyWriteUtils;
import com.brirolor.blelib.util.Logger;

import callback.BleListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * OTAUtils for a watch in its 5610 DFU mode: sends each file of the update to its partition in
 * groups of packets, each group and each file checked by CRC-8, then reboots the watch.
 */
public class Cus5610OTAUtils implements OTANotifyWriteUtils.OTAStateListener, BleListener {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Parallel lists in the order of setting, holding the partition type and file bytes of each
     * entry; bin indexes both.
     */
    private final List<Integer> types = new ArrayList<>();
    private final List<byte[]> files = new ArrayList<>();
    private final List<byte[]> sendByteList = new ArrayList<>();
    private Callback callback;
    private int bin = 0;
    /**
     * Groups left to send, packets in the current file, total bytes of all files, and bytes sent
     * so far, the last two for progress.
     */
    private int sendGroupNum = 0, sendPacNum = 0, totalPac = 0, donePac = 0;
    /**
     * A running CRC-8 over every packet byte of the current file, reset in onOTAStart.
     */
    private int fileCRC = 0;

    public Cus5610OTAUtils(Context context, List<OtaUpdateInfo.BinListBean> setting, List<OtaBean> otaBeans, Callback callback) {
        this.callback = callback;
        try {
            for (OtaUpdateInfo.BinListBean b : setting) {
                OtaBean f = null;
                // Entries are matched by name, and when names repeat the last OtaBean wins.
                for (OtaBean o : otaBeans) if (o.getName().equals(b.getName())) f = o;
                byte[] data = f == null ? null : read(context, f.getPath());
                // A missing or empty file aborts the whole update, not just that entry.
                if (data == null || data.length == 0) throw new IOException("no file " + b.getName());
                types.add(b.getType());
                files.add(data);
                totalPac += data.length;
            }
        } catch (Exception e) {
            Logger.error("Cus5610OTAUtils: " + e);
            // Clearing files sends any load failure down the error path below.
            files.clear();
        }
        // An empty setting list also ends here, and callback is already set, so OTAError still
        // reaches it.
        if (files.isEmpty()) {
            onOTAError();
            return;
        }
        BleManager2.getInstance().addConnectStateListener(this);
        Cus5610OTANotifyWriteUtils.getInstance().setOTAStateListener(this);
        BleManager2.getInstance().setNotify(BleUuids.DFU_SERVICE_UUID, BleUuids.DFU_NOTIFY_UUID, true);
        // The update fails if onOTAReady does not arrive within a minute; onOTAReady cancels this
        // post.
        mHandler.postDelayed(this::onOTAError, 60 * 1000);
    }

    private static byte[] read(Context c, String path) throws IOException {
        File f = new File(path);
        if (!f.isAbsolute()) f = new File(c.getFilesDir(), path);
        try (InputStream in = new FileInputStream(f)) {
            byte[] b = new byte[(int) f.length()];
            int n = 0;
            while (n < b.length) {
                int r = in.read(b, n, b.length - n);
                if (r < 0) break;
                n += r;
            }
            return b;
        }
    }

    /**
     * CRC-8 with polynomial 0x31, most significant bit first and starting from 0. Bits above the
     * low 8 grow in the int but never feed back into them, and the low 8 are the result once cast
     * to byte.
     */
    private int crc(int crc, byte b) {
        crc ^= b;
        for (int i = 0; i < 8; i++) crc = (crc << 1) ^ ((crc & 0x80) != 0 ? 0x31 : 0);
        return crc;
    }

    private void sendData() {
        Cus5610OTANotifyWriteUtils w = Cus5610OTANotifyWriteUtils.getInstance();
        // A group holds groupPacNum packets, or fewer at the end of the file.
        int n = Math.min(w.getGroupPacNum(), sendByteList.size());
        int bcc = 0;
        for (int i = 0; i < n; i++) {
            byte[] send = sendByteList.remove(0);
            for (byte b : send) {
                // Each byte updates both the group CRC and the whole-file CRC.
                bcc = crc(bcc, b);
                fileCRC = crc(fileCRC, b);
            }
            byte[] pac = new byte[send.length + 1];
            pac[0] = Cus5610CommandUtils.PACKET_HEADER;
            System.arraycopy(send, 0, pac, 1, send.length);
            w.write(pac);
            donePac += send.length;
        }
        // The +1 keeps the percentage below 100 and the divisor above zero, so 500 of 1000 bytes
        // gives 49.
        if (callback != null) callback.progress((int) (donePac * 100L / (totalPac + 1)));
        // The group CRC command follows its packets in the queue, and its answer leads to
        // onOTANext.
        w.write(OTACommandUtils.getCRCBytes(Cus5610CommandUtils.CMD_OTA, types.get(bin).byteValue(), OTACommandUtils.GROUP_CRC, (byte) bcc));
        sendGroupNum--;
    }

    @Override
    public void onOTAReady() {
        mHandler.removeCallbacksAndMessages(null);
        if (!BleManager2.getInstance().isConnected()) {
            onOTAError();
            return;
        }
        // Registers this object again as the listener before each file's start command.
        Cus5610OTANotifyWriteUtils.getInstance().setOTAStateListener(this);
        int len = files.get(bin).length;
        int mtu = BleManager2.getInstance().getMtu();
        Cus5610OTANotifyWriteUtils.getInstance().write(OTACommandUtils.startOTA(Cus5610CommandUtils.CMD_OTA, types.get(bin).byteValue(),
                OTACommandUtils.START_OTA, mtu, len));
    }

    @Override
    public void onOTAStart() {
        byte[] file = files.get(bin);
        fileCRC = 0;
        sendByteList.clear();
        // A packet carries the watch's MTU minus the header byte, so an MTU of 20 splits a 50-byte
        // file into 19, 19 and 12 bytes; deviceMtu must exceed 1 or the loop never advances.
        int size = Cus5610OTANotifyWriteUtils.getInstance().getDeviceMtu() - 1;
        for (int i = 0; i < file.length; i += size) {
            byte[] p = new byte[Math.min(size, file.length - i)];
            System.arraycopy(file, i, p, 0, p.length);
            sendByteList.add(p);
        }
        sendPacNum = sendByteList.size();
        // Ceiling division, so 3 packets in groups of 2 make 2 groups.
        sendGroupNum = (sendPacNum + Cus5610OTANotifyWriteUtils.getInstance().getGroupPacNum() - 1) / Cus5610OTANotifyWriteUtils.getInstance().getGroupPacNum();
        sendData();
    }

    @Override
    public void onOTANext() {
        // Once every group has been sent, the whole-file CRC goes instead of more data.
        if (sendGroupNum == 0) {
            Cus5610OTANotifyWriteUtils.getInstance().write(OTACommandUtils.getCRCBytes(Cus5610CommandUtils.CMD_OTA, types.get(bin).byteValue(),
                    OTACommandUtils.FILE_CRC, (byte) fileCRC));
        } else {
            sendData();
        }
    }

    @Override
    public void onOTAFinish() {
        // With more files left, the next one starts over the same connection.
        if (++bin < files.size()) {
            onOTAReady();
            return;
        }
        // After the last file, the guard and both listeners are removed before the reboot command,
        // so its answer is not handled here.
        mHandler.removeCallbacksAndMessages(null);
        BleManager2.getInstance().removeConnectStateListener(this);
        Cus5610OTANotifyWriteUtils.getInstance().setOTAStateListener(null);
        Cus5610OTANotifyWriteUtils.getInstance().write(OTACommandUtils.rebootDevice(Cus5610CommandUtils.CMD_OTA, (byte) 0));
        if (callback != null) {
            callback.OTAFinish();
            // Nulling callback means OTAFinish or OTAError is reported at most once.
            callback = null;
        }
    }

    @Override
    public void onOTAError() {
        mHandler.removeCallbacksAndMessages(null);
        BleManager2.getInstance().removeConnectStateListener(this);
        Cus5610OTANotifyWriteUtils.getInstance().setOTAStateListener(null);
        // Drops any queued frames and the pending command timeout.
        Cus5610OTANotifyWriteUtils.getInstance().resetAll();
        if (callback != null) {
            callback.OTAError();
            callback = null;
        }
    }

    /**
     * Losing the link aborts the update.
     */
    @Override
    public void onDisConnected() {
        onOTAError();
    }

    @Override
    public void onStartConnect() {
    }

    @Override
    public void onConnectSuccess() {
    }

    @Override
    public void onConnectFail() {
    }

    @Override
    public void onNotifySuccess(String uuid) {
    }

    /**
     * Failing to enable notifications also aborts the update.
     */
    @Override
    public void onNotifyFail(String uuid) {
        onOTAError();
    }

    /**
     * progress receives 0 to 99 from sendData.
     */
    public interface Callback {
        void OTAError();

        void OTAFinish();

        void progress(int percent);
    }
}
