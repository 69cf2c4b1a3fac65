/*
 * Keeps one BluetoothCentralManager and one current peripheral in a shared singleton and uses them
 * to scan, connect, enable notifications, and read and write GATT characteristics. init(context)
 * must run before scanning or connecting, because those calls use the central manager it creates.
 * Connection and notification results from the two callback objects are posted to the main thread
 * and sent to every registered BleListener, while incoming characteristic data goes to
 * BleDataHandler. After service discovery the manager picks DFU or normal mode, requests the MTU,
 * and one second later enables notifications on the matching characteristic.
 */
package com.brirolor.blelib.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.brirolor.blelib.bledata.BleDataHandler;
import com.brirolor.blelib.enums.DataStatus;
import com.brirolor.blelib.listener.BleScanListener;
import com.cyravia.blessed.BluetoothCentralManager;
import com.cyravia.blessed.BluetoothCentralManagerCallback;
import com.cyravia.blessed.BluetoothPeripheral;
import com.cyravia.blessed.BluetoothPeripheralCallback;
import com.cyravia.blessed.ConnectionState;
import com.cyravia.blessed.GattStatus;
import com.cyravia.blessed.HciStatus;
import com.cyravia.blessed.ScanFailure;
import com.cyravia.blessed.ScanMode;
import com.cyravia.blessed.WriteType;

import com.brirolor.blelib.config.BleUuids;
import callback.BleListener;
import com.brirolor.blelib.util.ByteUtils;
import com.brirolor.blelib.util.Logger;

import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 底层Ble控制方法封装
 */
public class BleManager2 {
    /**
     * Standard client characteristic configuration descriptor UUID; setNotify disconnects when a
     * characteristic lacks this descriptor.
     */
    private static final String CLIENT_CONFIG_UUID = "00002902-0000-1000-8000-00805F9B34FB";
    private static BleManager2 instance;
    private BluetoothCentralManager bleCentral = null;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BleScanListener scanListener = null;


    /**
     * The single peripheral that all reads, writes and state queries act on. It is replaced by
     * connect, connectDevice, autoConnect and onConnectedPeripheral.
     */
    private BluetoothPeripheral peripheral = null;
    /**
     * Created on the first add and null until then, which every dispatch checks. The copy-on-write
     * set lets listeners be added or removed while a main-thread loop is iterating over it.
     */
    private Set<BleListener> connectStateListeners = null;

    /**
     * Both notify flags are reset to false on every disconnect. While notifyEnabled is false,
     * setNotify takes the setNotifyNormal path.
     */
    private boolean notifyNormalPending = false;
    private boolean notifyEnabled = false;
    /**
     * Set in onServicesDiscovered from whether the DFU characteristic read could be started, and
     * reported by isDfuMode.
     */
    private boolean dfuMode = false;

    /**
     * startScan posts this with a 15 s delay; it stops the scan and reports onScanFinished.
     * stopScan removes it, so a manual stop does not also fire it.
     */
    private final Runnable scanTimeoutTask = new Runnable() {
        @Override
        public void run() {
            BleManager2.this.stopScan();
            if (BleManager2.this.scanListener != null) {
                BleManager2.this.scanListener.onScanFinished();
            }
        }
    };

    /**
     * Returns the first characteristic in the service with this UUID whose properties include
     * PROPERTY_WRITE, or null. A characteristic that supports only write without response does not
     * match.
     */
    private BluetoothGattCharacteristic findWriteCharacteristic(BluetoothGattService service, UUID uuid) {
        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {

            if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0 && uuid.equals(characteristic.getUuid())) {
                return characteristic;
            }
        }
        return null;
    }


    /**
     * Adds a locally created client configuration descriptor with no permissions to the
     * characteristic and logs the owning characteristic's UUID, read back through that descriptor.
     * It returns true in every case.
     */
    private boolean addClientConfigDescriptor(BluetoothGattCharacteristic characteristic) {
        BluetoothGattDescriptor descriptor =
                new BluetoothGattDescriptor(UUID.fromString(CLIENT_CONFIG_UUID),
                        0);
        characteristic.addDescriptor(descriptor);
        Logger.debug("addDescriptor ---- characteristic : " + characteristic.getDescriptor(UUID.fromString(CLIENT_CONFIG_UUID)).getCharacteristic().getUuid().toString());
        return true;
    }

    /**
     * Creates the shared instance on first use; the lock and the second null check stop two
     * threads from each creating one.
     */
    public static BleManager2 getInstance() {
        if (instance == null) {
            synchronized (BleManager2.class) {
                if (instance == null) {
                    instance = new BleManager2();
                }
            }
        }
        return instance;
    }


    /**
     * The peripheral must already be set, because it is dereferenced without a check. Returns null
     * when the service is not found or no writable characteristic matches.
     */
    public BluetoothGattCharacteristic getWriteCharacteristic(String serUuid, String cUuid) {
        UUID serviceUuid = UUID.fromString(serUuid);
        BluetoothGattService service = peripheral.getService(serviceUuid);
        if (service == null) {
            return null;
        }
        UUID characteristicUuid = UUID.fromString(cUuid);
        return findWriteCharacteristic(service, characteristicUuid);
    }


    public void clearServicesCache() {
        if (peripheral == null) {
            return;
        }
        peripheral.clearServicesCache();
    }

    /**
     * The request is dropped without any callback unless the peripheral is fully CONNECTED.
     */
    public void requestMtu(int mtu) {
        if (peripheral != null && peripheral.getState() == ConnectionState.CONNECTED) {
            peripheral.requestMtu(mtu);
        }
    }


    //连接状态变化回调
    private final BluetoothCentralManagerCallback centralCallback = new BluetoothCentralManagerCallback() {
        @Override
        public void onConnectedPeripheral(BluetoothPeripheral peripheral) {
            Logger.info("connected to " + peripheral.getName());
            // Stores the connected peripheral before posting to listeners, so queries made inside
            // onConnectSuccess see it.
            BleManager2.this.peripheral = peripheral;
            mainHandler.post(() -> {
                if (connectStateListeners != null) {
                    for (BleListener bleStateListener : connectStateListeners) {
                        bleStateListener.onConnectSuccess();
                    }
                }
            });
        }

        @Override
        public void onBluetoothAdapterStateChanged(int state) {
            Logger.info("bluetooth adapter changed state to " + state);
        }

        @Override
        public void onConnectionFailed(BluetoothPeripheral peripheral, HciStatus status) {
            Logger.debug("connection " + peripheral.getName() + " failed with status " + status);
            mainHandler.post(() -> {
                if (connectStateListeners != null) {
                    for (BleListener bleStateListener : connectStateListeners) {
                        bleStateListener.onConnectFail();
                    }
                }
            });
        }

        @Override
        public void onDisconnectedPeripheral(BluetoothPeripheral peripheral, HciStatus status) {
            Logger.info("disconnected " + peripheral.getName() + " with status " + status);
            // Clears notify state so that setNotify on the next connection starts again on the
            // setNotifyNormal path.
            notifyNormalPending = false;
            notifyEnabled = false;
            mainHandler.post(() -> {
                if (connectStateListeners != null) {
                    for (BleListener bleStateListener : connectStateListeners) {
                        bleStateListener.onDisConnected();
                    }
                }
            });

        }

        // Scan results go straight to the current scan listener and are not reposted through
        // mainHandler.
        @Override
        public void onDiscoveredPeripheral(BluetoothPeripheral peripheral, ScanResult scanResult) {
            BleScanListener scanListener = BleManager2.this.scanListener;
            if (scanListener != null) {
                scanListener.onLeScan(peripheral, scanResult);
            }
        }
        @Override
        public void onScanFailed(ScanFailure error) {
            Logger.info("scanning failed with error " + error);
            BleScanListener scanListener = BleManager2.this.scanListener;
            if (scanListener != null) {
                // A scan failure is reported as onScanStarted(false); the 15 s timeout posted by
                // startScan stays pending.
                scanListener.onScanStarted(false);

            }
        }
    };


    //链接设备后特征回调
    private final BluetoothPeripheralCallback peripheralCallback = new BluetoothPeripheralCallback() {

        @Override
        public void onServicesDiscovered(BluetoothPeripheral peripheral) {
            Logger.info("onServicesDiscovered " + peripheral.getAddress());

            // a readable DFU characteristic means the device is in DFU mode
            boolean isDfu5610 = readData(BleUuids.DFU_SERVICE_UUID, BleUuids.DFU_NOTIFY_UUID);
            Logger.debug("isDfu5610: " + isDfu5610);
            // DFU mode requests a 450-byte MTU, which matches the cap in getMtu; normal mode keeps
            // 23.
            int mMtu = isDfu5610 ? 450 : 23;
            peripheral.requestMtu(mMtu);
            dfuMode = isDfu5610;
            if (!isDfu5610) {
                // In normal mode the data handler is switched to SYNCHRONIZE and its queue is
                // emptied before new traffic, and a second read is scheduled one second later.
                BleDataHandler.getInstance().setDataStatus(DataStatus.SYNCHRONIZE);
                BleDataHandler.getInstance().clearQueue();
                mainHandler.postDelayed(() -> readData("000018ac-0000-1000-8000-00805f9b34fb",
                        "00002a19-0000-1000-8000-00805F9B34FB"), 1 * 1000);
            }
            // Notifications are enabled one second after discovery, after the two write
            // characteristic lookups are logged. In normal mode the data queue is emptied again
            // just before notifications are enabled.
            mainHandler.postDelayed(() -> {
                Logger.debug("getBluetoothGattCharacteristic: " + getWriteCharacteristic("000018ac-0000-1000-8000-00805f9b34fb",
                        "00002aad-0000-1000-8000-00805f9b34fb"));
                Logger.debug("getBluetoothGattCharacteristic: " + getWriteCharacteristic(BleUuids.DFU_SERVICE_UUID, BleUuids.DFU_WRITE_UUID));
                if (isDfu5610) {
                    setNotify(BleUuids.DFU_SERVICE_UUID, BleUuids.DFU_NOTIFY_UUID, true);
                } else {
                    BleDataHandler.getInstance().clearQueue();
                    setNotify("000018ac-0000-1000-8000-00805f9b34fb", "00002aac-0000-1000-8000-00805f9b34fb", true);
                }
            }, 1 * 1000);
        }

        @Override
        public void onMtuChanged(BluetoothPeripheral peripheral, int mtu, GattStatus status) {
            Logger.info("new MTU set: " + mtu);
        }

        @Override
        public void onNotificationStateUpdate(BluetoothPeripheral peripheral, BluetoothGattCharacteristic characteristic, GattStatus status) {
            Logger.info( "通知使能 onNotificationStateUpdate： " + status + "   isNotifying: " +
                    peripheral.isNotifying(characteristic));
        // On success, listeners get onNotifySuccess only if the characteristic is still notifying
        // when the posted task runs, so a successful disable produces no callback. Any other
        // status reports onNotifyFail.
        if (status == GattStatus.SUCCESS) {
            if (connectStateListeners != null) {
                mainHandler.post(() -> {
                    if (connectStateListeners!=null && peripheral.isNotifying(characteristic)) {
                        for (BleListener bleStateListener : connectStateListeners) {
                            bleStateListener.onNotifySuccess(characteristic.getUuid().toString());
                        }
                    }
                });
            }
        } else {
            if (connectStateListeners != null) {
                mainHandler.post(() -> {
                    if (connectStateListeners!=null) {
                        for (BleListener bleStateListener : connectStateListeners) {
                            bleStateListener.onNotifyFail(characteristic.getUuid().toString());
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onCharacteristicUpdate(BluetoothPeripheral peripheral, byte[] value, BluetoothGattCharacteristic characteristic, GattStatus status) {
        // Failed or empty updates are dropped before BleDataHandler sees them; BleDataHandler
        // receives the characteristic UUID in upper case.
        if (status != GattStatus.SUCCESS) {
            return;
        }
        if (value.length == 0) {
            return;
        }
        UUID characteristicUUID = characteristic.getUuid();
        String data = ByteUtils.toHexString(value);
        Logger.verbose("app收到数据：" + "uuid == " + characteristicUUID.toString() + "   data:  " + data);
        BleDataHandler.getInstance().onCharacteristicChanged(characteristicUUID.toString().toUpperCase(), value);
    }

    //发送数据回调
    @Override
    public void onCharacteristicWrite(BluetoothPeripheral peripheral, byte[] value, BluetoothGattCharacteristic characteristic, GattStatus status) {
        if(value!=null) {
            Logger.info("onCharacteristicWrite app发送数据： " + ByteUtils.toHexString(value) + " status: " + status);
            String characterUUID = characteristic.getUuid().toString().toUpperCase();
            characterUUID.equalsIgnoreCase(BleUuids.DFU_WRITE_UUID);
        }
    }
    };


    public void enableBluetooth(Context context) {
        BluetoothAdapter.getDefaultAdapter().enable();
    }

    /**
     * Synchronized with removeConnectStateListener so the set is created only once. Adding the
     * same listener twice keeps one entry.
     */
    public synchronized void addConnectStateListener(BleListener listener) {
        Logger.debug("addConnectStateListener ---- BleStateListener");
        if (this.connectStateListeners == null) {
            this.connectStateListeners = new CopyOnWriteArraySet<>();
        }
        this.connectStateListeners.add(listener);
    }


    /**
     * A null listener keeps the previous one. If a scan is already running and a listener exists,
     * this only reports onScanStarted(true) and returns, leaving the earlier timeout in place.
     * Otherwise it reports the start, arms the 15 s timeout and starts scanning.
     */
    public void startScan(BleScanListener listener) {
        if (listener != null) {
            this.scanListener = listener;
        }
        if (this.bleCentral.isScanning()) {
            if (scanListener != null) {
                this.scanListener.onScanStarted(true);
                return;
            }
        }
        if (this.scanListener != null) {
            this.scanListener.onScanStarted(true);
        }

        this.mainHandler.postDelayed(this.scanTimeoutTask, 15 * 1000);
        this.bleCentral.scanForPeripherals();
    }

    /**
     * Stores the peripheral before connecting so state queries refer to it; onStartConnect is
     * posted to listeners before the connect request is made.
     */
    public void connect(BluetoothPeripheral peripheral) {
        this.peripheral = peripheral;
        notifyStartConnect();
        this.bleCentral.connectPeripheral(peripheral, this.peripheralCallback);
    }

    private void notifyStartConnect() {
        mainHandler.post(() -> {
            if (connectStateListeners != null) {
                for (BleListener bleStateListener : connectStateListeners) {
                    bleStateListener.onStartConnect();
                }
            }
        });
    }


    /**
     * Must run before any method that uses bleCentral; calling it again replaces the central
     * manager.
     */
    public void init(Context context) {
        this.bleCentral = new BluetoothCentralManager(context, this.centralCallback, new Handler(Looper.getMainLooper()));
        this.bleCentral.setScanMode(ScanMode.LOW_LATENCY);
        this.bleCentral.registerAdapterStateReceiver();
    }

    public synchronized void removeConnectStateListener(BleListener listener) {
        Logger.debug("removeConnectStateListener ---- BleStateListener");
        if (this.connectStateListeners == null) {
            return;
        }
        this.connectStateListeners.remove(listener);
    }


    /**
     * Null or empty addresses are ignored and no listener is told. Otherwise this acts like
     * connect on the peripheral looked up by address.
     */
    public void connectDevice(String address) {
        if (!TextUtils.isEmpty(address)) {
            this.peripheral = this.bleCentral.getPeripheral(address);
            notifyStartConnect();
            this.bleCentral.connectPeripheral(this.peripheral, this.peripheralCallback);
        }
    }

    /**
     * Reads a characteristic; returns false when not connected or the read could not be started.
     */
    public boolean readData(String serUuid, String cUuid) {
        // Returns false when there is no current peripheral, or when a malformed UUID string makes
        // UUID.fromString throw.
        if (peripheral == null) {
            return false;
        }
        Logger.verbose("readData: " + cUuid);
        try {
            UUID serUUID = UUID.fromString(serUuid);
            UUID cUUID = UUID.fromString(cUuid);
            return peripheral.readCharacteristic(serUUID, cUUID);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    public void disconnect() {
        if (peripheral == null) {
            return;
        }
        Logger.debug("断开设备连接 disconnect ------");
        peripheral.cancelConnection();
    }

    public BluetoothGatt getBluetoothGatt() {
        if (peripheral != null) {
            return peripheral.getBluetoothGatt();
        }
        return null;
    }

    public ConnectionState getConnectionState() {
        if (peripheral == null) {
            return ConnectionState.DISCONNECTED;
        }
        return peripheral.getState();
    }

    /**
     * Returns an empty string rather than null when no peripheral is set, as getDeviceName does.
     */
    public String getDeviceAddress() {
        if (peripheral == null) {
            return "";
        }
        return peripheral.getAddress();
    }

    public String getDeviceName() {
        if (peripheral == null) {
            return "";
        }
        return peripheral.getName();
    }

    /**
     * Caps the peripheral's MTU at 450, the value requested in DFU mode: a reported 517 gives 450,
     * and with no peripheral the default 23 is returned.
     */
    public int getMtu() {
        if (peripheral != null) {
            return Math.min(peripheral.getCurrentMtu(),450);
        }
        return 23;
    }

    /**
     * Dereferences bleCentral, so init must have run first.
     */
    public boolean isCentralActive() {
        return bleCentral.isBluetoothEnabled();
    }


    public boolean isDfuMode() {
        return dfuMode;
    }

    /**
     * isConnected and isConnecting only compare the state; both report false when no peripheral is
     * set.
     */
    public boolean isConnected() {
        if (peripheral == null) {
            return false;
        }
        return peripheral.getState() == ConnectionState.CONNECTED;
    }

    public boolean isConnecting() {
        if (peripheral == null) {
            return false;
        }
        return peripheral.getState() == ConnectionState.CONNECTING;
    }

    public boolean isScanning() {
        return this.bleCentral.isScanning();
    }


    /**
     * A connection still in progress to the previous peripheral is cancelled before switching.
     * Unlike connect, this posts no onStartConnect.
     */
    public void autoConnect(String address) {
        if (peripheral != null && peripheral.getState() == ConnectionState.CONNECTING) {
            peripheral.cancelConnection();
        }
        peripheral = bleCentral.getPeripheral(address);
        Logger.verbose("MBleManager autoConnect");
        bleCentral.autoConnectPeripheral(peripheral, peripheralCallback);
    }

    public void stopScan() {
        mainHandler.removeCallbacks(scanTimeoutTask);
        if (bleCentral.isScanning()) {
            bleCentral.stopScan();
        }
    }

    /**
     * Calls BluetoothGatt's hidden refresh method by reflection to drop cached services. Returns
     * false when there is no peripheral or GATT, and when the lookup or the call throws.
     */
    public boolean refreshGatt() {
        if (peripheral == null || peripheral.getBluetoothGatt() == null) {
            return false;
        }
        try {
            BluetoothGatt localBluetoothGatt = peripheral.getBluetoothGatt();
            Method localMethod = localBluetoothGatt.getClass().getMethod("refresh");
            if (localMethod != null) {
                return (Boolean) localMethod.invoke(localBluetoothGatt);
            }
        } catch (Exception localException) {
        }
        return false;
    }

    /**
     * Sends to the fixed normal-mode write characteristic as a write without response.
     */
    public boolean writeData(byte[] data) {
        return writeWithoutResponse(data, "000018ac-0000-1000-8000-00805f9b34fb", "00002aad-0000-1000-8000-00805f9b34fb");
    }

    public boolean writeWithoutResponse(byte[] data, String serUuid, String cUuid) {
        if (peripheral == null) {
            return false;
        }
        Logger.debug("App端发送数据: " + serUuid + " " + cUuid + " " + ByteUtils.toHexString(data));
        UUID serUUID = UUID.fromString(serUuid);
        UUID cUUID = UUID.fromString(cUuid);
        return peripheral.writeCharacteristic(serUUID, cUUID, data, WriteType.WITHOUT_RESPONSE);
    }

    /**
     * Unlike writeWithoutResponse, this logs before the null check, so a send is logged even when
     * no peripheral is set.
     */
    public boolean writeDataWithType(byte[] data, String serUuid, String cUuid, WriteType writeType) {
        Logger.debug("App端发送数据: " + serUuid + " " + cUuid + " " + ByteUtils.toHexString(data));
        if (peripheral == null) {
            return false;
        }
        UUID serUUID = UUID.fromString(serUuid);
        UUID cUUID = UUID.fromString(cUuid);
        return peripheral.writeCharacteristic(serUUID, cUUID, data, writeType);
    }


    /**
     * A missing characteristic cancels the connection and refreshes the GATT cache; a
     * characteristic without the client configuration descriptor causes a disconnect.
     */
    public void setNotify(String serUuid, String cUuid, boolean enable) {
        Logger.info("setNotify  " +
                "serviceUuid: " + serUuid + "  characteristicUuid: " + cUuid);
        if (peripheral == null) {
            return;
        }
        BluetoothGattCharacteristic characteristic = peripheral.getCharacteristic(UUID.fromString(serUuid), UUID.fromString(cUuid));
        if (characteristic == null) {
            peripheral.cancelConnection();
            refreshGatt();
            return;
        }
        BluetoothGattDescriptor clientConfigDescriptor = characteristic.getDescriptor(UUID.fromString(CLIENT_CONFIG_UUID));
        if (clientConfigDescriptor == null) {
            disconnect();
        } else {
            // While notifyEnabled is false, this only marks the request pending and calls
            // setNotifyNormal; the result then arrives in onNotificationStateUpdate.
            if (!notifyEnabled) {
                notifyNormalPending = true;
                this.peripheral.setNotifyNormal(characteristic, enable);
                return;
            }
            if (!addClientConfigDescriptor(characteristic)) {
                peripheral.cancelConnection();
                return;
            }
            // On this path the descriptor is added, the flags are updated, and listeners get
            // onNotifySuccess after 500 ms without waiting for the notification state callback.
            // Nothing is posted when disabling.
            notifyNormalPending = false;
            notifyEnabled = true;
            peripheral.setNotify(characteristic, enable);
            mainHandler.postDelayed(() -> {
                if (connectStateListeners != null && enable) {
                    for (BleListener connectStateListener : connectStateListeners) {
                        connectStateListener.onNotifySuccess(characteristic.getUuid().toString());
                    }
                }
            }, 500);
        }
    }

}
