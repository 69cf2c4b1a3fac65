/*
 * Listens to posted notifications and forwards them to the connected BLE device.
 * onNotificationPosted pulls the title and text from the extras, drops empty or filtered ones, and
 * passes the package, sender, text and post time to handMsg. handMsg skips an exact repeat of the
 * last message, which is kept in a static field. It then sends through the new or old message
 * protocol, depending on BleDeviceConfig.deviceFun, but only while BleManager is connected. Below
 * Android O the service is put in the foreground with a blank notification.
 */
package com.brirolor.blelib.service;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.SpannableString;
import android.text.TextUtils;

import com.brirolor.blelib.BleDeviceConfig;
import com.brirolor.blelib.BleManager;
import com.brirolor.blelib.WriteCommandToBle;
import com.brirolor.blelib.util.Logger;

public final class NPNotificationService extends NotificationListenerService {
    private static final String TAG = "NPNotificationService";
    private Context mContext;
    private static long lastMsgPostTime = 0;
    /**
     * Static, so duplicate suppression spans service instances; clearLastMessage resets it so an
     * identical message can be sent again.
     */
    private static String lastMsgStr = null;
    /**
     * Set true on every posted notification, including null ones, showing the listener is
     * receiving; this class never resets it.
     */
    public static boolean NPNotificationServiceCanReceive = false;

    public static void clearLastMessage() {
        if (lastMsgStr != null && !TextUtils.isEmpty(lastMsgStr)) {
            lastMsgStr = null;
        }
    }

    public void handMsg(String packageName,String from , String msgContent, long postTime) {
        // For example, package "a.b", sender "Ann" and text "hi" give the key "a.b\nAnn\nhi".
        String msg = packageName + "\n" + from + "\n" + msgContent;
        // The same message again (e.g. a notification updated without new text) is not re-sent.
        if (msg.equals(lastMsgStr)) {
            return;
        }
        // Recorded before the connection check, so a message that arrives while disconnected still
        // blocks an identical one later.
        lastMsgStr = msg;
        lastMsgPostTime = postTime;
        BleManager manager = BleManager.getInstance();
        if (manager == null || !manager.isConnect()) {
            return;
        }
        if (BleDeviceConfig.deviceFun != null && BleDeviceConfig.deviceFun.isNewMessageProtocol()) {
            // The post time is in milliseconds and is sent in seconds, e.g. 12345 ms becomes 12.
            WriteCommandToBle.sendMsgNewProtocol(0, 0, postTime / 1000, packageName, from, msgContent);
        } else {
            WriteCommandToBle.sendMessage(0, postTime / 1000, packageName, from, msgContent);
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Below O the listener is promoted with an empty notification under id 1; the same
            // happens in onStartCommand.
            startForeground(1, new Notification());
        }
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        Logger.info("通知栏服务正常，可以获取到通知信息");
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        super.onNotificationPosted(sbn);
        NPNotificationServiceCanReceive = true;
        if (sbn == null) {
            return;
        }
        Notification notification = sbn.getNotification();
        String from, msgContent;
        Bundle extras = notification.extras;
        if (null == extras) {
            return;
        }
        CharSequence title = extras.getCharSequence(Notification.EXTRA_TITLE);
        if (title == null) {
            return;
        }
        if (title instanceof SpannableString) {
            // Copies the span text over its full length before toString; the text is handled the
            // same way below.
            title = ((SpannableString) title).subSequence(0, ((SpannableString) title).length());
        }
        from = title.toString();
        if (TextUtils.isEmpty(from)) {
            return;
        }
        String packageName = sbn.getPackageName();
        CharSequence text = extras.getCharSequence(Notification.EXTRA_TEXT);
        if (text == null) {
            return;
        }
        if (text instanceof SpannableString) {
            text = ((SpannableString) text).subSequence(0, ((SpannableString) text).length());
        }
        msgContent = text.toString();
        if (TextUtils.isEmpty(msgContent)
                ) {
            return;
        }
        // Notifications whose text contains this fixed phrase are not forwarded.
        if (msgContent.contains("可能导致系统卡顿，降低待机时间，点按关闭")
        ) {
            return;
        }

        Logger.error("NPNotificationService - onNotificationPosted msg: " + packageName);
        // getPostTime is in milliseconds; handMsg converts it.
        handMsg(packageName,from,msgContent, sbn.getPostTime());
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        super.onNotificationRemoved(sbn);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.info("通知栏onStartCommand");

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            startForeground(1, new Notification());
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
