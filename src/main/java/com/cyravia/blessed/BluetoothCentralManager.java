/*
 * Wraps the default adapter's LE scanner and allows one scan at a time, tracked by the scan field,
 * which each result checks before it reaches the callback. Results and failures are reposted to
 * handler h. Each address maps to one cached BluetoothPeripheral in known, shared by scan results
 * and getPeripheral, and connecting is handed to that peripheral along with an auto-connect flag.
 */
package com.cyravia.blessed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Scans and connects over the default BluetoothAdapter; events go to the callback on handler h. */
public class BluetoothCentralManager {
    private final Context ctx;
    private final BluetoothCentralManagerCallback cb;
    private final Handler h;
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Entries are added on first sight of an address and never removed.
     */
    private final Map<String, BluetoothPeripheral> known = new ConcurrentHashMap<>();
    private ScanMode mode = ScanMode.LOW_LATENCY;
    /**
     * The running scan's callback, or null; volatile because the receiver, the scanner callbacks
     * and stopScan all clear it.
     */
    private volatile ScanCallback scan;

    public BluetoothCentralManager(Context context, BluetoothCentralManagerCallback callback, Handler handler) {
        ctx = context.getApplicationContext();
        cb = callback;
        h = handler;
    }

    /** Sets the scan mode of later scans. */
    public void setScanMode(ScanMode m) { mode = m; }

    /** Reports the adapter's state changes to the callback; a scan ends when Bluetooth goes off. */
    public void registerAdapterStateReceiver() {
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent in) {
                int s = in.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                // Any state other than ON forgets the scan, so a later scanForPeripherals can
                // start a new one.
                if (s != BluetoothAdapter.STATE_ON) scan = null;
                cb.onBluetoothAdapterStateChanged(s);
            }
        };
        IntentFilter f = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // The overload with an export flag exists from API 33 on; both forms run onReceive on h.
        if (Build.VERSION.SDK_INT >= 33) ctx.registerReceiver(r, f, null, h, Context.RECEIVER_EXPORTED);
        else ctx.registerReceiver(r, f, null, h);
    }

    /** Bluetooth is on. */
    public boolean isBluetoothEnabled() { return adapter != null && adapter.isEnabled(); }

    /** A scan is running. */
    public boolean isScanning() { return scan != null; }

    /** Scans for every peripheral until stopScan(). */
    public void scanForPeripherals() {
        // No adapter, Bluetooth off or no scanner gives FEATURE_UNSUPPORTED, posted so the
        // callback still runs on h.
        BluetoothLeScanner s = isBluetoothEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (s == null) {
            h.post(() -> cb.onScanFailed(ScanFailure.FEATURE_UNSUPPORTED));
            return;
        }
        // While a scan is running, a second call does nothing.
        if (scan != null) return;
        scan = new ScanCallback() {
            @Override
            public void onScanResult(int type, ScanResult r) {
                h.post(() -> {
                    // Results queued before stopScan or a newer scan are dropped, because scan no
                    // longer points at this callback.
                    if (scan != this) return;
                    BluetoothDevice d = r.getDevice();
                    // Prefers the name in the advertisement over the device's cached name.
                    String name = r.getScanRecord() != null && r.getScanRecord().getDeviceName() != null ? r.getScanRecord().getDeviceName() : d.getName();
                    // The peripheral is created once per address, and later results reuse it with
                    // the name from first sight.
                    BluetoothPeripheral p = known.computeIfAbsent(d.getAddress(), k -> new BluetoothPeripheral(ctx, d, name, cb, h));
                    cb.onDiscoveredPeripheral(p, r);
                });
            }

            @Override
            public void onScanFailed(int code) {
                // Cleared at once, so a retry can start a new scan.
                scan = null;
                h.post(() -> cb.onScanFailed(ScanFailure.of(code)));
            }
        };
        // Null filters report every advertising device, and mode is read when the scan starts.
        s.startScan(null, new ScanSettings.Builder().setScanMode(mode.v).build(), scan);
    }

    /** Stops the scan. */
    public void stopScan() {
        // Cleared first, so results already posted to h are discarded.
        ScanCallback c = scan;
        scan = null;
        // When Bluetooth is off the scanner is null and stopScan is skipped, but scan is still
        // cleared.
        BluetoothLeScanner s = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (c != null && s != null) s.stopScan(c);
    }

    /** The peripheral with this address (one object per address). */
    public BluetoothPeripheral getPeripheral(String address) {
        return known.computeIfAbsent(address, k -> {
            // getRemoteDevice throws IllegalArgumentException for a malformed address.
            BluetoothDevice d = adapter.getRemoteDevice(k);
            return new BluetoothPeripheral(ctx, d, d.getName(), cb, h);
        });
    }

    /** Connects now. */
    public void connectPeripheral(BluetoothPeripheral p, BluetoothPeripheralCallback callback) { p.connect(callback, false); }

    /** Connects whenever the peripheral comes in range. */
    public void autoConnectPeripheral(BluetoothPeripheral p, BluetoothPeripheralCallback callback) { p.connect(callback, true); }
}
