/*
 * Wraps one remote device's GATT link for a central. connect opens the link, and read, write, MTU
 * and notify requests are queued as runnables that run one at a time on the handler h. Each queued
 * step sets busy, and done clears it and posts next, either at once when the platform refuses the
 * call or when the matching GATT callback is handled on h. gone tears the link down by closing the
 * gatt, emptying the queue and notifying set and resetting the MTU. It then reports a disconnect
 * or a failed connect, depending on whether the link had reached CONNECTED.
 */
package com.cyravia.blessed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * One remote device: its address, name and MTU. GATT operations are queued and run one at a time
 * on the central's handler; each ends with its callback.
 */
public class BluetoothPeripheral {
    /**
     * Client Characteristic Configuration descriptor; setNotify writes it, and onDescriptorWrite
     * updates notifying only for writes to this UUID.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private final String address;
    private final String name;

    /**
     * Default 23 holds until a negotiated MTU is set.
     */
    private int currentMtu = 23; // Default MTU on Android

    private final Context ctx;
    private final BluetoothDevice device;
    private final BluetoothCentralManagerCallback central;
    private final Handler h;
    private BluetoothPeripheralCallback cb;
    /**
     * Null whenever there is no link; gone sets it back to null, and enqueue and next refuse to
     * work without it.
     */
    private volatile BluetoothGatt gatt;
    private volatile ConnectionState state = ConnectionState.DISCONNECTED;
    /**
     * Characteristics whose CCCD enable write succeeded; entries leave on a successful disable
     * write or when gone clears the set.
     */
    private final Set<BluetoothGattCharacteristic> notifying = ConcurrentHashMap.newKeySet();
    /**
     * Concurrent so that requests can be enqueued from any thread while next polls on h.
     */
    private final Queue<Runnable> queue = new ConcurrentLinkedQueue<>();
    /**
     * True from the moment a queued step starts until done, so next starts no second operation
     * while one awaits its callback.
     */
    private volatile boolean busy;
    /**
     * Value of the write in flight, read back in onCharacteristicWrite so the report carries the
     * bytes that were sent.
     */
    private byte[] written;
    /**
     * Direction of the CCCD write in flight, so onDescriptorWrite knows whether to add to or
     * remove from notifying.
     */
    private boolean enabling;

    /**
     * A device with a null address throws NullPointerException here, so getAddress never returns
     * null.
     */
    BluetoothPeripheral(Context ctx, BluetoothDevice device, String name, BluetoothCentralManagerCallback central, Handler h) {
        this.address = Objects.requireNonNull(device.getAddress(), "address is null");
        this.name = name;
        this.ctx = ctx;
        this.device = device;
        this.central = central;
        this.h = h;
    }

    /**
     * Get Maximum bytes that can be send in a single write operation.
     * @return the maximum number of bytes that can be sent
     */
    public int getMaximumWriteValueLength(WriteType writeType) {
        // A null write type throws NullPointerException rather than falling into the default
        // branch.
        Objects.requireNonNull(writeType, "writetype is null");
        switch (writeType) {
            case WITH_RESPONSE:
                // Fixed at 512, independent of the negotiated MTU.
                return 512;
            case SIGNED:
                // Signed writes lose 3 header bytes plus a 12-byte signature; an MTU of 23 gives
                // 8.
                return currentMtu - 15;
            default:
                // 3 bytes go to the ATT header; an MTU of 23 gives 20.
                return currentMtu - 3;
        }
    }

    /**
     * Get the MAC address of the Peripheral
     * @return address MAC address
     */
    public String getAddress() {
        return address;
    }

    /**
     * Set the MTU for this Peripheral
     *
     * @param mtu mtu received
     */
    private void setCurrentMtu(int mtu) {
        this.currentMtu = mtu;
    }

    /**
     * Get the last applied MTU for this Peripheral
     * @return MTU
     */
    public int getCurrentMtu() {
        return currentMtu;
    }

    public String getName() {
        // Callers get "" instead of null when no name was given.
        if (name == null) {
            return "";
        }
        return name;
    }

    public ConnectionState getState() { return state; }

    public BluetoothGatt getBluetoothGatt() { return gatt; }

    void connect(BluetoothPeripheralCallback cb, boolean auto) {
        // A call while connecting or connected is ignored, so the callback and gatt from the first
        // attempt stay in place.
        if (state != ConnectionState.DISCONNECTED) return;
        // Set before connectGatt, because the GATT callbacks posted to h report through cb.
        this.cb = cb;
        state = ConnectionState.CONNECTING;
        // TRANSPORT_LE forces a low-energy link; auto is passed on as the platform's autoConnect
        // flag.
        gatt = device.connectGatt(ctx, auto, gattCb, BluetoothDevice.TRANSPORT_LE);
        if (gatt == null) {   // no GATT service (Bluetooth off): the attempt fails now, not stuck CONNECTING
            state = ConnectionState.DISCONNECTED;
            central.onConnectionFailed(this, HciStatus.ERROR);
        }
    }

    /** Ends the link (reported as a disconnect), or the attempt (reported as a failed connect). */
    public void cancelConnection() {
        // Local copy, so a concurrent gone that nulls the field cannot slip in between the check
        // and the disconnect.
        BluetoothGatt g = gatt;
        if (g == null) return;
        // While connecting, teardown happens here at once: gone sees a state that is not CONNECTED
        // and reports onConnectionFailed with HciStatus.of(0), which is SUCCESS. A later state
        // change for this gatt is then dropped, because gatt no longer matches.
        if (state == ConnectionState.CONNECTING) {
            g.disconnect();
            gone(BluetoothGatt.GATT_SUCCESS);
        } else {
            // A connected link is only asked to disconnect; teardown and the disconnect report
            // follow in onConnectionStateChange.
            g.disconnect();
        }
    }

    private void gone(int status) {
        BluetoothGatt g = gatt;
        // A second call finds gatt null and returns, so one link is never reported twice.
        if (g == null) return;
        // Read before state is reset, since it decides which central callback fires.
        boolean was = state == ConnectionState.CONNECTED;
        g.close();
        gatt = null;
        state = ConnectionState.DISCONNECTED;
        notifying.clear();
        // Pending requests are dropped and busy is cleared, so a later connection starts with an
        // empty, idle queue.
        queue.clear();
        busy = false;
        // The MTU goes back to 23, so getMaximumWriteValueLength falls back to its 20-byte default
        // until a new MTU is negotiated.
        setCurrentMtu(23);
        if (was) central.onDisconnectedPeripheral(this, HciStatus.of(status));
        else central.onConnectionFailed(this, HciStatus.of(status));
    }

    /**
     * Returns null with no link, and getCharacteristic passes that null on.
     */
    public BluetoothGattService getService(UUID s) {
        BluetoothGatt g = gatt;
        return g == null ? null : g.getService(s);
    }

    public BluetoothGattCharacteristic getCharacteristic(UUID s, UUID c) {
        BluetoothGattService svc = getService(s);
        return svc == null ? null : svc.getCharacteristic(c);
    }

    /**
     * True only after a successful enable write to the CCCD, until a disable write or teardown.
     */
    public boolean isNotifying(BluetoothGattCharacteristic c) { return notifying.contains(c); }

    /** Drops the device's cached services (hidden BluetoothGatt.refresh). */
    public boolean clearServicesCache() {
        // Calls a method that is not in the public API, found by reflection; with no link gatt is
        // null, and that exception, like any other, yields false.
        try {
            return (Boolean) gatt.getClass().getMethod("refresh").invoke(gatt);
        } catch (Exception e) {
            return false;
        }
    }

    public boolean readCharacteristic(UUID s, UUID c) {
        BluetoothGattCharacteristic ch = getCharacteristic(s, c);
        // Refused when the characteristic is unknown or lacks the read property; the request is
        // then never queued.
        if (ch == null || (ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) return false;
        return enqueue(() -> {
            // If the platform refuses, done frees the queue at once, because no read callback will
            // follow to do it.
            if (!gatt.readCharacteristic(ch)) done();
        });
    }

    public boolean writeCharacteristic(UUID s, UUID c, byte[] value, WriteType type) {
        BluetoothGattCharacteristic ch = getCharacteristic(s, c);
        if (ch == null || value == null) return false;
        // Copied at call time, so later changes to the caller's array cannot alter what is sent or
        // what onCharacteristicWrite reports.
        byte[] v = value.clone();
        return enqueue(() -> {
            written = v;
            boolean ok;
            // From API 33 the platform takes the value directly and returns a status code; older
            // levels need the write type and value set on the characteristic first.
            if (Build.VERSION.SDK_INT >= 33) {
                ok = gatt.writeCharacteristic(ch, v, type.v) == BluetoothGatt.GATT_SUCCESS;
            } else {
                ch.setWriteType(type.v);
                ch.setValue(v);
                ok = gatt.writeCharacteristic(ch);
            }
            if (!ok) done();
        });
    }

    /**
     * The result arrives in onMtuChanged, which stores the new MTU only when the status is
     * success.
     */
    public boolean requestMtu(int mtu) {
        return enqueue(() -> {
            if (!gatt.requestMtu(mtu)) done();
        });
    }

    /** Switches notifications (or indications) on or off by writing the CCCD. */
    public boolean setNotify(BluetoothGattCharacteristic c, boolean on) {
        BluetoothGattDescriptor d = c.getDescriptor(CCCD);
        if (d == null) return false;
        // Off writes the disable value; on writes the indication value when the characteristic has
        // PROPERTY_INDICATE, and the notification value otherwise.
        byte[] v = !on ? BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                : (c.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        return enqueue(() -> {
            // Set when the step runs, not when it is queued; only one step runs at a time, so the
            // flag always matches the write in flight.
            enabling = on;
            boolean ok = gatt.setCharacteristicNotification(c, on);
            if (ok && Build.VERSION.SDK_INT >= 33) {
                ok = gatt.writeDescriptor(d, v) == BluetoothGatt.GATT_SUCCESS;
            } else if (ok) {
                d.setValue(v);
                ok = gatt.writeDescriptor(d);
            }
            // A local failure is reported at once as FAILURE and the queue is freed, since no
            // descriptor write callback is expected.
            if (!ok) {
                cb.onNotificationStateUpdate(this, c, GattStatus.FAILURE);
                done();
            }
        });
    }

    public boolean setNotifyNormal(BluetoothGattCharacteristic c, boolean on) { return setNotify(c, on); }

    /**
     * True only means the request was queued; the outcome comes later through the peripheral
     * callback.
     */
    private boolean enqueue(Runnable r) {
        if (gatt == null) return false;
        queue.add(r);
        h.post(this::next);
        return true;
    }

    private void next() {
        // Called on h; when busy, the request waits in the queue until done posts next again.
        if (busy || gatt == null) return;
        Runnable r = queue.poll();
        if (r == null) return;
        busy = true;
        r.run();
    }

    private void done() {
        busy = false;
        // Posted rather than called directly, so the next operation starts only after the current
        // callback has returned.
        h.post(this::next);
    }

    /**
     * Platform callbacks arrive on a binder thread; each one posts its work to h, so it runs in
     * order with the queued operations.
     */
    private final BluetoothGattCallback gattCb = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            h.post(() -> {
                // Events from a gatt that has since been closed or replaced are ignored.
                if (g != gatt) return;
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    state = ConnectionState.CONNECTED;
                    central.onConnectedPeripheral(BluetoothPeripheral.this);
                    // Discovery starts as soon as the connection is reported; if the platform
                    // refuses it, the link is disconnected.
                    if (!g.discoverServices()) cancelConnection();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                    gone(status);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            h.post(() -> {
                // A failed discovery ends the link through cancelConnection.
                if (status == BluetoothGatt.GATT_SUCCESS) cb.onServicesDiscovered(BluetoothPeripheral.this);
                else cancelConnection();
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            h.post(() -> {
                // The callback receives the reported mtu even on failure, but currentMtu changes
                // only on success.
                if (status == BluetoothGatt.GATT_SUCCESS) setCurrentMtu(mtu);
                cb.onMtuChanged(BluetoothPeripheral.this, mtu, GattStatus.of(status));
                done();
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            h.post(() -> {
                cb.onCharacteristicUpdate(BluetoothPeripheral.this, value, c, GattStatus.of(status));
                done();
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // The form without a value reads it from the characteristic and forwards, so both
            // forms report the same way.
            onCharacteristicRead(g, c, c.getValue(), status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            // Not followed by done, because notifications are not queued operations and must not
            // free the queue.
            h.post(() -> cb.onCharacteristicUpdate(BluetoothPeripheral.this, value, c, GattStatus.SUCCESS));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            // Copied now, so the posted report keeps this value even if the characteristic's
            // stored value changes before the handler runs.
            onCharacteristicChanged(g, c, c.getValue().clone());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // Read on the callback thread before posting, while the write that set it is still the
            // one in flight.
            byte[] v = written;
            h.post(() -> {
                cb.onCharacteristicWrite(BluetoothPeripheral.this, v, c, GattStatus.of(status));
                done();
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            h.post(() -> {
                BluetoothGattCharacteristic c = d.getCharacteristic();
                // notifying changes only after a successful write to the CCCD; every other outcome
                // is only reported.
                if (status == BluetoothGatt.GATT_SUCCESS && d.getUuid().equals(CCCD)) {
                    if (enabling) notifying.add(c);
                    else notifying.remove(c);
                }
                cb.onNotificationStateUpdate(BluetoothPeripheral.this, c, GattStatus.of(status));
                done();
            });
        }
    };
}
