/*
 * Turns app-side settings, requests and notifications into watch protocol packets. Each static
 * method packs its arguments into a small byte array and wraps it with buildPacket under a command
 * id and a key. It then passes the result to the BleDataHandler singleton's sendCommand.
 * Multi-byte numbers are written big-endian, and the profile, clock and weather payloads pack
 * several fields into shared bytes at bit level. The class keeps no state of its own; the OTA
 * methods configure Cus5610OTANotifyWriteUtils and create OTA helper objects, and unbindDevice
 * also clears a stored preference.
 */
package com.brirolor.blelib;

import com.brirolor.blelib.bean.DNDRaiseBean;
import com.brirolor.blelib.bean.DayWeatherBean;
import com.brirolor.blelib.bean.DrinkWaterBean;
import com.brirolor.blelib.bean.OtaBean;
import com.brirolor.blelib.bean.OtaUpdateInfo;
import com.brirolor.blelib.bledata.BleDataProcessing;
import com.brirolor.blelib.bledata.BleProtocol;
import com.brirolor.blelib.bledata.BleDataHandler;
import com.brirolor.blelib.bluetooth.BleManager2;
import com.brirolor.blelib.ota.OTACommandUtils;
import com.brirolor.blelib.ota.OTAUtils;
import com.brirolor.blelib.ota.zk.Cus5610CommandUtils;
import com.brirolor.blelib.ota.zk.Cus5610OTANotifyWriteUtils;
import com.brirolor.blelib.ota.zk.Cus5610OTAUtils;
import com.brirolor.blelib.util.JsonUtils;

import com.brirolor.blelib.util.ByteUtils;
import com.brirolor.blelib.util.Logger;
import com.brirolor.blelib.util.PrefsUtil;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;

/**
 * Extending BleProtocol brings in the command ids, keys and buildPacket, which is why many calls
 * use them without the BleProtocol prefix.
 */
public class WriteCommandToBle extends BleProtocol {

    /**
     * Unbinding works both online and offline: the watch is told only when a link exists,
     * otherwise the local unbind path runs directly.
     */
    public static void unbindDevice(){
        // The saved bind code is removed before the connection check, so it is cleared on both
        // branches.
        PrefsUtil.remove(BleManager.getInstance().getContext(), BleDataHandler.BIND_CODE_KEY);

        // When connected, BIND_DEVICE_ID with key 1 and payload 1 is sent; when not connected,
        // nothing goes over the air and BleDataProcessing.deviceUnbind is called instead.
        if(BleManager.getInstance().isConnect()){
            byte[] bytes = {(byte)1};
            byte[] command = BleProtocol.buildPacket(BIND_DEVICE_ID, (byte) 1, bytes);
            BleDataHandler.getInstance().sendCommand(command);
        }else{
            BleDataProcessing.getInstance().deviceUnbind();
        }
    }

    // 获取设备特征
    public static void getDeviceFeatures() {
        // The request carries a single zero byte as its payload.
        byte[] data = new byte[] { (byte) 0 };
        byte[] command = BleProtocol.buildPacket(DEVICE_FUNCTION_ID, DEFAULT_KEY, data);
        BleDataHandler.getInstance().sendCommand(command);
    }

    public static void setTimeZone(int timeZone) {
        // The sign and the size go in separate bytes: 0 means zero or positive and 1 means
        // negative, so -5 becomes {1, 5} and 8 becomes {0, 8}.
        byte utcSign = (byte) (timeZone >= 0 ? 0 : 1);
        byte[] data = new byte[] { utcSign, (byte) Math.abs(timeZone) };
        byte[] command = BleProtocol.buildPacket(TIME_ZONE_ID, DEFAULT_KEY, data);
        BleDataHandler.getInstance().sendCommand(command);
    }

    public static void setWearHand(boolean isLeft) {
        // Left hand is encoded as 1 and right hand as 2; 0 is never sent.
        byte hand = (byte) (isLeft ? 0x01 : 0x02);
        byte[] data = new byte[] { hand };
        byte[] command = BleProtocol.buildPacket(SETTING_ID, SETTING_WEARING, data);
        BleDataHandler.getInstance().sendCommand(command);
    }

    public static void setDND(DNDRaiseBean bean) {
        // A null bean makes the first getter throw; the exception is caught and logged, and no
        // packet is sent.
        try {
            // Payload is 5 bytes: the switch byte, then start and end as 16-bit big-endian values,
            // so a start of 1320 is written as 0x05, 0x28.
            byte[] data = new byte[5];
            data[0] = (byte) bean.getPowerSwitch();
            // 写入 16-bit 开始时间（大端）
            data[1] = (byte) (bean.getStartTime() >> 8);
            data[2] = (byte) (bean.getStartTime() & 0xFF);
            // 写入 16-bit 结束时间（大端）
            data[3] = (byte) (bean.getEndTime() >> 8);
            data[4] = (byte) (bean.getEndTime() & 0xFF);
            byte[] command = BleProtocol.buildPacket(SETTING_ID, SETTING_DND, data);
            BleDataHandler.getInstance().sendCommand(command);
        } catch (Exception e) {
            Logger.error(e.toString());
        }

    }

    public static void requestBatteryCommand() {
        // The battery query carries one zero byte as its payload.
        byte[] data = new byte[] { 0 };
        byte[] command = BleProtocol.buildPacket(BATTERY_ID, DEFAULT_KEY, data);
        BleDataHandler.getInstance().sendCommand(command);
    }

    public static void requestDialInfo(){
        // The dial query is sent with a null payload under key 1; requestDiyDialInfo below uses
        // key 4 in the same way.
        byte[] command = BleProtocol.buildPacket(WATCH_FACE_ID, (byte) 1, null);
        BleDataHandler.getInstance().sendCommand(command);
    }

    public static void requestDiyDialInfo(){
        byte[] command = BleProtocol.buildPacket(WATCH_FACE_ID, (byte) 4, null);
        BleDataHandler.getInstance().sendCommand(command);
    }

    /**
     * The command id is fixed here; subcmd and data are passed to buildPacket unchanged, so the
     * caller owns the payload format.
     */
    public static void sendCustomInfo(byte subcmd, byte[] data) {

        byte[] customCommand = BleProtocol.buildPacket((byte) -14, subcmd, data);
        BleDataHandler.getInstance().sendCommand(customCommand);
    }

    // 发送消息数据
    public static void sendMessage(int pushType, long time, String app, String title, String content) {
        // All three strings are encoded as UTF-8, and lengths are counted in bytes, not
        // characters.
        byte[] appBytes = app.getBytes(StandardCharsets.UTF_8);
        byte[] titleBytes = title.getBytes(StandardCharsets.UTF_8);
        byte[] contentBytes = content.getBytes(StandardCharsets.UTF_8);

        // The fixed 10 bytes are 2 for pushType, 4 for time, 1 for the app length, 1 for the title
        // length and 2 for the content length; app 6, title 5 and content 20 bytes give 41.
        int totalLength = 10 + appBytes.length + titleBytes.length + contentBytes.length;
        byte[] data = new byte[totalLength];
        int index = 0;

        data[index++] = (byte) (pushType >> 8);
        data[index++] = (byte) (pushType & 0xFF);

        // Only the low 32 bits of time are kept, written big-endian.
        data[index++] = (byte) (time >> 24);
        data[index++] = (byte) (time >> 16);
        data[index++] = (byte) (time >> 8);
        data[index++] = (byte) (time & 0xFF);

        // App and title lengths each take one byte, so callers must keep each of them within 255
        // bytes for the length to match the copied text.
        data[index++] = (byte) appBytes.length;
        System.arraycopy(appBytes, 0, data, index, appBytes.length);
        index += appBytes.length;

        data[index++] = (byte) titleBytes.length;
        System.arraycopy(titleBytes, 0, data, index, titleBytes.length);
        index += titleBytes.length;

        // Content gets a 2-byte big-endian length, allowing larger bodies than the app and title
        // fields.
        data[index++] = (byte) (contentBytes.length >> 8);
        data[index++] = (byte) (contentBytes.length & 0xFF);
        System.arraycopy(contentBytes, 0, data, index, contentBytes.length);

        byte[] customCommand = BleProtocol.buildPacket(MSG_PUSH_ID, DEFAULT_KEY, data);
        BleDataHandler.getInstance().sendCommand(customCommand);
    }

    // 发送消息数据
    public static void sendMsgNewProtocol(int pushType, int msgType, long time, String app, String title,
                                          String content) {
        Logger.info("发送消息推送指令 appName: "+app);
        // Same layout as sendMessage, with one extra msgType byte after the time and a cap on the
        // total size.
        byte[] appBytes = app.getBytes(StandardCharsets.UTF_8);
        byte[] titleBytes = title.getBytes(StandardCharsets.UTF_8);
        byte[] contentBytes = content.getBytes(StandardCharsets.UTF_8);

        int appLength = appBytes.length;
        int titleLength = titleBytes.length;
        int contentLength = contentBytes.length;

        // 11 is the fixed header of sendMessage plus the msgType byte.
        int totalLength = 11 + appLength + titleLength + contentLength;
        // The payload is capped at 503 bytes by shortening only the content: app 10, title 20 and
        // content 600 bytes give 641, so the content is cut to 503 - 11 - 10 - 20 = 462.
        if (totalLength > 503) {
            contentLength = 503 - 11 - appLength - titleLength;
            totalLength = 503;
        }

        byte[] data = new byte[totalLength];
        int index = 0;

        data[index++] = (byte) (pushType >> 8);
        data[index++] = (byte) (pushType & 0xFF);

        data[index++] = (byte) (time >> 24);
        data[index++] = (byte) (time >> 16);
        data[index++] = (byte) (time >> 8);
        data[index++] = (byte) (time & 0xFF);

        // msgType sits between the time and the app length, so this payload can't be read with the
        // sendMessage layout.
        data[index++] = (byte) msgType;

        data[index++] = (byte) appLength;
        System.arraycopy(appBytes, 0, data, index, appLength);
        index += appLength;

        data[index++] = (byte) titleLength;
        System.arraycopy(titleBytes, 0, data, index, titleLength);
        index += titleLength;

        // The length written here is the content length after the cap, so it matches the bytes
        // that are actually copied.
        data[index++] = (byte) (contentLength >> 8);
        data[index++] = (byte) (contentLength & 0xFF);

        // The copy length is whatever remains of the buffer, which equals contentLength, so with
        // the cap only the first 462 content bytes in the example above are sent.
        System.arraycopy(contentBytes, 0, data, index, totalLength - index);

        byte[] customCommand = buildPacket(MSG_PUSH_ID, DEFAULT_KEY, data);
        BleDataHandler.getInstance().sendCommand(customCommand);
    }



    // 发送语言指令
    public static void setLanguage(int language) {
        // Casting to byte keeps only the low 8 bits, so 256 would be sent as 0; the same holds for
        // the other single-byte setters below.
        byte[] data = new byte[] { (byte) language };
        byte[] command = buildPacket(SETTING_ID, SETTING_LANGUAGE_KEY, data);
        BleDataHandler.getInstance().sendCommand(command);
    }

    // 设置用户身材数据
    public static void setProfile(int sex, int age, int height, int weight) {
        // Four bytes hold 1 bit of sex, 7 of age, 9 of height and 10 of weight, then 5 zero bits;
        // sex 1, age 30, height 175 and weight 70 give 0x9E, 0x57, 0x88, 0xC0.
        byte[] data = new byte[4];
        // Nothing here masks the inputs, so callers must keep age below 128 and sex at 0 or 1, or
        // the fields overlap.
        data[0] = (byte) ((sex << 7) + age);
        data[1] = (byte) (height >> 1);
        data[2] = (byte) (((height & 0x01) << 7) + (weight >> 3));
        data[3] = (byte) ((weight & 0x07) << 5);

        byte[] command = buildPacket(SETTING_ID, SETTING_USER_INFO_KEY, data);
        BleDataHandler.getInstance().sendCommand(command);
    }

    public static void handBright(int bright) {
        // The raw brightness value is sent as a single byte.
        byte[] data = new byte[] { (byte) bright };
        byte[] command = buildPacket(SETTING_ID, SETTING_HAND_BRIGHT_KEY, data);
        BleDataHandler.getInstance().sendCommand(command);
    }

    // 发送实时运动间隔
    public static void setRealtimeSport(int interval) {
        // The interval is sent as one byte.
        byte[] data = new byte[] { (byte) interval };
        byte[] command = buildPacket(SETTING_ID, SETTING_REALTIME_SPORT_KEY, data);
        BleDataHandler.getInstance().sendCommand(command);
    }

    // 发送实时健康间隔
    public static void setRealtimeHealth(int interval) {
        byte[] data = new byte[] { (byte) interval };
        byte[] command = buildPacket(SETTING_ID, SETTING_REALTIME_HEALTH_KEY, data);
        BleDataHandler.getInstance().sendCommand(command);
    }

    // 发送 24 小时制设置
    public static void setHourUnit(boolean is24Hour) {
        // 24-hour mode is 1 and 12-hour mode is 0.
        byte[] data = new byte[] { (byte) (is24Hour ? 1 : 0) };
        byte[] command = buildPacket(SETTING_ID, SETTING_24_HOUR, data);
        BleDataHandler.getInstance().sendCommand(command);
    }

    // 发送拍照指令
    public static void setPhotoCap() {
        // Key 2 under CONTROL_DEVICE_ID triggers a photo, while key 1 opens the camera and key 3
        // closes it.
        byte[] data = new byte[] { 1 };
        byte[] command = buildPacket(CONTROL_DEVICE_ID, (byte) 2, data);
        BleDataHandler.getInstance().sendCommand(command);
    }

    // 发送相机指令
    public static void setCameraOpen() {
        byte[] data = new byte[] { 1 };
        byte[] command = buildPacket(CONTROL_DEVICE_ID, (byte) 1, data);
        BleDataHandler.getInstance().sendCommand(command);
    }

    // 关闭相机
    public static void setCameraClose(int type) {
        // Closing the camera carries a caller-supplied type byte instead of the fixed 1 that the
        // open and photo commands use.
        byte[] data = new byte[] { (byte) type };
        byte[] command = buildPacket(CONTROL_DEVICE_ID, (byte) 3, data);
        BleDataHandler.getInstance().sendCommand(command);
    }

    // 发送久坐提醒
    public static void setSedentaryRemind(boolean isOpen, boolean repeatMid, int interval, int startHour, int startMin,
                                          int endHour, int endMin) {
        // The byte order is the midday-repeat flag first, then the on/off flag, a zero byte and
        // the interval, followed by the start and end times.
        byte[] data = new byte[8];
        data[0] = (byte) (repeatMid ? 1 : 0);
        data[1] = (byte) (isOpen ? 1 : 0);
        data[2] = (byte) 0x00;
        // Only the low byte of the interval is kept, so 300 would be sent as 44.
        data[3] = (byte) (interval & 0xff);
        // Unlike setHeartAuto and setSleepMonitor, hours and minutes go as four separate bytes
        // rather than as minutes of the day.
        data[4] = (byte) startHour;
        data[5] = (byte) startMin;
        data[6] = (byte) endHour;
        data[7] = (byte) endMin;
        byte[] command = buildPacket(SETTING_ID, SETTING_SEDENTARY_REMIND, data);
        BleDataHandler.getInstance().sendCommand(command);
    }

    // 发送心率自动监测
    public static void setHeartAuto(boolean isOpen, int startHour, int startMin, int endHour, int endMin, int interval) {
        // The layout is the on/off flag, a zero byte, a 16-bit big-endian interval, then the start
        // and end as 16-bit minutes of the day.
        byte[] data = new byte[8];
        data[0] = (byte) (isOpen ? 1 : 0);
        data[1] = (byte) 0x00;
        data[2] = (byte) (interval >> 8);
        data[3] = (byte) (interval & 0xFF);

        // 22:30 becomes 22 * 60 + 30 = 1350, written as 0x05, 0x46.
        int startTime = startHour * 60 + startMin;
        int endTime = endHour * 60 + endMin;

        data[4] = (byte) (startTime >> 8);
        data[5] = (byte) (startTime & 0xFF);
        data[6] = (byte) (endTime >> 8);
        data[7] = (byte) (endTime & 0xFF);

        byte[] command = buildPacket(SETTING_ID, SETTING_HEART_RATE_AUTO_TEST, data);
        BleDataHandler.getInstance().sendCommand(command);
    }

    public static void setTargetStep(int step) {
        // The step goal is written as 32-bit big-endian; 10000 is sent as 00 00 27 10, and the
        // byte cast drops the sign-extended bits from the top shift.
        byte[] data = new byte[4];
        data[0] = (byte) ((step & 0xff000000) >> 24);
        data[1] = (byte) ((step & 0x00ff0000) >> 16);
        data[2] = (byte) ((step & 0x0000ff00) >> 8);
        data[3] = (byte) (step & 0x000000ff);
        byte[] command = buildPacket(SETTING_ID, SETTING_STEP_TARGET_KEY, data);
        BleDataHandler.getInstance().sendCommand(command);
    }

    public static void setUnit(int lenUnit, int tempUnit) {
        // The length unit and the temperature unit are sent as raw bytes, in that order.
        byte[] data = new byte[] { (byte) lenUnit, (byte) tempUnit };
        byte[] command = buildPacket(SETTING_ID, SETTING_UNIT, data);
        BleDataHandler.getInstance().sendCommand(command);
    }

    public static void setCarousel(boolean isCarousel) {
        byte[] data = new byte[] { (byte) (isCarousel ? 1 : 0) };
        byte[] command = buildPacket(SETTING_ID, SETTING_CAROUSEL, data);
        BleDataHandler.getInstance().sendCommand(command);
    }

    public static void findDevice() {
        // Key 0 under CONTROL_DEVICE_ID is the find-device command, with payload 1.
        byte[] data = new byte[] { 1 };
        byte[] command = buildPacket(CONTROL_DEVICE_ID, (byte) 0x00, data);
        BleDataHandler.getInstance().sendCommand(command);
    }

    public static void getSettingInfo() {
        // Sends payload 1 under SETTING_INFO_KEY to ask for the current settings.
        byte[] data = new byte[] { (byte) 1 };
        byte[] command = buildPacket(SETTING_ID, SETTING_INFO_KEY, data);
        BleDataHandler.getInstance().sendCommand(command);
    }

    public static void openHeartRate() {
        // Keys 4, 5 and 6 under CONTROL_DEVICE_ID start the heart rate, blood pressure and blood
        // oxygen measurements, each with payload 1.
        byte[] data = new byte[] { (byte) 1 };
        byte[] command = buildPacket(CONTROL_DEVICE_ID, (byte) 4, data);
        BleDataHandler.getInstance().sendCommand(command);
    }

    public static void openBloodPressure() {
        byte[] data = new byte[] { (byte) 1 };
        byte[] command = buildPacket(CONTROL_DEVICE_ID, (byte) 5, data);
        BleDataHandler.getInstance().sendCommand(command);
    }

    public static void openBloodOxygen() {
        byte[] data = new byte[] { (byte) 1 };
        byte[] command = buildPacket(CONTROL_DEVICE_ID, (byte) 6, data);
        BleDataHandler.getInstance().sendCommand(command);
    }

    public static void requestDrinkReminder() {
        // Sent with key 0 and no payload.
        byte[] command = buildPacket(COMMAND_ID_DRINK_REMINDER, (byte) 0, null);
        BleDataHandler.getInstance().sendCommand(command);
    }

    // 睡眠监测
    public static void setSleepMonitor(boolean isOpen, int startHour, int startMin, int endHour, int endMin) {
        // The on/off flag is followed by start and end as 16-bit minutes of the day, so a start of
        // 23:00 is 1380, written as 0x05, 0x64.
        byte[] data = new byte[5];
        data[0] = (byte) (isOpen ? 1 : 0);

        int startTime = startHour * 60 + startMin;
        int endTime = endHour * 60 + endMin;

        data[1] = (byte) (startTime >> 8);
        data[2] = (byte) (startTime & 0xFF);
        data[3] = (byte) (endTime >> 8);
        data[4] = (byte) (endTime & 0xFF);

        byte[] command = buildPacket(SETTING_ID, SETTING_SLEEP_MONITOR, data);
        BleDataHandler.getInstance().sendCommand(command);
    }

    // 设置时间
    public static void setDeviceTime() {
        // Uses the phone's current local time in the default time zone; the zone itself is sent
        // separately by setTimeZone.
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);

        // 32 bits hold year - 2000 (6 bits), month (4), day (5), hour (5), minute (6) and second
        // (6); year offset 24, month 3, day 15, 13:45:30 give 0x60, 0xDE, 0xDB, 0x5E.
        byte[] data = new byte[4];
        // Month is 1-based after the +1 above, and its top two bits end this byte while its low
        // two bits start the next one.
        data[0] = (byte) (((year - 2000) << 2) + ((month & 0xff) >> 2));
        data[1] = (byte) (((month & 0b0011) << 6) + (day << 1) + (hour >> 4));
        data[2] = (byte) (((hour & 0b00001111) << 4) + (minute >> 2));
        data[3] = (byte) (((minute & 0b00000011) << 6) + second);
        byte[] command = buildPacket(SETTING_ID, SETTING_SYNC_TIME, data);
        BleDataHandler.getInstance().sendCommand(command);
    }

    public static void sendPhoneCallState(int state, String name, String num) {
        // The name is trimmed to 30 characters and the number to 20 before encoding, so the byte
        // lengths depend on the characters.
        if (name.length() > 30) {
            name = name.substring(0, 30);
        }
        if (num.length() > 20) {
            num = num.substring(0, 20);
        }
        // The name uses the platform default charset, while the number is forced to US-ASCII.
        byte[] nameBytes = name.getBytes();
        byte[] numBytes = num.getBytes(StandardCharsets.US_ASCII);
        // The layout is state, the name length, the name bytes, the number length, then the number
        // bytes, so the total is 3 plus both lengths.
        byte[] data = new byte[3 + nameBytes.length + numBytes.length];
        data[0] = (byte) state;
        // for app display name
        data[1] = (byte) nameBytes.length;
        System.arraycopy(nameBytes, 0, data, 2, nameBytes.length);
        // for watch resolve number
        data[2 + nameBytes.length] = (byte) numBytes.length;
        System.arraycopy(numBytes, 0, data, 2 + nameBytes.length + 1, numBytes.length);

        byte[] command = buildPacket(PHONE_CALL_ID, DEFAULT_KEY, data);
        BleDataHandler.getInstance().sendCommand(command);
    }

    public static void settingDrinkWater(DrinkWaterBean bean) {
        Logger.debug("状态：：喝水提醒"+ JsonUtils.toJson(bean));
        // The 6 bytes are the lunch-break flag, the switch, the period, the start, the end and the
        // repeat value, each a single byte.
        byte[] data = new byte[6];
        data[0] = (byte) bean.getLunchBreak();
        data[1] = (byte) bean.getSwitchCtr();
        // Integer division by 15 truncates, so 60 is sent as 4 and 50 as 3.
        data[2] = (byte) (bean.getTime()/15);
        data[3] = (byte) bean.getStartTime(); 
        data[4] = (byte) bean.getEndTime();
        data[5] = (byte) bean.getRepeat();
        byte[] command = buildPacket(SETTING_ID, SETTING_DRINK_WATER, data);
        BleDataHandler.getInstance().sendCommand(command);
    }

    /**
     * Returns false on every call and only logs, so requestOTAInfo always takes its second branch.
     */
    public static boolean isDeviceDfu(){
        Logger.debug("isDfu: false");
        return false;
    }
    public static boolean isDeviceDfuByScanByte(byte[] bytes){
        String str = ByteUtils.bytesToHex(bytes);

        // The result is true only if the hex text produced by ByteUtils.bytesToHex contains this
        // substring, so it depends on that method's separator format.
        if(str.contains(":56:10")){
            return true;
        }else{
            return false;
        }
    }

    public static void requestOTAInfo(){
         // Because isDeviceDfu returns false, the request is a COMMAND_ID_OTA_NEW packet with key
         // 1 and no payload, sent through BleDataHandler.
         if(isDeviceDfu()){
             byte[] generalSendBytes = Cus5610CommandUtils.generalSendBytes((byte)1, 1, 0, 0, new byte[]{

             });
             Cus5610OTANotifyWriteUtils.getInstance().write(generalSendBytes);
         }else{
             byte[] command = BleProtocol.buildPacket(COMMAND_ID_OTA_NEW, (byte) 1, null);
             BleDataHandler.getInstance().sendCommand(command);
         }
    }

    /**
     * Key 2 with payload 1 follows the key 1 info request of requestOTAInfo under the same command
     * id.
     */
    public static void requestStartOTA(){
        byte[] bytes = {1};
        byte[] command = BleProtocol.buildPacket(COMMAND_ID_OTA_NEW, (byte) 2, bytes);
        BleDataHandler.getInstance().sendCommand(command);
    }

    /**
     * The OTAUtils instance is not kept; the dial bytes and the callback are handed over only
     * through its constructor.
     */
    public static void pushDial(byte[] bytes, OTAUtils.Callback callback) {
        // 推送表盘
        new OTAUtils(OTACommandUtils.CMD_DIAL, (byte) 0x01, bytes, callback);
    }

    /**
     * The order matters: the write size and reset happen before the OTA helper is created, and the
     * command handler is reset afterwards.
     */
    public static void startOTA(List<OtaUpdateInfo.BinListBean> setting, List<OtaBean> otaBeans, Cus5610OTAUtils.Callback callback){
        // 3 is subtracted from the negotiated MTU because an ATT write carries a 3-byte header, so
        // each chunk fits one write.
        Cus5610OTANotifyWriteUtils.getInstance().setDeviceMtu(BleManager2.getInstance().getMtu() - 3);
        // Clearing the writer's earlier state before the new Cus5610OTAUtils is created keeps it
        // from starting with leftover state.
        Cus5610OTANotifyWriteUtils.getInstance().resetAll();
        new Cus5610OTAUtils(BleManager.getInstance().getContext(), setting,otaBeans,callback);
        BleDataHandler.getInstance().reset();
    }

    // 发送天气
    public static void setTodayWeather(DayWeatherBean weatherBean, String cityName) {
        // The city name is optional; null gives an empty name, and the platform default charset is
        // used otherwise.
        byte[] nameBytes;
        if (cityName != null) {
            nameBytes = cityName.getBytes();
        } else {
            nameBytes = new byte[0];
        }
        // 10 fixed bytes come first, and the city name fills the rest of the buffer from offset
        // 10.
        byte[] data = new byte[10 + nameBytes.length];
        try {
            // getDataTime is split on "-" into year, month and day; a missing part or a non-number
            // throws, and the catch below logs it without sending.
            String[] dataStrs = weatherBean.getDataTime().split("-");
            // Subtraction binds before the shift, so this is (year - 2000) << 1; together these
            // two bytes hold 7 bits of year, 4 of month and 5 of day, and year offset 24, month 7,
            // day 9 give 48 and 233.
            data[0] = (byte) ((Integer.parseInt(dataStrs[0]) - 2000 << 1) + ((Integer.parseInt(dataStrs[1]) & 0xf) >> 3));
            data[1] = (byte) (((Integer.parseInt(dataStrs[1]) & 0x7) << 5) + ((Integer.parseInt(dataStrs[2]) & 0x1f)));
            data[2] = (byte) weatherBean.getWeatherCode();
            data[3] = (byte) weatherBean.getAir();//aqi
            // Temperatures use bit 0x40 as the positive flag and the low 6 bits for the size: 25
            // becomes 0x59, while -5 becomes 5 and 0 becomes 0, both with the flag clear.
            if (weatherBean.getTemp() > 0) {
                data[4] = (byte) ((weatherBean.getTemp() & 0x3f) + 0x40);//symbol+6temp
            } else {
                data[4] = (byte) (Math.abs(weatherBean.getTemp())&0x3f);
            }
            if (weatherBean.getTempMax() > 0) {
                data[5] = (byte) ((weatherBean.getTempMax() & 0x3f) + 0x40);//symbol+6temp
            } else {
                data[5] = (byte) (Math.abs(weatherBean.getTempMax())&0x3f);
            }
            if (weatherBean.getTempMin() > 0) {
                data[6] = (byte) ((weatherBean.getTempMin() & 0x3f) + 0x40);//symbol+6temp
            } else {
                data[6] = (byte) (Math.abs(weatherBean.getTempMin())&0x3f);
            }
            // getGrndLevel is cast to int and written as 16-bit big-endian.
            data[7] = (byte) ((int) weatherBean.getGrndLevel() >> 8);
            data[8] = (byte) ((int) weatherBean.getGrndLevel() & 0xFF);
            data[9] = (byte) weatherBean.getHumidity();//humidity
            // The name is copied from offset 10, right after humidity.
            System.arraycopy(nameBytes, 0, data, 10, nameBytes.length);
            byte[] command = BleProtocol.buildPacket(WEATHER_INFO_ID, (byte) 0x00, data);

            BleDataHandler.getInstance().sendCommand(command);
        } catch (Exception e) {
            // Any failure while building is only logged, so the watch gets no packet for that
            // call.
            Logger.error(e.toString());
        }

    }

    // 发送天气预报
    public static void sendWeatherForecast(List<DayWeatherBean> weatherBeans, String cityName) {
        byte[] nameBytes;
        if (cityName != null) {
            nameBytes = cityName.getBytes();
        } else {
            nameBytes = new byte[0];
        }
        // The payload is one count byte, 5 bytes per day, then the city name; 3 days and a 6-byte
        // name give 1 + 15 + 6 = 22.
        byte[] data = new byte[1 + weatherBeans.size() * 5 + nameBytes.length];
        try {
            // The count is cast to one byte, so the list must stay below 256 entries for it to
            // match the days written.
            data[0] = (byte) weatherBeans.size();
            for (int i = 0; i < weatherBeans.size(); i++) {
                DayWeatherBean weatherBean = weatherBeans.get(i);
                byte[] dayData = new byte[5];
                String[] dataStrs = weatherBean.getDataTime().split("-");
                dayData[0] = (byte) ((Integer.parseInt(dataStrs[0]) - 2000 << 1) + ((Integer.parseInt(dataStrs[1]) & 0xf) >> 3));
                dayData[1] = (byte) (((Integer.parseInt(dataStrs[1]) & 0x7) << 5) + ((Integer.parseInt(dataStrs[2]) & 0x1f)));
                dayData[2] = (byte) weatherBean.getWeatherCode();
                // The maximum is rounded up and the minimum down, then both use the same 0x40
                // sign-flag encoding as setTodayWeather.
                int maxTemp = (int) Math.ceil(weatherBean.getTempMax());
                if (maxTemp > 0) {
                    dayData[3] = (byte) ((maxTemp & 0x3f) + 0x40);//symbol+6temp
                } else {
                    dayData[3] = (byte) (Math.abs(maxTemp)&0x3f);
                }
                int minTemp = (int) Math.floor(weatherBean.getTempMin());
                // Equal values are pulled apart by lowering the minimum, so 20 and 20 are sent as
                // 20 and 19.
                if (maxTemp == minTemp) {
                    minTemp -= 1;
                }
                if (minTemp > 0) {
                    dayData[4] = (byte) ((minTemp & 0x3f) + 0x40);//symbol+6temp
                } else {
                    dayData[4] = (byte) (Math.abs(minTemp)&0x3f);
                }

                // Day i occupies bytes 1 + 5i through 5 + 5i.
                System.arraycopy(dayData, 0, data, 1 + i * 5, dayData.length);
            }

            // The name is placed at the end of the buffer, right after the last day record.
            System.arraycopy(nameBytes, 0, data, data.length - nameBytes.length, nameBytes.length);
            byte[] command = buildPacket(WEATHER_INFO_ID, (byte) 0x01, data);
            BleDataHandler.getInstance().sendCommand(command);
        } catch (Exception e) {
            Logger.error(e.toString());
        }

    }

    public static void syncTodayHistory(){
        byte[] bytes = {1};
        // Today's data and all data share SYNC_ID and differ only in the key, with payload 1 for
        // both.
        byte[] command = BleProtocol.buildPacket(SYNC_ID, SYNC_TODAY_DATA_KEY, bytes);

        BleDataHandler.getInstance().sendCommand(command);
    }

    public static void syncAllHistory(){
        byte[] bytes = {1};
        byte[] command = BleProtocol.buildPacket(SYNC_ID, SYNC_ALL_DATA_KEY, bytes);

        BleDataHandler.getInstance().sendCommand(command);
    }

    /**
     * Factory reset is a SETTING_ID command with payload 1.
     */
    public static void restoreFactory(){
        byte[] bytes = {1};
        byte[] command = BleProtocol.buildPacket(SETTING_ID, SETTING_RESTORE_FACTORY, bytes);
        BleDataHandler.getInstance().sendCommand(command);
    }

    // 获取自定义面板信息
    public static void getCustomizeFaceInfo() {
        // Same command and key 4 as requestDiyDialInfo, but this call sends payload 1 where that
        // one sends null.
        byte[] data = new byte[] { 1 };
        byte[] command = BleProtocol.buildPacket(WATCH_FACE_ID, (byte) 4, data);
        BleDataHandler.getInstance().sendCommand(command);
    }
}
