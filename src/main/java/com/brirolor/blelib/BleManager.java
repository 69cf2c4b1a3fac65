/*
 * A singleton front end that passes scan, connect, disconnect and state queries on to BleManager2.
 * The constructor checks BLE support and sets up BleManager2 and BleDataHandler, so
 * init(Application) must run before getInstance() returns anything but null. Connection-state
 * listeners live in a set that is created on first use. Battery requests choose between a device
 * command and a GATT read, based on BleDeviceConfig.deviceFun.
 */
package com.brirolor.blelib;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.brirolor.blelib.bluetooth.BleManager2;
import com.brirolor.blelib.bledata.BleDataHandler;
import com.brirolor.blelib.listener.BleScanListener;
import com.brirolor.blelib.listener.ConnectStateListener;
import com.brirolor.blelib.ota.zk.Cus5610OTANotifyWriteUtils;
import com.brirolor.blelib.service.BleServiceController;
import com.cyravia.blessed.BluetoothPeripheral;
import com.cyravia.blessed.ConnectionState;

import com.brirolor.blelib.util.ConnectionNotifier;
import com.brirolor.blelib.util.DeviceDateParser;
import com.brirolor.blelib.util.Logger;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class BleManager {

    private Application mContext;

    private static BleManager mBleManager = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    private Set<ConnectStateListener> mConnectStateListenerSet = null;
    /**
     * Only stored and returned by this class; defaults to false.
     */
    private boolean autoReconnect = false;

    public static void setLog(boolean isDebug) {
        Logger.setEnabled(isDebug);
    }

    /**
     * A null context returns at once, leaving the adapter null, and the instance is still built.
     * If BLE is unsupported the exception escapes before init assigns mBleManager, so it stays
     * null and a later init call tries again.
     */
    private BleManager(Application context) {
        if (mContext != null || context == null) return;
        mContext = context;
        this.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!DeviceDateParser.isBleSupported(mContext)) {
            throw new RuntimeException("The device does not support Bluetooth!");
        }
        BleManager2.getInstance().init(context);
        BleDataHandler.getInstance();
    }

    /**
     * Double-checked creation: only the first call whose constructor succeeds builds the instance,
     * and contexts passed to later calls are ignored.
     */
    public static void init(Application context) {
        if (mBleManager == null) {
            synchronized (BleManager.class) {
                if (mBleManager == null) {
                    mBleManager = new BleManager(context);
                }
            }
        }
    }

    /**
     * Returns null until init has succeeded.
     */
    public static BleManager getInstance() {
        return mBleManager;
    }

    public Context getContext() {
        return this.mContext;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return mBluetoothAdapter;
    }

    /**
     * Null until the first addConnectStateListener call.
     */
    public Set<ConnectStateListener> getConnectStateListenerSet() {
        return mConnectStateListenerSet;
    }

    /**
     * A null listener throws. If the central is not active, the listener gets onScanStarted(false)
     * and no scan starts.
     */
    public void scan(BleScanListener bleScanListener) {
        if (bleScanListener == null) {
            throw new IllegalArgumentException("BleScanListener can not be Null!");
        }

        if (!BleManager2.getInstance().isCentralActive()) {
            bleScanListener.onScanStarted(false);
            return;
        }
        BleManager2.getInstance().startScan(bleScanListener);
    }

    public void stopScan() {
        BleManager2.getInstance().stopScan();
    }

    public boolean isScanning() {
        return BleManager2.getInstance().isScanning();
    }

    /**
     * Unlike the peripheral overload, this does not check whether the central is active before
     * passing the address on.
     */
    public void connect(String address) {
        BleManager2.getInstance().connectDevice(address);
    }

    /**
     * An inactive central is reported through ConnectionNotifier.notifyError; a null peripheral is
     * ignored without any notice.
     */
    public void connect(BluetoothPeripheral peripheral) {
        if (!BleManager2.getInstance().isCentralActive()) {
            ConnectionNotifier.notifyError();
            return;
        }
        if (peripheral != null) {
            BleManager2.getInstance().connect(peripheral);
        }
    }

    public void autoStart() {
        Logger.log("BleManager - autoStart()");
        // Passes the application context, not mContext itself, to the service controller.
        BleServiceController.getInstance(mContext.getApplicationContext()).start();
    }

    public void resetAll() {
        BleDataHandler.getInstance().reset();
        Cus5610OTANotifyWriteUtils.getInstance().resetAll();
    }

    public boolean isAutoReconnect() {
        return autoReconnect;
    }

    public void setAutoReconnect(boolean isAutoReconnect) {
        Logger.log("BleManager - setAutoReconnect(): " + isAutoReconnect);
        autoReconnect = isAutoReconnect;
    }

    public void addConnectStateListener(ConnectStateListener connectStateListener) {
        if (mConnectStateListenerSet == null) {
            // In a copy-on-write set, a listener added twice is stored once, and iterating it
            // stays valid while listeners are added or removed.
            mConnectStateListenerSet = new CopyOnWriteArraySet<>();
        }
        mConnectStateListenerSet.add(connectStateListener);
    }

    public void removeConnectStateListener(ConnectStateListener connectStateListener) {
        if (mConnectStateListenerSet == null) return;
        mConnectStateListenerSet.remove(connectStateListener);
    }

    public void disconnectDevice() {
        BleManager2.getInstance().disconnect();
    }

    /**
     * Only CONNECTED counts; a connecting or disconnecting state returns false.
     */
    public boolean isConnect() {
        return BleManager2.getInstance().getConnectionState() == ConnectionState.CONNECTED;
    }

    /**
     * Returns false when no adapter was obtained, for example after the constructor returned early
     * on a null context.
     */
    public boolean isBluetoothEnabled() {
        if (mBluetoothAdapter != null) {
            return mBluetoothAdapter.isEnabled();
        } else {
            return false;
        }
    }

    public void enableBle() {
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.enable();
        }
    }

    public String getDeviceName() {
        return BleManager2.getInstance().getDeviceName();
    }

    public String getDeviceAddress() {
        return BleManager2.getInstance().getDeviceAddress();
    }

    /**
     * Gives the same result as isBluetoothEnabled.
     */
    public boolean isBlueEnable() {
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            return true;
        } else {
            return false;
        }
    }

    public void requestBattery() {
        // The device-specific command is used only when the capability descriptor has been set and
        // reports battery support; otherwise the battery is read over GATT.
        if (BleDeviceConfig.deviceFun != null && BleDeviceConfig.deviceFun.isSupportBatteryReport()) {
            WriteCommandToBle.requestBatteryCommand();
        } else {
            // 读蓝牙服务中的电量数据
            BleDataHandler.getInstance().readData("0000180F-0000-1000-8000-00805F9B34FB", "00002a19-0000-1000-8000-00805F9B34FB");
        }
    }
}
