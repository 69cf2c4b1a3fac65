/*
 * Decodes byte frames received from a Bluetooth wearable into bean objects and hands them to
 * whichever listeners the app has registered. A single shared instance comes from getInstance, and
 * listeners are attached through the setters. The package-level parse methods take a whole frame,
 * usually branch on the type byte at offset 6, and read their payload from offset 9 onward.
 * Several results are also written to static fields of BleDeviceConfig before any callback runs,
 * so they stay readable with no listener set. Parsers that walk many records cap the claimed
 * record count with boundedCount, so a short frame yields fewer records instead of a read past the
 * end.
 */
package com.brirolor.blelib.bledata;

import com.brirolor.blelib.BleDeviceConfig;
import com.brirolor.blelib.BleManager;
import com.brirolor.blelib.bean.BloodOxygenBean;
import com.brirolor.blelib.bean.BloodOxygenData;
import com.brirolor.blelib.bean.BloodPressureBean;
import com.brirolor.blelib.bean.BloodPressureData;
import com.brirolor.blelib.bean.CustomizeWatchFaceBean;
import com.brirolor.blelib.bean.DayStepBean;
import com.brirolor.blelib.bean.DeviceDateBean;
import com.brirolor.blelib.bean.DialInfoListener;
import com.brirolor.blelib.bean.DrinkWaterBean;
import com.brirolor.blelib.bean.HeartRateBean;
import com.brirolor.blelib.bean.HeartRateData;
import com.brirolor.blelib.bean.SleepCwmBean;
import com.brirolor.blelib.bean.SleepPartData;
import com.brirolor.blelib.bean.SleepResultBean;
import com.brirolor.blelib.bean.WatchFaceBean;
import com.brirolor.blelib.bluetooth.BleManager2;
import com.brirolor.blelib.listener.CustomInfoChangeListener;
import com.brirolor.blelib.listener.OTAUpgradeListener;
import com.brirolor.blelib.listener.OnBindDeviceListener;
import com.brirolor.blelib.listener.OnDataChangeListener;
import com.brirolor.blelib.listener.OnFindPhoneListener;
import com.brirolor.blelib.listener.OnRemoteCameraListener;
import com.brirolor.blelib.listener.OnSettingInfoChangeListener;
import com.brirolor.blelib.listener.OnSettingResultListener;
import com.brirolor.blelib.listener.OnWatchFaceInfoListener;
import com.brirolor.blelib.listener.SyncStateListener;
import com.brirolor.blelib.util.JsonUtils;
import com.cyravia.blessed.ConnectionState;

import com.brirolor.blelib.util.ByteUtils;
import com.brirolor.blelib.util.DeviceDateParser;
import com.brirolor.blelib.util.Logger;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Each frame is parsed and delivered synchronously on the caller's thread; nothing here queues or
 * caches results beyond the BleDeviceConfig fields it assigns.
 */
public class BleDataProcessing {
    /**
     * Created lazily by getInstance and then reused for the life of the process, so every
     * registered listener lives on this one object.
     */
    private static BleDataProcessing mInstance = null;
    /**
     * Each listener field holds at most one listener; a setter call replaces the previous one, and
     * a null field means that event's callback is skipped.
     */
    private OnSettingInfoChangeListener onSettingInfoChangeListener = null;
    private OnFindPhoneListener onFindPhoneListener = null;
    private OnRemoteCameraListener onRemoteCameraListener = null;
    private OnBindDeviceListener onBindDeviceListener = null;
    private OnDataChangeListener onDataChangeListener = null;
    private SyncStateListener syncStateListener = null;
    private OnSettingResultListener onSettingResultListener = null;
    private CustomInfoChangeListener customInfoChangeListener = null;
    private OnWatchFaceInfoListener onWatchFaceInfoListener=null;
    /**
     * Kept here and returned by getOtaUpgradeListener, so other classes can reach the listener the
     * app registered on this shared instance.
     */
    private OTAUpgradeListener otaUpgradeListener;
    private DialInfoListener dialInfoListener=null;

    /**
     * Unpacks a 16-bit packed date: bits 6..1 of the first byte are the year offset from 2000
     * (range 2000-2063, bit 7 ignored). Bit 0 of the first byte and the top three bits of the
     * second give the month, and the low five bits of the second give the day. For example, a
     * first byte of 0x31 gives year offset 24 and contributes 8 to the month.
     */
    private String getDateStr(byte[] date) {
        // Anything other than exactly two bytes yields an empty string rather than an exception.
        if (date == null || date.length != 2) {
            return "";
        }
        return String.format(Locale.ENGLISH, "%04d-%02d-%02d",
                2000 + ((date[0] & 0x7F) >> 1), ((date[0] & 1) << 3) + ((date[1] & 0xE0) >> 5), date[1] & 0x1F);
    }

    /**
     * Returns the smaller of the count the frame claims and the number of whole units of unitSize
     * bytes that fit after offset. For example, a 40-byte frame with offset 13 and unit 8 has 27
     * bytes, so only 3 whole units; a claimed count of 5 becomes 3. unitSize must not be zero.
     */
    private int boundedCount(byte[] datas, int count, int offset, int unitSize) {
        int available = datas.length - offset;
        // Guards an offset at or past the end, where the division below would give zero or a
        // negative count.
        if (available <= 0) {
            return 0;
        }
        return Math.min(count, available / unitSize);
    }

    /**
     * Double-checked creation: the outer null test avoids locking on every call, and the inner
     * test stops two threads that both saw null from each building an instance.
     */
    public static BleDataProcessing getInstance() {
        if (mInstance == null) {
            synchronized (BleDataProcessing.class) {
                if (mInstance == null) {
                    mInstance = new BleDataProcessing();
                }
            }
        }
        return mInstance;
    }


    /**
     * Expands a bitmask into language codes, reading each byte from its high bit down; bit j of
     * byte i becomes code 8*i+j. For example, bytes 0x80,0x01 give [0, 15]. A null input or more
     * than four bytes returns an empty list.
     */
    private List<Integer> getLanguage(byte... src) {
        List<Integer> languageList = new ArrayList<>();
        if (src == null || src.length > 4) {
            return languageList;
        }
        for (int i = 0; i < src.length; i++) {
            for (int j = 0; j < 8; j++) {
                // Masking with 1 after the shift makes the test correct for negative bytes, whose
                // sign bits spread right on >>.
                if (((src[i] >> (7 - j)) & 0x1) == 1) {
                    languageList.add(8 * i + j);
                }
            }
        }
        return languageList;
    }

    private void parseSettingDND(byte[] value) {
        byte startHour = value[10];
        byte startMinute = value[11];
        byte endHour = value[12];
        byte endMinute = value[13];
    }

    /**
     * Parses a sleep payload already cut from its frame by parseSportData case 16. Variable units
     * come first and fixed units second, all into one SleepCwmBean. Parsing of each section stops
     * at the first unit that no longer fits in the array.
     */
    private void receive5610SleepData(byte[] datas) {
        //Date(2Byte) | variable unit count(1Byte) | fixed unit count(1Byte) | variable units: startTime(2Byte) endTime(2Byte) sleepType(1Byte) | fixed units: startTime(2Byte) endTime(2Byte)
        Logger.info("5610SleepData：" + ByteUtils.toHexString(datas));
        // Four bytes are the minimum for the date and the two unit counts.
        if (datas == null || datas.length < 4) {
            return;
        }
        // The date here goes through DeviceDateParser and is set from getFormatDate, not through
        // getDateStr as the other parsers do.
        DeviceDateBean date = DeviceDateParser.parse(new byte[]{datas[0], datas[1]});
        SleepCwmBean sleepBean = new SleepCwmBean();
        sleepBean.setDate(date.getFormatDate());
        List<SleepPartData> sleepPartDataList = new ArrayList<>();
        // Masking makes both counts unsigned (0-255), so a count byte above 0x7F is not read as
        // negative and the loops still run.
        int varLength = datas[2] & 0xFF;
        int constLength = datas[3] & 0xFF;
        int startIndex = 4;
        for (int i = 0; i < varLength; i++) {
            // A variable unit is 5 bytes, so this stops before reading a partial unit.
            if (startIndex + 5 > datas.length) {
                break;
            }
            SleepPartData sleepPartData = new SleepPartData();
            int startTime = ByteUtils.twoBytesToInt(datas[startIndex], datas[startIndex + 1]);
            sleepPartData.setStartTime(startTime);
            startIndex += 2;
            int endTime = ByteUtils.twoBytesToInt(datas[startIndex], datas[startIndex + 1]);
            sleepPartData.setEndTime(endTime);
            startIndex += 2;
            // An end at or before the start is taken as crossing midnight, adding a day of
            // minutes. For example, start 1380 and end 60 give end 1500 and a duration of 120;
            // equal start and end give 1440.
            if (endTime <= startTime) {
                endTime += (60 * 24);
            }
            int time = endTime - startTime;
            sleepPartData.setTime(time);

            int sleepType = datas[startIndex] & 0xFF;
            startIndex += 1;
            // These remaps depend on per-device feature flags in BleDeviceConfig.deviceFun, so the
            // same byte can produce different types on different devices.
            if (sleepType == 3 && BleDeviceConfig.deviceFun.isRem2Light5610()) {
                //将REM转为浅睡
                sleepType = 1;
            } else if (sleepType == 5 && BleDeviceConfig.deviceFun.isWakeMergeLight5610()) {
                //将起床转为浅睡
                sleepType = 1;
            }
            // The cursor has already moved past this unit's 5 bytes before the skip, so dropping a
            // unit typed 0 or 4 keeps later units aligned.
            if (sleepType == 10000 || sleepType == 4 || sleepType <= 0) {
                continue;
            }
            sleepPartData.setType(sleepType);
            sleepPartDataList.add(sleepPartData);
        }

        for (int i = 0; i < constLength; i++) {
            // A fixed unit is 4 bytes with no type byte; it starts wherever the variable section's
            // cursor stopped.
            if (startIndex + 4 > datas.length) {
                break;
            }
            SleepPartData sleepPartData = new SleepPartData();
            int startTime = ByteUtils.twoBytesToInt(datas[startIndex], datas[startIndex + 1]);
            sleepPartData.setStartTime(startTime);
            startIndex += 2;
            int endTime = ByteUtils.twoBytesToInt(datas[startIndex], datas[startIndex + 1]);
            sleepPartData.setEndTime(endTime);
            startIndex += 2;
            if (endTime <= startTime) {
                endTime += (60 * 24);
            }
            int time = endTime - startTime;
            sleepPartData.setTime(time);
            // 10000 lies outside the 0-255 range of a type byte, so fixed units can't be confused
            // with any variable unit type.
            int sleepType = 10000;
            sleepPartData.setType(sleepType);
            sleepPartDataList.add(sleepPartData);
        }
        sleepBean.setPartList(sleepPartDataList);
        Logger.info("Sleep: " + JsonUtils.toJson(sleepBean));
        if (onDataChangeListener != null) {
            onDataChangeListener.sleepCwmDataResult(sleepBean);
        }
    }

    /**
     * The unbind-success callback fires before any disconnect attempt, so it also fires when no
     * link is up. The disconnect runs when BleManager reports connected or BleManager2 reports a
     * connection still in progress.
     */
    public void deviceUnbind() {
        if (onBindDeviceListener != null) {
            onBindDeviceListener.onUnbindSuccess();
        }
        if (BleManager.getInstance().isConnect() || BleManager2.getInstance().getConnectionState() == ConnectionState.CONNECTING) {
            BleManager2.getInstance().disconnect();
        }
    }

    public DialInfoListener getDialInfoListener() {
        return dialInfoListener;
    }

    public OTAUpgradeListener getOtaUpgradeListener() {
        return otaUpgradeListener;
    }

    /**
     * Handles two watch-face replies, cmd 9 (dial list) and cmd 5 (custom dial settings); other
     * cmd values do nothing. Any exception, such as an index past a short array, is caught and
     * printed. A frame that fails before the assignment leaves the BleDeviceConfig bean unchanged.
     */
    void handleWatchFaceInfo(byte cmd, byte[] datas) {
        switch (cmd) {
            case 9:
                try {
                    WatchFaceBean bean = new WatchFaceBean();
                    // Layout for cmd 9: the dial count at 0, the current dial code at 1-2, then
                    // two big-endian bytes per code from index 3. For example, a count of 2 puts
                    // the codes at 3-4 and 5-6.
                    bean.setNum(datas[0]);
                    bean.setCurrentCode((datas[1] & 0xFF) << 8 | datas[2] & 0xFF);
                    int[] codes = new int[bean.getNum()];
                    for (int i = 0; i < bean.getNum(); i++) {
                        codes[i] = (datas[3 + i * 2] & 0xFF) << 8 | datas[4 + i * 2] & 0xFF;
                    }
                    bean.setWatchFaceCodeArr(codes);
                    // Both sizes are read as 32-bit big-endian values from the last eight bytes,
                    // so their position doesn't depend on the dial count. The long cast keeps a
                    // top byte of 0x80 or more from turning negative; bytes 00 01 00 00 give
                    // 65536.
                    bean.setDefaultPaperSize(((long) (datas[datas.length - 8] & 0xFF) << 24) | (((datas[datas.length - 7] & 0xFF)) << 16) | (((datas[datas.length - 6] & 0xFF)) << 8) | (((datas[datas.length - 5] & 0xFF))));
                    bean.setDefaultDialSize(((long) (datas[datas.length - 4] & 0xFF) << 24) | (((datas[datas.length - 3] & 0xFF)) << 16) | (((datas[datas.length - 2] & 0xFF)) << 8) | (((datas[datas.length - 1] & 0xFF))));
                    Logger.debug("WatchFaceBean: " + bean.toString());
                    // Stored globally before the callback, so a listener can read it back from
                    // BleDeviceConfig.
                    BleDeviceConfig.watchFaceBean = bean;
                    if (onWatchFaceInfoListener != null) {
                        onWatchFaceInfoListener.OnWatchFaceInfo(bean);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 5:
                try {
                    CustomizeWatchFaceBean bean = new CustomizeWatchFaceBean();
                    // Cmd 5 uses a fixed 11-byte layout: four 16-bit big-endian fields, then three
                    // single signed bytes.
                    bean.setFaceCode((datas[0] & 0xFF) << 8 | datas[1] & 0xFF);
                    bean.setTimeX((datas[2] & 0xFF) << 8 | datas[3] & 0xFF);
                    bean.setTimeY((datas[4] & 0xFF) << 8 | datas[5] & 0xFF);
                    bean.setColor((datas[6] & 0xFF) << 8 | datas[7] & 0xFF);
                    bean.setAboveTime(datas[8]);
                    bean.setBelowTime(datas[9]);
                    bean.setBgUpdate(datas[10]);
                    Logger.debug("CustomizeWatchFaceBean: " + bean.toString());
                    BleDeviceConfig.customizeWatchFaceBean = bean;
                    if (onWatchFaceInfoListener != null) {
                        onWatchFaceInfoListener.OnWatchFaceInfo(bean);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Only codes 0x00-0x03 map to a callback; any other code matches no case and is ignored.
     */
    void parseControlCommand(byte cmd) {
        switch (cmd) {
            case 0x00:
                //查找手机
                if (onFindPhoneListener != null) {
                    onFindPhoneListener.onFindPhone();
                }
                break;
            case 0x01:
                //开启相机通知
                if (onRemoteCameraListener != null) {
                    onRemoteCameraListener.onOpenCamera();
                }
                break;
            case 0x02:
                //开启拍照通知
                if (onRemoteCameraListener != null) {
                    onRemoteCameraListener.onTakePicture();
                }
                break;
            case 0x03:
                //关闭相机通知
                if (onRemoteCameraListener != null) {
                    onRemoteCameraListener.onCloseCamera();
                }
                break;
        }
    }

    /**
     * The custom payload is everything after a 9-byte header, and byte 6 is passed along as its
     * type. A frame of 10 bytes or fewer passes null; a 12-byte frame passes the 3 bytes at 9-11.
     * The frame still needs at least 7 bytes for the type read.
     */
    void parseCustomInfo(byte[] datas) {
        byte[] customBytes;
        if (datas.length < 10) {
            customBytes = null;
        } else {
            customBytes = new byte[datas.length - 9];
            System.arraycopy(datas, 9, customBytes, 0, datas.length - 9);
        }
        if (customInfoChangeListener != null) {
            customInfoChangeListener.onCustomInfoChange(datas[6], customBytes);
        }
    }

    public void parseDeviceBattery(byte value) {
        // Masking gives 0-255 instead of a negative value for bytes above 0x7F.
        int battery = value & 0xFF;
        // Written globally before the callback, so the listener and later readers see the same
        // value.
        BleDeviceConfig.DEVICE_BATTERY = battery;
        if (onDataChangeListener != null) {
            onDataChangeListener.deviceBattery(battery);
        }
    }

    /**
     * Reads six settings from fixed offsets 9-14, so the frame needs at least 15 bytes. The
     * interval byte counts 15-minute steps; for example, 4 gives 60.
     */
    public void parseDrinkWaterData(byte[] value) {
        Logger.info("NotifyOrWriteUtils:喝水提醒接收成功");
        DrinkWaterBean drinkWaterBean = new DrinkWaterBean();
        drinkWaterBean.setLunchBreak(value[9] & 0xFF);
        drinkWaterBean.setSwitchCtr(value[10] & 0xFF);
        drinkWaterBean.setTime((value[11] & 0xFF) * 15);
        drinkWaterBean.setStartTime(value[12] & 0xFF);
        drinkWaterBean.setEndTime(value[13] & 0xFF);
        // Only the low seven bits are kept as the repeat value; bit 7 is dropped.
        int repeat = value[14] & 0x7f;
        drinkWaterBean.setRepeat(repeat);
        Logger.info("喝水信息" + JsonUtils.toJson(drinkWaterBean));
        if (onDataChangeListener != null) {
            onDataChangeListener.onDrinkWaterChange(drinkWaterBean);
        }
    }

    public void parseFirmwareData(byte[] value) {
        if (value.length >= 9) {
            // The version length is a 16-bit field at 7-8, and the version text follows from
            // offset 9.
            int verLen = ByteUtils.twoBytesToInt(value[7], value[8]);
            // A zero length, or one that runs past the array, is rejected before arraycopy; a
            // 15-byte frame allows at most 6 bytes.
            if (verLen > 0 && verLen <= value.length - 9) {
                byte[] verByte = new byte[verLen];
                System.arraycopy(value, 9, verByte, 0, verByte.length);
                new String(verByte, StandardCharsets.UTF_8);
            }
        }
    }

    /**
     * Byte 6 selects heart rate (0), blood pressure (1) or blood oxygen (2); other types are
     * ignored. Each frame has a packed date at 9-10, a 16-bit record count at 11-12 and then
     * 8-byte records from 13. A record holds a 4-byte time, a mode byte at +4 and the readings at
     * +6/+7.
     */
    void parseHealthData(byte[] datas) {
        byte[] dateBytes;
        String date;
        int dataSize;
        switch ((datas[6] & 0xFF)) {
            case 0:
                dateBytes = new byte[]{datas[9], datas[10]};
                date = getDateStr(dateBytes);
                dataSize = ByteUtils.twoBytesToInt(datas[11], datas[12]);
                // A zero count sends no callback. Records that fail the range check are dropped
                // silently, so a non-zero count can still deliver an empty list.
                if (dataSize != 0) {
                    HeartRateBean hrBean = new HeartRateBean();
                    hrBean.setDate(date);
                    List<HeartRateData> dataList = new ArrayList<>();
                    for (int i = 0, n = boundedCount(datas, dataSize, 13, 8); i < n; i++) {
                        HeartRateData data = new HeartRateData();
                        // Record i starts at 13 + 8*i; for example, i = 2 reads its time from
                        // 29-32 and its reading from 36.
                        int timeSeconds = ByteUtils.fourBytesToInt(datas[13 + i * 8], datas[14 + i * 8], datas[15 + i * 8], datas[16 + i * 8]);
                        int heartRate = datas[20 + i * 8] & 0xFF;
                        // Readings below 30 are discarded.
                        if (heartRate < 30) {
                            continue;
                        }
                        data.setTimeSeconds(timeSeconds);
                        data.setHeartRate(heartRate);
                        data.setMode(datas[17 + i * 8]);
                        dataList.add(data);
                    }
                    hrBean.setHrDataList(dataList);
                    if (onDataChangeListener != null) {
                        onDataChangeListener.onHRChange(hrBean);
                    }
                }
                break;
            case 1:
                dateBytes = new byte[]{datas[9], datas[10]};
                date = getDateStr(dateBytes);
                dataSize = ByteUtils.twoBytesToInt(datas[11], datas[12]);
                if (dataSize != 0) {
                    BloodPressureBean bpBean = new BloodPressureBean();
                    bpBean.setDate(date);
                    List<BloodPressureData> dataList = new ArrayList<>();
                    for (int i = 0, n = boundedCount(datas, dataSize, 13, 8); i < n; i++) {
                        BloodPressureData data = new BloodPressureData();
                        int timeSeconds = ByteUtils.fourBytesToInt(datas[13 + i * 8], datas[14 + i * 8], datas[15 + i * 8], datas[16 + i * 8]);
                        int bpH = datas[19 + i * 8] & 0xFF;
                        int bpL = datas[20 + i * 8] & 0xFF;
                        // A record is kept only if systolic (+6) is at least 50 and diastolic (+7)
                        // lies in 30-200; the systolic value has no upper bound here.
                        if (bpH < 50 || bpL > 200 || bpL < 30) {
                            continue;
                        }
                        data.setTimeSeconds(timeSeconds);
                        data.setMode(datas[17 + i * 8]);
                        data.setBpH(bpH);
                        data.setBpL(bpL);
                        dataList.add(data);
                    }
                    bpBean.setBpDataList(dataList);
                    if (onDataChangeListener != null) {
                        onDataChangeListener.onBPChange(bpBean);
                    }
                }
                break;
            case 2:
                dateBytes = new byte[]{datas[9], datas[10]};
                date = getDateStr(dateBytes);
                dataSize = ByteUtils.twoBytesToInt(datas[11], datas[12]);
                if (dataSize != 0) {
                    BloodOxygenBean boBean = new BloodOxygenBean();
                    boBean.setDate(date);
                    List<BloodOxygenData> dataList = new ArrayList<>();
                    for (int i = 0, n = boundedCount(datas, dataSize, 13, 8); i < n; i++) {
                        BloodOxygenData data = new BloodOxygenData();
                        int timeSeconds = ByteUtils.fourBytesToInt(datas[13 + i * 8], datas[14 + i * 8], datas[15 + i * 8], datas[16 + i * 8]);
                        int boValue = datas[20 + i * 8] & 0xFF;
                        // Values above 100 are discarded; any value from 0 to 100 is kept.
                        if (boValue > 100) {
                            continue;
                        }
                        data.setTimeSeconds(timeSeconds);
                        data.setBloodOxygen(boValue);
                        data.setMode(datas[17 + i * 8]);
                        dataList.add(data);
                    }
                    boBean.setBoDataList(dataList);
                    if (onDataChangeListener != null) {
                        onDataChangeListener.onBOChange(boBean);
                    }
                }
                break;
        }
    }

    /**
     * Fans one settings frame out to many callbacks. Bytes 20-27 are always read, so the frame
     * needs at least 28 bytes. Each other section runs only for protocol version 1 or higher and
     * when the frame is long enough to hold it. Callbacks run in code order.
     */
    void parseSettingInfo(byte[] datas) {
        if (BleDeviceConfig.PROTOCOL_VERSION >= 1) {
            if (datas.length >= 54) {
                if (onSettingInfoChangeListener != null) {
                    // Arguments come from bytes 47, 46, 49-52 and 53 in that order; bytes 47 and
                    // 46 become booleans when equal to 1.
                    onSettingInfoChangeListener.onSedentaryInfoChange((datas[47] & 0xFF) == 1, (datas[46] & 0xFF) == 1, (datas[49] & 0xFF), (datas[50] & 0xFF), (datas[51] & 0xFF), (datas[52] & 0xFF), datas[53]);
                }
            }
        }
        if (BleDeviceConfig.PROTOCOL_VERSION >= 1) {
            if (datas.length >= 34) {
                // Times are 16-bit minutes of the day, split into hour and minute below; for
                // example, 0x01E0 = 480 gives 8 and 0.
                int startTime = ((datas[30] & 0xFF) << 8) + (datas[31] & 0xFF);
                int endTime = ((datas[32] & 0xFF) << 8) + (datas[33] & 0xFF);
                if (onSettingInfoChangeListener != null) {
                    onSettingInfoChangeListener.onSleepMonitorChange((datas[29] & 0xFF) == 1, startTime / 60, startTime % 60, endTime / 60, endTime % 60);
                }
            }
        }
        if (BleDeviceConfig.PROTOCOL_VERSION >= 1) {
            if (datas.length >= 36) {
                if (onSettingInfoChangeListener != null) {
                    onSettingInfoChangeListener.onWearHandChange((datas[35] & 0xFF) == 1);
                }
            }
        }
        // The shared list is cleared before refilling, so languages from an earlier frame don't
        // linger. The listener receives that same static list, not a copy.
        BleDeviceConfig.LanguageCodeList.clear();
        BleDeviceConfig.LanguageCodeList.addAll(getLanguage(datas[22], datas[23], datas[24], datas[25]));
        if (onSettingInfoChangeListener != null) {
            onSettingInfoChangeListener.onLanguageListChange(BleDeviceConfig.LanguageCodeList);
        }
        if (onSettingInfoChangeListener != null) {
            onSettingInfoChangeListener.onLanguageChange(datas[21]);
        }
        if (onSettingInfoChangeListener != null) {
            onSettingInfoChangeListener.onRealTimeSportChange((datas[26] & 0xFF) == 1);
        }
        if (onSettingInfoChangeListener != null) {
            onSettingInfoChangeListener.onRealTimeHealthChange((datas[27] & 0xFF) == 1);
        }
        if (onSettingInfoChangeListener != null) {
            onSettingInfoChangeListener.onRaiseBrighten((datas[20] & 0xFF) == 1);
        }
        if (BleDeviceConfig.PROTOCOL_VERSION >= 1) {
            if (datas.length >= 45) {
                // The 16-bit value at 39-40 goes to the callback as its last argument, after the
                // start and end times.
                int hrtb = ((datas[39] & 0xFF) << 8) + (datas[40] & 0xFF);
                int startTime = ((datas[41] & 0xFF) << 8) + (datas[42] & 0xFF);
                int endTime = ((datas[43] & 0xFF) << 8) + (datas[44] & 0xFF);
                if (onSettingInfoChangeListener != null) {
                    onSettingInfoChangeListener.onHrAutoTestChange((datas[37] & 0xFF) == 1, startTime / 60, startTime % 60, endTime / 60, endTime % 60, hrtb);
                }
            }
        }
        if (BleDeviceConfig.PROTOCOL_VERSION >= 1) {
            if (datas.length >= 56) {
                if (onSettingInfoChangeListener != null) {
                    onSettingInfoChangeListener.on24HourChange((datas[55] & 0xFF) == 1);
                }
            }
        }
        if (BleDeviceConfig.PROTOCOL_VERSION >= 1) {
            if (datas.length >= 58) {
                if (onSettingInfoChangeListener != null) {
                    onSettingInfoChangeListener.onCarouselChange((datas[57] & 0xFF) == 1);
                }
            }
        }
    }

    /**
     * Byte 6 picks the record kind: 1 hourly steps, 0 live totals, 4 sleep summaries, 6 sleep
     * segments, 10 header only and 16 for the raw sleep format passed to receive5610SleepData.
     * Every other type is ignored.
     */
    void parseSportData(byte[] datas) {
        byte[] dataBytes;
        int dataSize;
        byte[] dateBytes;
        String date;
        switch (datas[6] & 0xFF) {
            case 1:
                date = getDateStr(new byte[]{datas[9], datas[10]});
                dataSize = ByteUtils.twoBytesToInt(datas[11], datas[12]);
                if (dataSize != 0) {
                    DayStepBean dayStepBean = new DayStepBean();
                    dayStepBean.setDate(date);
                    List<DayStepBean.HourDataBean> hourStepDatas = new ArrayList<>();
                    // Hourly records are 12 bytes each (steps, distance, calories as 4-byte
                    // values), capped by boundedCount.
                    for (int i = 0, n = boundedCount(datas, dataSize, 13, 12); i < n; i++) {
                        int step = ByteUtils.fourBytesToInt(datas[13 + i * 12], datas[14 + i * 12], datas[15 + i * 12], datas[16 + i * 12]);
                        int distance = ByteUtils.fourBytesToInt(datas[17 + i * 12], datas[18 + i * 12], datas[19 + i * 12], datas[20 + i * 12]);
                        int calorie = ByteUtils.fourBytesToInt(datas[21 + i * 12], datas[22 + i * 12], datas[23 + i * 12], datas[24 + i * 12]);
                        // Values out of range are only logged here; the record is still added,
                        // unlike case 0, which drops the frame.
                        if (step > 240000 || step < 0 || distance > 192000 || distance < 0 || calorie > 4464000 || calorie < 0) {
                            Logger.info("step= " + step + " distance= " + distance + " calorie= " + calorie);
                        }
                        DayStepBean.HourDataBean stepData = new DayStepBean.HourDataBean();
                        // The slot index, not a field from the frame, becomes the time, so records
                        // are assumed to arrive in hour order starting at 0.
                        stepData.setTime(i);
                        stepData.setStep(step);
                        stepData.setDistance(distance);
                        stepData.setCalorie(calorie);
                        hourStepDatas.add(stepData);
                    }
                    dayStepBean.setHourDataList(hourStepDatas);
                    if (onDataChangeListener != null) {
                        onDataChangeListener.onDayStepChange(dayStepBean);
                    }
                }
                break;
            case 0:
                int step = ByteUtils.fourBytesToInt(datas[9], datas[10], datas[11], datas[12]);
                int distance = ByteUtils.fourBytesToInt(datas[13], datas[14], datas[15], datas[16]);
                int calorie = ByteUtils.fourBytesToInt(datas[17], datas[18], datas[19], datas[20]);
                // These limits are ten times the hourly ones; a live total outside them is logged
                // and no callback is sent.
                if (step > 2400000 || step < 0 || distance > 1920000 || distance < 0 || calorie > 44640000 || calorie < 0) {
                    Logger.info("step= " + step + " distance= " + distance + " calorie= " + calorie);
                    return;
                }
                if (onDataChangeListener != null) {
                    onDataChangeListener.onRealTimeStepChange(step, distance, calorie);
                }
                break;
            case 4:
                date = getDateStr(new byte[]{datas[9], datas[10]});
                dataSize = ByteUtils.twoBytesToInt(datas[11], datas[12]);
                if (dataSize != 0) {
                    List<SleepResultBean> sleepDataList = new ArrayList<>();
                    // Sleep summaries are 10-byte records of five 16-bit values; every record gets
                    // the frame's date.
                    for (int i = 0, n = boundedCount(datas, dataSize, 13, 10); i < n; i++) {
                        int startTime = ByteUtils.twoBytesToInt(datas[13 + i * 10], datas[14 + i * 10]);
                        int endTime = ByteUtils.twoBytesToInt(datas[15 + i * 10], datas[16 + i * 10]);
                        int deepSleep = ByteUtils.twoBytesToInt(datas[17 + i * 10], datas[18 + i * 10]);
                        int lightSleep = ByteUtils.twoBytesToInt(datas[19 + i * 10], datas[20 + i * 10]);
                        int wakeUp = ByteUtils.twoBytesToInt(datas[21 + i * 10], datas[22 + i * 10]);
                        SleepResultBean sleepData = new SleepResultBean();
                        sleepData.setDate(date);
                        sleepData.setStartTime(startTime);
                        sleepData.setEndTime(endTime);
                        // Total sleep is the sum of its parts; for example, 120 deep + 200 light +
                        // 15 awake gives 335.
                        sleepData.setSleepTime(deepSleep + lightSleep + wakeUp);
                        sleepData.setDeepSleepMin(deepSleep);
                        sleepData.setLightSleepMin(lightSleep);
                        sleepData.setAwakeUpMin(wakeUp);
                        sleepDataList.add(sleepData);
                    }
                    if (onDataChangeListener != null) {
                        onDataChangeListener.onSleepResultChange(sleepDataList);
                    }
                }
                break;
            case 6:
                dateBytes = new byte[]{datas[9], datas[10]};
                date = getDateStr(dateBytes);
                dataSize = ByteUtils.twoBytesToInt(datas[11], datas[12]);
                if (dataSize != 0) {
                    SleepCwmBean sleepBean = new SleepCwmBean();
                    sleepBean.setDate(date);
                    List<SleepPartData> sleepPartDataList = new ArrayList<>();
                    // Each 4-byte segment is a 16-bit value at +0, an unsigned byte at +2 and a
                    // signed type byte at +3.
                    for (int i = 0, n = boundedCount(datas, dataSize, 13, 4); i < n; i++) {
                        SleepPartData sleepPartData = new SleepPartData();
                        sleepPartData.setTime(((datas[13 + i * 4] & 0xFF) << 8) + (datas[14 + i * 4] & 0xFF));
                        sleepPartData.setDate(datas[15 + i * 4] & 0xFF);
                        sleepPartData.setType(datas[16 + i * 4]);
                        sleepPartDataList.add(sleepPartData);
                    }
                    sleepBean.setPartList(sleepPartDataList);
                    if (onDataChangeListener != null) {
                        onDataChangeListener.sleepCwmDataResult(sleepBean);
                    }
                }
                break;
            case 10:
                date = getDateStr(new byte[]{datas[9], datas[10]});
                dataSize = ByteUtils.twoBytesToInt(datas[11], datas[12]);
                break;
            case 16:
                // The 16-bit length at 1-2 minus 5 gives the payload size starting at offset 9.
                // For example, 25 gives 20 bytes, which requires a frame of at least 29 bytes; a
                // negative or oversized result skips the frame.
                int sleepDataLen = ByteUtils.twoBytesToInt(datas[1], datas[2]) - 5;
                if (sleepDataLen < 0 || sleepDataLen > datas.length - 9) {
                    break;
                }
                dataBytes = new byte[sleepDataLen];
                System.arraycopy(datas, 9, dataBytes, 0, dataBytes.length);
                receive5610SleepData(dataBytes);
                break;
        }
    }

    void parseSyncInfo(byte cmd) {
        if (syncStateListener != null) {
            // Only 0x02 means start; every other byte is treated as the end of a sync.
            if (cmd == 0x02) {
                Logger.info("开始同步数据");
                syncStateListener.onSyncStart();
            } else {
                Logger.info("数据同步结束");
                syncStateListener.onSyncEnd();
            }
        }
    }

    void setBindInfo(byte status) {
        if (onBindDeviceListener != null) {
            // status 1 - 绑定成功
            // status 3 - 手表拒绝绑定
            // 其他 - 绑定失败
            if (status == 3) {
                onBindDeviceListener.onRefuse();
            } else {
                // Any status other than 1 or 3 reports a failed bind through onBind(false).
                onBindDeviceListener.onBind(status == 1);
            }
        }
    }

    /**
     * Each setter replaces the previous listener of its kind; passing null turns that callback
     * off.
     */
    public void setCustomInfoChangeListener(CustomInfoChangeListener customInfoChangeListener) {
        this.customInfoChangeListener = customInfoChangeListener;
    }

    public void setDialInfoListener(DialInfoListener dialInfoListener)
    {
        this.dialInfoListener=dialInfoListener;
    }


    public void setOnBindDeviceListener(OnBindDeviceListener onBindDeviceListener) {
        this.onBindDeviceListener = onBindDeviceListener;
    }

    public void setOnDataChangeListener(OnDataChangeListener onDataChangeListener) {
        this.onDataChangeListener = onDataChangeListener;
    }

    public void setOnFindPhoneListener(OnFindPhoneListener onFindPhoneListener) {
        this.onFindPhoneListener = onFindPhoneListener;
    }

    public void setOnRemoteCameraListener(OnRemoteCameraListener onRemoteCameraListener) {
        this.onRemoteCameraListener = onRemoteCameraListener;
    }

    public void setOnSettingInfoChangeListener(OnSettingInfoChangeListener onSettingInfoChangeListener) {
        this.onSettingInfoChangeListener = onSettingInfoChangeListener;
    }

    public void setOnSettingResultListener(OnSettingResultListener onSettingResultListener) {
        this.onSettingResultListener = onSettingResultListener;
    }

    public void setOnWatchFaceInfoListener(OnWatchFaceInfoListener onWatchFaceInfoListener)
    {
        this.onWatchFaceInfoListener=onWatchFaceInfoListener;
    }

    public void setOtaUpgradeListener(OTAUpgradeListener otaUpgradeListener) {
        this.otaUpgradeListener = otaUpgradeListener;
    }

    public void setSyncStateListener(SyncStateListener syncStateListener) {
        this.syncStateListener = syncStateListener;
    }

    /**
     * The command and result codes are forwarded unchanged; with no listener set the result is
     * dropped.
     */
    void settingResult(int cmd, int result) {
        if (onSettingResultListener != null) {
            onSettingResultListener.onSettingResult(cmd, result);
        }
    }
}
