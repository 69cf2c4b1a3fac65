/*
 * Keeps a long-lived service that reconnects to a saved BLE device. onCreate and onStartCommand
 * each post RECONNECT_WHAT with a 2000 ms delay to a main-looper handler, which calls
 * reConnectDevice. That reloads the DeviceBean stored under "DEVICE_INFO" and connects when
 * auto-reconnect is on, the central is active, and the device is bound but not connected. Below
 * API 26 it alternates scanning and direct connects; from 26 on it connects directly. BleManager
 * connection callbacks save the device on success and reset BleDataHandler on disconnect, and
 * onDestroy starts the service again.
 */
package com.brirolor.blelib.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.brirolor.blelib.BleManager;
import com.brirolor.blelib.R;
import com.brirolor.blelib.bean.DeviceBean;
import com.brirolor.blelib.bledata.BleDataHandler;
import com.brirolor.blelib.bluetooth.BleManager2;
import com.brirolor.blelib.listener.BleScanListener;
import com.brirolor.blelib.listener.ConnectStateListener;
import com.cyravia.blessed.BluetoothPeripheral;

import com.brirolor.blelib.util.Logger;
import com.brirolor.blelib.util.PrefsUtil;

public class MsgPushService extends Service implements ConnectStateListener {
    /**
     * Also used in onStartCommand to detect whether the foreground notification is already
     * showing.
     */
    private static final int NOTIFICATION_ID = 101;
    private static final String TAG = "MsgPushService";
    private final int RECONNECT_WHAT = 100;
    @SuppressLint("StaticFieldLeak")
    private static MsgPushService instance = null;
    /**
     * Used only on the pre-26 path: 0 means the next reconnect scans first. A scan match or a
     * direct attempt raises it, and it is reset to 0 after success or when it passes 2.
     */
    private int connectTimes = 0;
    /**
     * Null until reConnectDevice loads it from prefs; scanListener and connectDevice read it.
     */
    private DeviceBean deviceBean;

    public MsgPushService() {
    }

    public static boolean isRunning() {
        return (instance!=null);
    }

    /**
     * Returns false, so every guard that calls it lets the reconnect path run.
     */
    private boolean isReconnectBlocked(){
        return false;
    }

    private boolean hasLocationPermission() {
        // 检查位置权限
        return checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.info("MsgPushService - onCreate:");
        // Cleared in onDestroy, so isRunning() is true while a created service is alive.
        instance = this;
        // Registering here delivers the on* callbacks below; onDestroy unregisters.
        BleManager.getInstance().addConnectStateListener(this);
        // one time off timer(in handler)
        if (!isReconnectBlocked()) {
            // Because the pending message is removed first, only one reconnect stays queued. The
            // onCreate and onStartCommand posts on first start collapse into one, and a repeated
            // start restarts the 2000 ms delay.
            handler.removeMessages(RECONNECT_WHAT);
            handler.sendEmptyMessageDelayed(RECONNECT_WHAT, 2000);
        }
    }

    @Override
    public void onDestroy() {
        // Drops queued reconnects so the handler cannot call reConnectDevice after teardown.
        handler.removeCallbacksAndMessages(null);
        BleManager.getInstance().removeConnectStateListener(this);
        instance = null;
        // Restart itself when destroyed
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(new Intent(MsgPushService.this, MsgPushService.class));
        } else {
            startService(new Intent(MsgPushService.this, MsgPushService.class));
        }
        super.onDestroy();
    }

    @Override
    public void onDisConnected() {
        if (isReconnectBlocked()) {
            return;
        }
        BleDataHandler.getInstance().reset();
    }

    @Override
    public void onConnectSuccess() {
        // Nothing is saved when BleManager2 reports no address (null or empty).
        if (TextUtils.isEmpty(BleManager2.getInstance().getDeviceAddress())){
            return;
        }
        DeviceBean currDeviceBean = new DeviceBean(BleManager2.getInstance().getDeviceName(), BleManager2.getInstance().getDeviceAddress());
        currDeviceBean.setBandle(true);
        // Writes the same key that reConnectDevice reads, with the bound flag set, so later
        // reconnects target this device.
        PrefsUtil.put(MsgPushService.this, "DEVICE_INFO",currDeviceBean);
        // With connectTimes at 0 the next pre-26 reconnect starts by scanning again.
        connectTimes = 0;
        isReconnectBlocked();
    }

    @Override
    public void onConnectFail() {
        if (!isReconnectBlocked()) {
            if (null != deviceBean) {
                deviceBean.isBandle();
            }
        }
    }

    @Override
    public void onStartConnect() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.info("MsgPushService - onStartCommand: ");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (mgr != null) {
                boolean exists = false;
                // If notification 101 is already active, channel creation and startForeground are
                // skipped.
                for (StatusBarNotification n : mgr.getActiveNotifications()) {
                    if (n.getId() == NOTIFICATION_ID) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    // The channel id must match the one given to the builder below; low importance
                    // keeps the notification quiet.
                    NotificationChannel channel = new NotificationChannel("com.brirolor.blelib.service", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
                    channel.setDescription("");
                    channel.enableLights(false);
                    channel.setLightColor(0xFFFF0000);
                    channel.enableVibration(false);
                    channel.setVibrationPattern(new long[]{0});

                    mgr.createNotificationChannel(channel);

                    Notification.Builder builder = new Notification.Builder(this, "com.brirolor.blelib.service");
                    builder.setContentTitle(getString(R.string.app_name))
                            .setContentText("Running")
                            .setSmallIcon(R.mipmap.ic_launcher);
                    startForeground(NOTIFICATION_ID, builder.build());
                }
            }
        }
        if (!isReconnectBlocked()) {
            handler.removeMessages(RECONNECT_WHAT);
            handler.sendEmptyMessageDelayed(RECONNECT_WHAT, 2000);
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    private final BleScanListener scanListener = new BleScanListener() {

        @SuppressLint("MissingPermission")
        @Override
        public void onLeScan(BluetoothPeripheral bluetoothDevice, ScanResult scanResult) {
            // The scanned address is compared with the saved MAC ignoring case. On a match
            // scanning stops and connectTimes becomes non-zero, so the next pre-26 reconnect
            // connects directly.
            if (deviceBean != null && bluetoothDevice.getAddress().equalsIgnoreCase(deviceBean.getmMac())) {
                BleManager.getInstance().stopScan();
                connectTimes++;
                connectDevice();
            }
        }

        @Override
        public void onScanStarted(boolean success) {

        }

        @Override
        public void onScanFinished() {

        }
    };

    private void reConnectDevice() {
        // Auto-reconnect is checked before prefs are read, while the central-active check comes
        // after loading and logging.
        if (!BleManager.getInstance().isAutoReconnect()) {
            return;
        }
        deviceBean = (DeviceBean) PrefsUtil.get(this, "DEVICE_INFO", DeviceBean.class);
        Logger.info("MsgPushService - reConnectDevice: " + (deviceBean != null ? deviceBean.isBandle() : "null") + " " + BleManager.getInstance().isConnect());
        if (!BleManager2.getInstance().isCentralActive()) {
            return;
        }
        if (deviceBean != null) {
            if (deviceBean.isBandle() && !BleManager.getInstance().isConnect()) {
                if (Build.VERSION.SDK_INT < 26) {
                    //首次先扫描，之后直接连接，计数超过2次后重新扫描
                    Logger.warn("MsgPushService - reConnectDevice connectTimes == " + connectTimes);
                    // Trace: connectTimes 0 scans, and a match makes it 1. Later calls take it to
                    // 2, then 3, which resets it to 0 and still connects, so the call after that
                    // scans again. While a scan runs, this branch does nothing.
                    if (connectTimes == 0 && !BleManager.getInstance().isScanning()) {
                        BleManager.getInstance().scan(scanListener);
                    } else if (!BleManager.getInstance().isScanning()) {
                        connectTimes++;
                        if (connectTimes > 2) {
                            connectTimes = 0;
                        }
                        connectDevice();
                    }
                } else {
                    //如果正在扫描则先停掉扫描
                    if (BleManager.getInstance().isScanning()) {
                        BleManager.getInstance().stopScan();
                    }

                    Logger.warn("MsgPushService - reConnectDevice 设备信息：" + deviceBean.getmMac());
                    connectDevice();
                }
            }
        }
    }

    private void connectDevice() {
        // Both callers reach this only with deviceBean non-null.
        BleManager.getInstance().connect(deviceBean.getmMac());
    }

    /**
     * Field initializers run at construction, so this handler exists before onCreate posts to it;
     * messages are handled on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == RECONNECT_WHAT && !isReconnectBlocked()) {
                reConnectDevice();
            }
        }
    };
}
