/*
 * Runs the app side of a BLE link to a watch. Outgoing packets get a checksum, wait in a queue,
 * and are written one at a time on a private HandlerThread, split to MTU size. Incoming
 * notifications on the data characteristic are reassembled, checked, acknowledged and passed to
 * parsers by command byte. Enabling the data notification starts a handshake chain: auth packet,
 * then a function query 300 ms later; the function reply triggers bind, bind triggers time zone or
 * time, the time-zone ACK triggers a time set, and the time-sync ACK ends SYNCHRONIZE and stores
 * the device as bound. The static gate writeInProgress and pendingWrites keep one packet in
 * flight.
 */
package com.brirolor.blelib.bledata;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.brirolor.blelib.BleDeviceConfig;
import com.brirolor.blelib.BleManager;
import com.brirolor.blelib.SetCallbackStatus;
import com.brirolor.blelib.WriteCommandToBle;
import com.brirolor.blelib.bean.DeviceBean;
import com.brirolor.blelib.bean.DeviceFunBean;
import com.brirolor.blelib.bluetooth.BleManager2;
import com.brirolor.blelib.enums.DataStatus;
import com.brirolor.blelib.ota.OTANotifyWriteUtils;
import com.brirolor.blelib.ota.zk.Cus5610OTANotifyWriteUtils;
import com.brirolor.blelib.util.JsonUtils;

import callback.BleListener;
import com.brirolor.blelib.config.BleUuids;
import com.brirolor.blelib.util.ByteUtils;
import com.brirolor.blelib.util.ConnectionNotifier;
import com.brirolor.blelib.util.Logger;
import com.brirolor.blelib.util.PrefsUtil;
import com.brirolor.blelib.util.TimeZoneUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * 蓝牙数据处理
 */
public class BleDataHandler implements BleListener {
    /**
     * Preference key for the stored bind code, which buildBindCommand reads and writes.
     */
    public static final String BIND_CODE_KEY = "device_bind_code";

    /**
     * Created on the first getInstance call; the constructor registers this object with
     * BleManager2 as a connection listener and starts the writer thread.
     */
    private static BleDataHandler instance;
    /**
     * SYNCHRONIZE while the connect handshake runs; it decides whether a function reply sends bind
     * and whether time-zone and time-sync ACKs advance the chain. reset, the time-sync ACK,
     * SYNC_ID sub-command 3 and syncTimeoutRunnable return it to IDLE.
     */
    private DataStatus dataStatus = DataStatus.IDLE;

    /**
     * Count of bytes copied into receiveBuffer so far; a packet is complete when it equals
     * receiveBuffer.length.
     */
    private int receivedLength = 0;//已接收的数据长度
    /**
     * Null means the next notification must start a new packet; otherwise it holds a partly
     * received packet sized from its header (length field + 4).
     */
    private static byte[] receiveBuffer = null; // 当前正在接收的组包数据

    /**
     * Bound to the "writeThread" looper, so writeRunnable, both timeouts and the delayed function
     * query run in order on that one thread.
     */
    private Handler handler;

    /**
     * Set when an OTA notify channel is enabled; while true, sendCommand and readData return at
     * once. reset leaves it unchanged; only enabling the data notification clears it.
     */
    private boolean isOta = false;
    /**
     * One byte built by buildAuthCommand: each auth byte XORed with 0xFF, summed, then masked to
     * 0xFF.
     */
    private int checksum = 0;

    /**
     * FIFO of packets that already carry their checksum. Index 0 is the packet being written and
     * stays there until fully written. The synchronized wrapper makes each add, get, remove and
     * clear atomic across threads.
     */
    private static final List<byte[]> pendingWrites = Collections.synchronizedList(new ArrayList<>());
    /**
     * Gate: true from the moment writeRunnable takes a packet until resetStatus or
     * writeTimeoutRunnable clears it. While true, sendCommand only queues.
     */
    private static boolean writeInProgress = false;
    /**
     * Writes the head packet in MTU-sized pieces with a 20 ms pause between pieces. Example: MTU
     * 23 gives 20-byte pieces, so a 45-byte packet goes out as 20, 20, then the last 5 after the
     * loop. Exceptions are only logged.
     */
    private final Runnable writeRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Several posts can be waiting when the gate is already closed, and reset or
                // setDataStatus can empty the queue before this runs, so both cases return without
                // writing.
                if (writeInProgress || pendingWrites.size() == 0) {
                    return;
                }
                writeInProgress = true;
                byte[] data = pendingWrites.get(0);
                // head keeps the queued array itself, because data is replaced by the shrinking
                // remainder and could not be used for the identity removal below.
                byte[] head = data;
                // Read before splitting so the header decision below uses the packet's first byte,
                // not the last piece's.
                byte cmdId = data[0]; // 第一个字节为包头
                // An ATT write carries MTU minus 3 bytes of payload, so each piece is at most that
                // size.
                int mtuSize = BleManager2.getInstance().getMtu() - 3;
                if (data.length > mtuSize) {
                    while (data.length > mtuSize) {
                        byte[] chunk = new byte[mtuSize];
                        System.arraycopy(data, 0, chunk, 0, mtuSize);
                        byte[] remaining = new byte[data.length - mtuSize];
                        System.arraycopy(data, mtuSize, remaining, 0, (data.length - mtuSize));
                        data = remaining;
                        writeRaw(chunk);
                        Thread.sleep(20);
                    }
                }
                writeRaw(data);
                // The head is removed only after the whole packet is written, so a packet that
                // throws part way stays at the head. It is removed by identity, so a packet queued
                // after a clear on another thread is never taken for it.
                pendingWrites.remove(head);
                // A packet starting with ACK_HEADER (the data-packet header that handleResponse
                // also reassembles) keeps the gate closed. It reopens when the device's ACK runs
                // resetStatus, or after 100 s via writeTimeoutRunnable. Any other packet releases
                // the gate at once and sends the next.
                if (cmdId == BleProtocol.ACK_HEADER) {
                    handler.postDelayed(writeTimeoutRunnable, 100000);
                } else {
                    resetStatus();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Posted for 100 s after a packet starting with ACK_HEADER, and for 10 s by startWriteTimeout.
     * In OTA mode it resets the whole handler. Otherwise it only reopens the gate and posts
     * nothing, so queued packets wait for the next sendCommand or resetStatus.
     */
    private final Runnable writeTimeoutRunnable;

    /**
     * Returns dataStatus to IDLE through setDataStatus; a SYNC_ID packet with sub-command 3
     * removes it from the handler.
     */
    private final Runnable syncTimeoutRunnable;

    /**
     * Builds the two timeouts before registering as a listener and starting the "writeThread"
     * HandlerThread; handler is set last, after the thread's looper exists.
     */
    private BleDataHandler() {
        writeTimeoutRunnable = () -> {
            if (isOta) {
                BleDataHandler.getInstance().reset();
                return;
            }
            Logger.info("timeoutRun send timeout ------");
            writeInProgress = false;
        };

        syncTimeoutRunnable = () -> {
            Logger.info("同步数据超时，重置状态");
            BleDataHandler.getInstance().setDataStatus(DataStatus.IDLE);
        };

        BleManager2.getInstance().addConnectStateListener(this);
        HandlerThread handlerThread = new HandlerThread("writeThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    /**
     * Lazily creates the one instance.
     */
    public static BleDataHandler getInstance() {
        if (instance == null) {
            instance = new BleDataHandler();
        }
        return instance;
    }

    /**
     * The auth payload is the first 8 hex characters of a random UUID as ASCII bytes, so every
     * connection sends a new value. Example: '0' is 0x30, 0x30 ^ 0xFF = 0xCF, and each of the
     * eight such values adds to checksum before the final & 0xFF.
     */
    private byte[] buildAuthCommand() {
        checksum = 0;
        byte[] authBytes = UUID.randomUUID().toString().replace("-", "").substring(0, 8).getBytes();
        for (byte b : authBytes) {
            checksum += (b ^ 0xFF);
        }
        checksum = checksum & 0xFF;
        return BleProtocol.buildPacket((byte) -16, (byte) 0x00, authBytes);
    }

    /**
     * Called when a non-ACK_HEADER packet finishes writing and when the device's ACK arrives. It
     * cancels the pending timeout, opens the gate, and restarts the queue through
     * sendCommand(null), which posts writeRunnable without adding a packet.
     */
    private void resetStatus() {
        Logger.info("resetStatus ------");
        handler.removeCallbacks(writeTimeoutRunnable);
        writeInProgress = false;
        if (pendingWrites.size() > 0) {
            sendCommand(null);
        }
    }

    /**
     * Removing first ensures only one timeout is pending, restarting its 10 s count; used after
     * replying to a packet whose checksum failed.
     */
    private void startWriteTimeout() {
        handler.removeCallbacks(writeTimeoutRunnable);
        handler.postDelayed(writeTimeoutRunnable, 10000);
    }

    /**
     * Entering SYNCHRONIZE empties the queue first, so the handshake starts with no leftover
     * packets; other states leave the queue alone.
     */
    public void setDataStatus(DataStatus dStatus) {
        if (dStatus == DataStatus.SYNCHRONIZE) {
            pendingWrites.clear();
        }
        dataStatus = dStatus;
    }

    /**
     * Reads go straight to BleManager2 and bypass the write queue; they are dropped during OTA.
     */
    public void readData(String serviceUUID, String characterUUID) {
        if (isOta)
            return;
        BleManager2.getInstance().readData(serviceUUID, characterUUID);
    }

    public void onNotifyState(String characterUUID, boolean notifyState) {

    }

    /**
     * Routes notifications by characteristic UUID, ignoring case. The data characteristic goes to
     * reassembly, with any exception from a malformed packet only logged. The two OTA
     * characteristics go to their OTA helpers. The standard Battery Level characteristic (0x2A19)
     * passes its first byte to the battery parser.
     */
    public void onCharacteristicChanged(String uuid, byte[] value) {
        if (uuid.equalsIgnoreCase("00002aac-0000-1000-8000-00805f9b34fb")) {
            try {
                handleResponse(value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (uuid.equalsIgnoreCase("00001107-0000-1000-8000-00805F9B34FB")) {
            OTANotifyWriteUtils.getInstance().onChange(value);
        } else if ("00002a19-0000-1000-8000-00805F9B34FB".equalsIgnoreCase(uuid)) {
            if (value != null) {
                Logger.verbose("device battery: " + ByteUtils.toHexString(value));
                BleDataProcessing.getInstance().parseDeviceBattery(value[0]);
            }
        } else if (BleUuids.DFU_NOTIFY_UUID.equalsIgnoreCase(uuid)) {
            Cus5610OTANotifyWriteUtils.getInstance().onChange(value);
        }
    }

    public void onCharacteristicWrite(String uuid, byte[] value) {
    }

    /**
     * 清除发送队列
     */
    public void clearQueue() {
        // Drops queued packets but leaves the gate unchanged, so a write already running finishes
        // its current packet.
        pendingWrites.clear();
    }

    /**
     * A non-null packet gets its checksum and joins the queue; null only restarts the queue.
     * During OTA both are ignored, so packets sent then are lost, not delayed.
     */
    public void sendCommand(byte[] data) {
        Logger.debug("write isNotifyOpen: " + writeInProgress + "  isOTA: " + isOta);
        if (isOta)
            return;

        if (data != null) {
            data = addChecksum(data);
            pendingWrites.add(data);
        }
        // Posts only when the gate is open; extra posts that slip in are discarded by the guard in
        // writeRunnable.
        if (!writeInProgress && pendingWrites.size() != 0) {
            handler.post(writeRunnable);
        }
    }

    /**
     * 给数据加和校验，插入到第4个字节的位置
     */
    private byte[] addChecksum(byte[] data) {
        // Needs at least 3 bytes, or the first arraycopy throws. Signed bytes are summed, and the
        // low byte of a two's-complement sum equals that of the unsigned sum. Example: {1,2,3,4}
        // sums to 10 and becomes {1,2,3,10,4}. handleResponse checks incoming packets the same
        // way, summing every byte except index 3.
        int sum = 0;
        for (byte b : data) {
            sum += b;
        }
        byte[] s = new byte[data.length + 1];
        System.arraycopy(data, 0, s, 0, 3);
        s[3] = (byte) (sum & 0xFF);
        System.arraycopy(data, 3, s, 4, data.length - 3);
        return s;
    }

    public DataStatus getDataStatus() {
        return dataStatus;
    }

    /**
     * 直接写入蓝牙（不经过队列，不加校验）
     */
    public boolean writeRaw(byte[] data) {
        // Write-without-response to a fixed service and characteristic, with no queue, checksum or
        // MTU splitting; writeRunnable calls it once per piece.
        return BleManager2.getInstance().writeWithoutResponse(
                data,
                "000018ac-0000-1000-8000-00805f9b34fb",
                "00002aad-0000-1000-8000-00805f9b34fb"
        );
    }


    /**
     * Returns to idle on disconnect and on every notification enable: cancels the write timeout,
     * opens the gate, empties the queue and drops any partial incoming packet. isOta and
     * syncTimeoutRunnable are left as they are.
     */
    public void reset() {
        dataStatus = DataStatus.IDLE;
        handler.removeCallbacks(writeTimeoutRunnable);
        writeInProgress = false;
        pendingWrites.clear();
        receiveBuffer = null;
    }

    @Override
    public void onConnectFail() {
        ConnectionNotifier.notifyConnectFail();
    }

    @Override
    public void onConnectSuccess() {
    }

    @Override
    public void onDisConnected() {
        // State is cleared before listeners hear of the disconnect, so a reconnect they start
        // finds an empty queue.
        reset();
        ConnectionNotifier.notifyDisconnected();
    }

    @Override
    public void onNotifyFail(String uuid) {
        ConnectionNotifier.notifyDisconnected();
    }

    @Override
    public void onNotifySuccess(String uuid) {
        // Clears leftovers from the previous link first. The data channel then starts the
        // handshake in SYNCHRONIZE. The function query is posted 300 ms later and goes through
        // sendCommand, so it queues behind the auth packet if that is still in flight.
        reset();
        if (uuid.equalsIgnoreCase("00002aac-0000-1000-8000-00805f9b34fb")) {
            isOta = false;
            dataStatus = DataStatus.SYNCHRONIZE;
            sendCommand(buildAuthCommand());
            // 延迟后发送设备信息请求命令
            handler.postDelayed(() -> {
                byte[] queryFirmware = BleProtocol.buildPacket(BleProtocol.DEVICE_FUNCTION_ID, BleProtocol.DEFAULT_KEY, new byte[]{1});
                BleDataHandler.getInstance().sendCommand(queryFirmware);
            }, 300);
            return;
        } else if (uuid.equalsIgnoreCase("00001107-0000-1000-8000-00805F9B34FB")) {
            // The first OTA channel sets isOta, blocking normal traffic, and tells its OTA helper
            // it can start.
            isOta = true;
            OTANotifyWriteUtils.getInstance().setOTAReady();
            return;
        } else if (BleUuids.SPEED_OTA_NOTIFY.equalsIgnoreCase(uuid)) {
            isOta = true;
            // reset does not touch isOta, so it stays true here while the queue and buffers are
            // cleared a second time.
            reset();
            Cus5610OTANotifyWriteUtils.getInstance().setOTAReady();
        }
    }

    @Override
    public void onStartConnect() {
        ConnectionNotifier.notifyStartConnect();
    }

    /**
     * 处理收到的数据：组包、校验、回复 ACK 并解析
     */
    private void handleResponse(byte[] responseData) {
        // Frame layout as used here: byte 0 header, bytes 1–2 big-endian length, byte 3 checksum,
        // byte 4 command id, byte 6 sub-command, payload from byte 9. A first fragment that starts
        // with neither header is ignored.
        if (receiveBuffer == null) {
            // 数据包头
            if (responseData[0] == BleProtocol.ACK_HEADER) {
                if (responseData.length < 3) {
                    return;
                }
                // Example: bytes 1–2 of 0x00 0x10 give totalLen 16, so the buffer is 20 bytes, and
                // a 20-byte fragment completes it at once.
                int totalLen = ((responseData[1] & 0xFF) << 8) + (responseData[2] & 0xFF);
                Logger.debug("receive length == " + totalLen + " total length == " + responseData.length);
                // Rejects totalLen below 3 (packet under 7 bytes), and a fragment longer than its
                // declared packet, e.g. totalLen 10 with a 20-byte fragment.
                if (totalLen + 4 < 7 || responseData.length > totalLen + 4) {
                    receivedLength = 0;
                    return;
                }
                receiveBuffer = new byte[totalLen + 4];
                System.arraycopy(responseData, 0, receiveBuffer, 0, responseData.length);
                receivedLength = responseData.length;
            } else if (responseData[0] == BleProtocol.ACK_RESPONSE_HEADER) {
                // ACK 包头
                Logger.debug("receive ack ------");
                // The gate reopens and the next queued packet is posted before the ACK result is
                // parsed.
                resetStatus();
                handleAckResult(responseData);
                return;
            }
        } else {
            // A fragment that would overrun the declared length throws away the whole packet; the
            // next notification must start with a header.
            int offset = receivedLength;
            receivedLength += responseData.length;
            if (receivedLength <= receiveBuffer.length) {
                System.arraycopy(responseData, 0, receiveBuffer, offset, responseData.length);
            } else {
                receiveBuffer = null;
                receivedLength = 0;
                return;
            }
        }

        // After the checksum matches, a status-0 reply for the same command and sub-command is
        // queued before dispatch. A mismatch queues status 3 and arms the 10 s write timeout.
        // Either reply goes through sendCommand, so it gets its own checksum.
        if (receiveBuffer != null && receivedLength == receiveBuffer.length) {
            receivedLength = 0;
            int sum = 0;
            for (int i = 0; i < receiveBuffer.length; i++) {
                if (i == 3) continue;
                sum += receiveBuffer[i];
            }
            byte check = (byte) (sum & 0xFF);

            if (receiveBuffer[3] == check) {
                //校验通过，回复 ACK
                sendCommand(BleProtocol.buildResponse(receiveBuffer[4], receiveBuffer[6], 0));

                //开始解析
                switch (receiveBuffer[4]) {
                    // Needs at least 15 bytes. Byte 5 becomes the global protocol version, and
                    // bytes 9–14 hold the base flags. Each later byte is read only if the packet
                    // reaches it; otherwise fixed defaults apply, mostly false.
                    case BleProtocol.DEVICE_FUNCTION_ID:
                        if (receiveBuffer.length < 15) {
                            break;
                        }
                        BleDeviceConfig.PROTOCOL_VERSION = receiveBuffer[5];
                        Logger.debug("DEVICE_VERSION: " + BleDeviceConfig.PROTOCOL_VERSION);
                        DeviceFunBean deviceFunBean = new DeviceFunBean();
                        deviceFunBean.setHaveGSenor(receiveBuffer[9] == 1);
                        // Protocol 0 stores byte 10 whole as the sensor function. Later versions
                        // read bits: bit 6 step setting, bit 1 picks function 2 or else 1, bit 7
                        // sleep setting.
                        if (receiveBuffer[5] == 0x00) {
                            deviceFunBean.setGSenorFun(receiveBuffer[10]);
                        } else {
                            // 解析组合功能位（V1及以上版本）
                            if ((receiveBuffer[10] >> 6 & 0x01) == 1)
                                deviceFunBean.setStepSetting(1);
                            if (((receiveBuffer[10] >> 1 & 0x01) == 1)) {
                                deviceFunBean.setGSenorFun(2);
                            } else {
                                deviceFunBean.setGSenorFun(1);
                            }
                            if ((receiveBuffer[10] >> 7 & 0x01) == 1)
                                deviceFunBean.setSleepSetting(1);
                        }
                        deviceFunBean.setHaveHr(receiveBuffer[11] == 1);
                        deviceFunBean.setHrFun(receiveBuffer[12]);
                        deviceFunBean.setHaveGps(receiveBuffer[13] == 1);
                        deviceFunBean.setGpsFun(receiveBuffer[14]);
                        // 检查数组长度，防止溢出
                        if (receiveBuffer.length >= 17) {
                            deviceFunBean.setHaveSedentary((receiveBuffer[15] & 0x80) == 0x80);//久坐提醒
                            deviceFunBean.setHave24Setting((receiveBuffer[15] & 0x40) == 0x40);//是否开启24小时心率测量功能
                            deviceFunBean.setHaveCarousel((receiveBuffer[15] & 0x20) == 0x20);//是否开启多功能表盘轮播功能
                            deviceFunBean.setSupportContact((receiveBuffer[15] & 0x10) == 0x10);//是否开启支持表端联系人功能

                            // Low nibble of byte 15; 0 and 1 both map to platform 1. Example: 0x93
                            // sets sedentary (0x80) and contact (0x10) and gives platform 3.
                            int platformType = receiveBuffer[15] & 0x0F;
                            if (platformType == 0 || platformType == 1) {
                                deviceFunBean.setPlatform(1);
                            } else {
                                deviceFunBean.setPlatform(receiveBuffer[15] & 0x0F);
                            }

                            // Masking with 0xFF before the shift keeps bit 7 as 0 or 1; (byte)
                            // 0x80 >> 7 without the mask would give -1. Shape is therefore 1 or 2.
                            int shape = (receiveBuffer[16] & 0xFF) >> 7;
                            deviceFunBean.setDeviceShape(shape + 1);

                            deviceFunBean.setSupportOta((receiveBuffer[16] & 0x40) == 0x40);//是否支持OTA（1：支持 0：不支持）
                            deviceFunBean.setSupportQrCode((receiveBuffer[16] & 0x20) == 0x20);//是否支持二维码的显示（1：支持 0：不支持）
                            deviceFunBean.setSupportRaiseToWakeTimeSet((receiveBuffer[16] & 0x08) == 0x08);//是否支持抬腕亮屏时间设置（1：支持 0：不支持）
                            deviceFunBean.setNewMessageProtocol((receiveBuffer[16] & 0x04) == 0x04);//是否支持使用新的消息协议，包括新的消息类型和新的消息设置
                            deviceFunBean.setSupportAlarm((receiveBuffer[16] & 0x02) == 0x02);//是否支持闹钟功能以及闹钟个数上报
                        } else {
                            deviceFunBean.setHaveSedentary(false);
                            deviceFunBean.setHave24Setting(false);
                            deviceFunBean.setHaveCarousel(false);
                            deviceFunBean.setSupportContact(false);
                            deviceFunBean.setPlatform(1);
                            deviceFunBean.setDeviceShape(1);
                            deviceFunBean.setSupportOta(false);
                            deviceFunBean.setSupportQrCode(false);
                            deviceFunBean.setSupportRaiseToWakeTimeSet(false);
                            deviceFunBean.setNewMessageProtocol(false);
                            deviceFunBean.setSupportAlarm(false);
                        }

                        if (receiveBuffer.length >= 18) {
                            deviceFunBean.setSupportWatchFaceSet((receiveBuffer[17] & 0x80) == 0x80);
                            deviceFunBean.setSupportWatchFaceCustomize((receiveBuffer[17] & 0x40) == 0x40);
                            deviceFunBean.setSupportWatchFacePush((receiveBuffer[17] & 0x20) == 0x20);
                            deviceFunBean.setDeviceResolutionRatio(receiveBuffer[17] & 0x0F);
                        } else {
                            deviceFunBean.setSupportWatchFaceSet(false);
                            deviceFunBean.setSupportWatchFaceCustomize(false);
                            deviceFunBean.setSupportWatchFacePush(false);
                            deviceFunBean.setDeviceResolutionRatio(0);
                        }

                        if (receiveBuffer.length >= 19) {
                            deviceFunBean.setSupportDND((receiveBuffer[18] & 0x80) == 0x80);
                            deviceFunBean.setSupportUnitSetting((receiveBuffer[18] & 0x40) == 0x40);
                            deviceFunBean.setSupportProfileSetting((receiveBuffer[18] & 0x20) == 0x20);
                            deviceFunBean.setSupport7Weather((receiveBuffer[18] & 0x10) == 0x10);
                            deviceFunBean.setSupport20Notification((receiveBuffer[18] & 0x08) == 0x08);
                            deviceFunBean.setLanguage5Bytes((receiveBuffer[18] & 0x04) == 0x04);
                            deviceFunBean.setSupportHid((receiveBuffer[18] & 0x02) == 0x02);
                            deviceFunBean.setSupportSos((receiveBuffer[18] & 0x01) == 0x01);
                        } else {
                            deviceFunBean.setSupportDND(false);
                            deviceFunBean.setSupportUnitSetting(false);
                            deviceFunBean.setSupportProfileSetting(false);
                            deviceFunBean.setSupport7Weather(false);
                            deviceFunBean.setSupport20Notification(false);
                            deviceFunBean.setLanguage5Bytes(false);
                            deviceFunBean.setSupportHid(false);
                            deviceFunBean.setSupportSos(false);
                        }

                        // Top two bits of byte 19, giving 0–3.
                        if (receiveBuffer.length >= 20) deviceFunBean.setNfcFlag((receiveBuffer[19] & 0xC0) >> 6);
                        else deviceFunBean.setNfcFlag(0);

                        if (receiveBuffer.length >= 21) deviceFunBean.setCodeFormat(receiveBuffer[20]);
                        else deviceFunBean.setCodeFormat(0);

                        if (receiveBuffer.length >= 22) {
                            deviceFunBean.setCustomDevice((receiveBuffer[21] & 0x80) == 0x80);
                            deviceFunBean.setSupportNewWeather((receiveBuffer[21] & 0x40) == 0x40);
                            deviceFunBean.setPairing((receiveBuffer[21] & 0x10) == 0x10);
                        } else {
                            deviceFunBean.setCustomDevice(false);
                            deviceFunBean.setSupportNewWeather(false);
                            deviceFunBean.setPairing(false);
                        }

                        // Inverted sense: the flag is true when bit 7 is clear, and short packets
                        // also default to true.
                        if (receiveBuffer.length >= 23) deviceFunBean.setGluRecord((receiveBuffer[22] & 0x80) >> 7 == 0x00);
                        else deviceFunBean.setGluRecord(true);

                        if (receiveBuffer.length >= 25) {
                            deviceFunBean.setSupportBleNotification((receiveBuffer[24] & 0x40) == 0x40);
                            //是否支持BIN表盘采用BMP图片RGB565格式（见byte20值==8）
                            if (deviceFunBean.getCodeFormat() == 8) {
                                deviceFunBean.setIs565Bmp((receiveBuffer[24] & 0x10) == 0x10);
                                deviceFunBean.setIs8Bytes((receiveBuffer[24] & 0x08) == 0x08);
                                deviceFunBean.setBinPreviewFlag((receiveBuffer[24] & 0x04) == 0x04);
                            }
                            deviceFunBean.setSupportDiyOnlineWpaper((receiveBuffer[24] & 0x02) == 0x02);//是否支持DIY在线壁纸
                            deviceFunBean.setSupportDiyRdefault((receiveBuffer[24] & 0x01) == 0x01);//是否支持DIY模板
                        } else {
                            deviceFunBean.setSupportBleNotification(false);
                            deviceFunBean.setIs565Bmp(false);
                            deviceFunBean.setIs8Bytes(false);
                            deviceFunBean.setBinPreviewFlag(true);
                            deviceFunBean.setSupportDiyOnlineWpaper(false);
                            deviceFunBean.setSupportDiyRdefault(false);
                        }

                        if (receiveBuffer.length >= 26) {
                            deviceFunBean.setOTA((receiveBuffer[25] & 0x80) == 0x80);
                            deviceFunBean.setSupportUserName((receiveBuffer[25] & 0x40) == 0x40);
                            deviceFunBean.setGlsSync((receiveBuffer[25] & 0x20) == 0x20);
                            deviceFunBean.setDrinkWater((receiveBuffer[25] & 0x10) == 0x10);
                        } else {
                            deviceFunBean.setOTA(false);
                            deviceFunBean.setSupportUserName(false);
                            deviceFunBean.setGlsSync(false);
                            deviceFunBean.setDrinkWater(false);
                        }

                        if (receiveBuffer.length >= 30) {
                            deviceFunBean.setIs5610AlgSleep((receiveBuffer[29] & 0x02) == 0x02);
                            deviceFunBean.setSupportSedentary30((receiveBuffer[29] & 0x20) == 0x20);
                        } else {
                            deviceFunBean.setIs5610AlgSleep(false);
                            deviceFunBean.setSupportSedentary30(false);
                        }

                        if (receiveBuffer.length >= 31) {
                            deviceFunBean.setRem2Light5610((receiveBuffer[30] & 0x40) == 0x40);
                            // Inverted like the glucose flag: true when bit 2 is clear, and true
                            // by default for short packets.
                            deviceFunBean.setTakePhoto((receiveBuffer[30] & 0x04) != 0x04);
                        } else {
                            deviceFunBean.setRem2Light5610(false);
                            deviceFunBean.setTakePhoto(true);
                        }

                        if (receiveBuffer.length >= 32) {
                            deviceFunBean.setSleepMonitor((receiveBuffer[31] & 0x80) == 0x80);
                        } else {
                            deviceFunBean.setSleepMonitor(false);
                        }

                        deviceFunBean.setWakeMergeLight5610(receiveBuffer.length >= 36 && (receiveBuffer[35] & 0x20) == 0x20);

                        Logger.info("手表功能信息: " + JsonUtils.toJson(deviceFunBean) + "  dataStatus： " + dataStatus);
                        BleDeviceConfig.deviceFun = deviceFunBean;
                        // Bind is sent only during the handshake and only for protocol version 1
                        // or higher; for version 0 this handler sends nothing more here.
                        if (dataStatus == DataStatus.SYNCHRONIZE && BleDeviceConfig.PROTOCOL_VERSION >= 1) {
                            sendCommand(buildBindCommand());
                        }
                        break;
                    case BleProtocol.BIND_DEVICE_ID:
                        // Needs at least 10 bytes for the bind result in byte 9. The handshake
                        // then continues with a time-zone command (version ≥ 1) or a direct time
                        // set (version 0). The last byte is read as battery.
                        if (receiveBuffer.length < 10) {
                            break;
                        }
                        BleDataProcessing.getInstance().setBindInfo(receiveBuffer[9]);
                        if (BleDeviceConfig.PROTOCOL_VERSION >= 1) {
                            WriteCommandToBle.setTimeZone(TimeZoneUtils.getTimeZone());
                        } else {
                            WriteCommandToBle.setDeviceTime();
                        }
                        BleDataProcessing.getInstance().parseDeviceBattery(receiveBuffer[receiveBuffer.length - 1]);
                        break;
                    case BleProtocol.BATTERY_ID:
                        BleDataProcessing.getInstance().parseDeviceBattery(receiveBuffer[receiveBuffer.length - 1]);
                        break;
                    // Only the sub-command byte is passed on.
                    case 7:
                        BleDataProcessing.getInstance().parseControlCommand(receiveBuffer[6]);
                        break;
                    case BleProtocol.SETTING_ID:
                        BleDataProcessing.getInstance().parseSettingInfo(receiveBuffer);
                        break;
                    // Sub-command 3 ends a sync: the sync timeout is cancelled and dataStatus is
                    // set straight to IDLE, without clearing the queue.
                    case BleProtocol.SYNC_ID: {
                        BleDataProcessing.getInstance().parseSyncInfo(receiveBuffer[6]);
                        if (receiveBuffer[6] == 3) {
                            handler.removeCallbacks(syncTimeoutRunnable);
                            dataStatus = DataStatus.IDLE;
                        }
                        break;
                    }
                    case BleProtocol.SPORTS_DATA_ID:
                        BleDataProcessing.getInstance().parseSportData(receiveBuffer);
                        break;
                    case BleProtocol.COMMAND_ID_DRINK_REMINDER:
                        BleDataProcessing.getInstance().parseDrinkWaterData(receiveBuffer);
                        break;
                    case BleProtocol.HEALTH_DATA_ID:
                        BleDataProcessing.getInstance().parseHealthData(receiveBuffer);
                        break;
                    case BleProtocol.FIRMWARE_ID:
                        // 固件数据解析
                        BleDataProcessing.getInstance().parseFirmwareData(receiveBuffer);
                        break;
                    // The payload from byte 9 onward is handed over with the sub-command. For
                    // sub-command 9, DIY dial info is requested only if the stored function info
                    // allows customizing.
                    case BleProtocol.WATCH_FACE_ID: {
                        // 表盘信息
                        if (receiveBuffer.length < 9) {
                            break;
                        }
                        byte[] watchFaceData = new byte[receiveBuffer.length - 9];
                        System.arraycopy(receiveBuffer, 9, watchFaceData, 0, receiveBuffer.length - 9);
                        BleDataProcessing.getInstance().handleWatchFaceInfo(receiveBuffer[6], watchFaceData);
                        switch (receiveBuffer[6]) {
                            case 5: {
                                DataStatus status = DataStatus.SYNCHRONIZE;
                                break;
                            }
                            case 6: {
                                if (receiveBuffer.length > 9) {
                                    byte watchFaceIndex = receiveBuffer[9];
                                }
                                break;
                            }
                            case 9: {
                                DeviceFunBean deviceFun = BleDeviceConfig.deviceFun;
                                if (deviceFun != null && deviceFun.isSupportWatchFaceCustomize()) {
                                    WriteCommandToBle.requestDiyDialInfo();
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case BleProtocol.COMMAND_ID_OTA_NEW:
                        // Sub-command 2 carries a status byte at index 9; any other sub-command,
                        // or a packet of 7 bytes or fewer, is read as an info reply. The info path
                        // logs a version string and name, each read from a length byte followed by
                        // that many bytes, catching any read errors.
                        if (receiveBuffer.length <= 7 || receiveBuffer[6] != 0x02) {
                            // index[13] 是版本号长度，之后是版本号字符串，再之后是名称长度和名称
                            if (receiveBuffer.length >= 13) {
                                try {
                                    byte[] bytes = new byte[receiveBuffer[13]];
                                    System.arraycopy(receiveBuffer, 14, bytes, 0, bytes.length);
                                    String newFString = new String(bytes);
                                    Logger.debug("versionBytes: " + newFString);

                                    byte[] byteName = new byte[receiveBuffer[14 + receiveBuffer[13]]];
                                    System.arraycopy(receiveBuffer, 15 + receiveBuffer[13], byteName, 0,
                                            receiveBuffer[14 + receiveBuffer[13]]);
                                    String name = new String(byteName);
                                    Logger.debug("name: " + name);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // The hex form of bytes 9 to the end, uppercased, is kept as
                                // otaUniqueCode and given to the OTA listener.
                                byte[] bytes = Arrays.copyOfRange(receiveBuffer, 9, receiveBuffer.length);
                                String otaUniqueCode = ByteUtils.bytesToHex(bytes, false).toUpperCase();
                                Logger.debug("otaUniqueCode: " + otaUniqueCode);
                                BleDeviceConfig.otaUniqueCode = otaUniqueCode;
                                if (BleDataProcessing.getInstance().getOtaUpgradeListener() != null)
                                    BleDataProcessing.getInstance().getOtaUpgradeListener().ready(otaUniqueCode);
                            }
                        } else {
                            // Status callbacks are posted to the main looper. Byte 9 values 1, 2
                            // and 3 map to otaStatus 2, 4 and 3; packets of 9 bytes or fewer are
                            // read as 0 and only logged.
                            Handler handlerOta = new Handler(Looper.getMainLooper());
                            switch (receiveBuffer.length > 9 ? receiveBuffer[9] : 0) {
                                case 1:
                                    if (BleDataProcessing.getInstance().getOtaUpgradeListener() != null) {
                                        handlerOta.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                BleDataProcessing.getInstance().getOtaUpgradeListener().otaStatus(2);
                                            }
                                        });
                                    }
                                    break;
                                case 2:
                                    if (BleDataProcessing.getInstance().getOtaUpgradeListener() != null) {
                                        handlerOta.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                BleDataProcessing.getInstance().getOtaUpgradeListener().otaStatus(4);
                                            }
                                        });
                                    }
                                    break;
                                case 3:
                                    if (BleDataProcessing.getInstance().getOtaUpgradeListener() != null) {
                                        handlerOta.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                BleDataProcessing.getInstance().getOtaUpgradeListener().otaStatus(3);
                                            }
                                        });
                                    }
                                    break;
                                default:
                                    Logger.debug("COMMAND_ID_OTA_NEW: 开始升级");
                                    break;
                            }
                        }
                        break;
                    case -14:
                        BleDataProcessing.getInstance().parseCustomInfo(receiveBuffer);
                        break;
                }
                // Cleared only after dispatch, so the next notification is taken as a new packet
                // header.
                receiveBuffer = null;
            } else {
                // 校验失败，回复失败应答
                sendCommand(BleProtocol.buildResponse(receiveBuffer[4], receiveBuffer[6], 3));
                receiveBuffer = null;
                startWriteTimeout();
            }
        }
    }

    /**
     * 处理收到的 ACK 应答
     */
    private void handleAckResult(byte[] ackPacket) {
        // ACK frames use the same offsets as data frames, with the result code in byte 9.
        byte cmdId = ackPacket[4];
        byte subCmd = ackPacket[6];

        switch (cmdId) {
            case BleProtocol.WEATHER_INFO_ID:
                BleDataProcessing.getInstance().settingResult(SetCallbackStatus.SET_WEATHER_INFO, ackPacket[9]);
                break;
            case BleProtocol.SETTING_ID:
                BleDataProcessing.getInstance().settingResult(subCmd, ackPacket[9]);
                // During the handshake, the ACK for the time-sync setting is the last step: status
                // returns to IDLE, listeners hear of the bind, and the device name and address are
                // saved as bound under "DEVICE_INFO".
                if (subCmd == BleProtocol.SETTING_SYNC_TIME && dataStatus == DataStatus.SYNCHRONIZE) {
                    dataStatus = DataStatus.IDLE;
                    ConnectionNotifier.notifyBindSuccess();
                    DeviceBean deviceBean = new DeviceBean(BleManager2.getInstance().getDeviceName(), BleManager2.getInstance().getDeviceAddress());
                    deviceBean.setBandle(true);
                    PrefsUtil.put(BleManager.getInstance().getContext(), "DEVICE_INFO", deviceBean);
                }
                break;
            // The result in byte 9 is reported as the drink-reminder setting result.
            case 33:
                BleDataProcessing.getInstance().settingResult(SetCallbackStatus.SET_DRINK_REMINDER, ackPacket[9]);
                break;
            case BleProtocol.BIND_DEVICE_ID:
                // Sub-command 1 on the bind command is handled as an unbind.
                if (subCmd == 0x01) {
                    BleDataProcessing.getInstance().deviceUnbind();
                }
                break;
            case BleProtocol.TIME_ZONE_ID:
                // The time-zone ACK moves the handshake to setting the device time; outside
                // SYNCHRONIZE it does nothing.
                if (dataStatus == DataStatus.SYNCHRONIZE) {
                    WriteCommandToBle.setDeviceTime();
                }
                break;
        }
    }

    /**
     * 构造绑定指令(随机ID)
     */
    private byte[] buildBindCommand() {
        // The code is created once and then reused, so the device gets the same bind code on every
        // connection.
        String bindCode = (String) PrefsUtil.get(BleManager.getInstance().getContext(), BIND_CODE_KEY, "");
        // TextUtils.isEmpty covers both null and an empty stored value. In that case 8 lowercase
        // hex characters from a random UUID are stored before they are used.
        if (TextUtils.isEmpty(bindCode)) {
            bindCode = UUID.randomUUID().toString().replace("-", "").substring(0, 8);
            PrefsUtil.put(BleManager.getInstance().getContext(), BIND_CODE_KEY, bindCode);
        }
        // The hex characters are ASCII, so the payload is 8 bytes, one per character.
        return BleProtocol.buildPacket(BleProtocol.BIND_DEVICE_ID, BleProtocol.DEFAULT_KEY, bindCode.getBytes());
    }
}
