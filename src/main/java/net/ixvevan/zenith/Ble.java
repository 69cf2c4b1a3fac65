/*
 * Wraps Android Bluetooth for a caller that receives JSON events through Stt.Out. It covers LE
 * scanning, a single GATT connection, classic discovery and bonding. connect opens the connection,
 * and its callback discovers services, queues Device Information and battery reads, subscribes to
 * standard measurement characteristics, and for the ring family runs a clock, battery and history
 * sequence through RingSync before periodic live polling. GATT reads, writes and descriptor writes
 * pass through one static queue, and each completion callback or refused start calls next() to
 * release the following operation. Static fields hold the current scan callback, gatt, receivers
 * and timers; each start routine first stops its predecessor, and timer lambdas compare those
 * fields against what they captured to detect that they were superseded.
 */
package net.ixvevan.zenith;

import android.Manifest;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.SparseArray;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** BLE scan + generic GATT read: Heart Rate, Battery, Device Information; classic discovery and bonding. */
final class Ble {
    /**
     * Only static members are used, so the private constructor keeps the class from being
     * instantiated.
     */
    private Ble() {}

    /**
     * Tail of the Bluetooth Base UUID; u16 prepends "0000" plus the short id as four lowercase hex
     * digits, so u16(0x180D) gives "0000180d-0000-1000-8000-00805f9b34fb".
     */
    private static final String BASE = "-0000-1000-8000-00805f9b34fb";
    /**
     * Matched by its literal string in the pairing receiver, which reads the level from an extra
     * named the same way.
     */
    private static final String BAT_ACT = "android.bluetooth.device.action.BATTERY_LEVEL_CHANGED";
    private static UUID u16(int x) { return UUID.fromString(String.format("0000%04x", x) + BASE); }

    private static final UUID HR_SVC = u16(0x180D);
    private static final UUID HR_CH = u16(0x2A37);
    private static final UUID BAT_SVC = u16(0x180F);
    private static final UUID BAT_CH = u16(0x2A19);
    private static final UUID DIS_SVC = u16(0x180A);
    /**
     * Client configuration descriptor that listen writes to switch notifications or indications on
     * at the remote device.
     */
    private static final UUID CCC = u16(0x2902);
    /**
     * DIS_CH and DIS_KEY are parallel arrays: the characteristic at index i is reported under the
     * key at index i, so both must keep the same length and order.
     */
    private static final UUID[] DIS_CH = {u16(0x2A29), u16(0x2A24), u16(0x2A26)};
    private static final String[] DIS_KEY = {"maker", "model", "fw"};

    private static final UUID TEMP_CH = u16(0x2A1C); // 0x1809
    private static final UUID BP_CH = u16(0x2A35); // 0x1810
    private static final UUID WT_CH = u16(0x2A9D); // 0x181D
    private static final UUID SPO2_CH = u16(0x2A5F); // 0x1822

    // standard measurement services: service -> measurement characteristic;
    // "caps" lists the ones found, "nohr" is reported when none was found in hr mode
    private static final UUID[][] STD = {
            {HR_SVC, HR_CH}, {u16(0x1809), TEMP_CH}, {u16(0x1810), BP_CH},
            {u16(0x181D), WT_CH}, {u16(0x1822), SPO2_CH}
    };
    /**
     * STD_KEY[i] is the capability name reported for row STD[i], so the two arrays must stay
     * aligned; a device with only the heart rate and battery services yields caps ["hr"].
     */
    private static final String[] STD_KEY = {"hr", "temp", "bp", "weight", "spo2"};

    // ring/band family with a NUS-like service: commands go to RX, answers come as TX notifications
    private static final UUID RING_SVC = UUID.fromString("6e40fff0-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * RX receives command frames through write and ringSend, while TX is subscribed with listen
     * and decoded in onCharacteristicChanged.
     */
    private static final UUID RING_RX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID RING_TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");

    // second generation of the same family: commands are written to de5bf72a,
    // responses come via de5bf729 and are parsed by Ring; TX is subscribed through the same queue
    // as the other GATT operations
    private static final UUID RING2_SVC = UUID.fromString("de5bf728-d711-4e47-af26-65e3012a5dc7");
    private static final UUID RING2_CMD = UUID.fromString("de5bf72a-d711-4e47-af26-65e3012a5dc7");
    private static final UUID RING2_TX = UUID.fromString("de5bf729-d711-4e47-af26-65e3012a5dc7");

    // RCSP service: only reported as a capability
    private static final UUID RCSP_SVC = u16(0xAE00);

    /**
     * Every timer here (scan end, ring polling, history timeouts, discovery end, pairing end) and
     * every ring frame handed to RingSync runs on this main-looper handler.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Pending GATT operations in FIFO order; busy is true from the moment one is started until its
     * completion callback, or its refused start, calls next.
     */
    private static final ArrayDeque<Runnable> ops = new ArrayDeque<>();
    private static boolean busy;

    /**
     * True only when the device reports the LE feature and a Bluetooth adapter is obtainable.
     */
    static boolean can(Context c) {
        return c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) && adapter(c) != null;
    }
    private static BluetoothAdapter adapter(Context c) {
        // Returns null when the manager service is missing, and every caller checks for that
        // before using the adapter.
        BluetoothManager m = (BluetoothManager) c.getSystemService(Context.BLUETOOTH_SERVICE);
        return m == null ? null : m.getAdapter();
    }

    /**
     * From API 31 the scan and connect runtime permissions are required, while older releases need
     * fine location for LE scan results.
     */
    static String[] need() {
        return Build.VERSION.SDK_INT >= 31
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }
    static boolean granted(Context c) {
        // Fails as soon as any permission from need is not granted, so an empty answer never
        // happens on either branch.
        for (String p : need()) if (c.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) return false;
        return true;
    }

    static String state(Context ctx) {
        // The "busy" flag reports whether a GATT connection object exists, not whether the
        // operation queue is running; an exception leaves a partially filled object that is still
        // returned.
        JSONObject o = new JSONObject();
        try {
            BluetoothAdapter a = adapter(ctx);
            o.put("can", can(ctx)).put("on", a != null && a.isEnabled()).put("perm", granted(ctx))
                    .put("api", Build.VERSION.SDK_INT).put("busy", gatt != null);
        } catch (Exception ignored) {
        }
        return o.toString();
    }

    // every event from here carries {"k":"ble", ...}
    private static void emit(Stt.Out out, JSONObject e) {
        try {
            // The passed event object is mutated in place, so callers build a fresh object per
            // event.
            e.put("k", "ble");
        } catch (Exception ignored) {
        }
        out.send(e);
    }
    private static JSONObject ev(String t) {
        // Creates an event carrying only its type; callers add fields by chaining put, which
        // swallows JSON errors.
        JSONObject e = new JSONObject();
        try {
            e.put("t", t);
        } catch (Exception ignored) {
        }
        return e;
    }

    // ===== LE scanner (broadcasts) =====

    private static ScanCallback scanCb;

    static void scan(Context ctx, int ms, Stt.Out out) {
        // Filtered mode: only devices with an advertised name or the heart rate service are
        // reported.
        scan(ctx, ms, false, out);
    }

    static void scan(Context ctx, int ms, boolean all, Stt.Out out) {
        // A running scan is stopped first, so at most one scan callback is registered at a time.
        stopScan(ctx);
        BluetoothAdapter a = adapter(ctx);
        if (a == null || !a.isEnabled()) { emit(out, put(ev("err"), "e", "off")); return; }
        if (!granted(ctx)) { emit(out, put(ev("err"), "e", "perm")); return; }
        BluetoothLeScanner sc = a.getBluetoothLeScanner();
        if (sc == null) { emit(out, put(ev("err"), "e", "off")); return; }
        // Addresses already reported in this scan; its size becomes the count in the scanEnd
        // event.
        Set<String> seen = new HashSet<>();
        scanCb = new ScanCallback() {
            @Override
            public void onScanResult(int type, ScanResult r) {
                BluetoothDevice d = r.getDevice();
                ScanRecord rec = r.getScanRecord();
                // Only the name carried in the advertisement is used, not a name cached by the
                // system.
                String name = rec != null && rec.getDeviceName() != null ? rec.getDeviceName() : null;
                boolean hr = false;
                JSONArray svc = new JSONArray();
                if (rec != null && rec.getServiceUuids() != null) {
                    for (ParcelUuid u : rec.getServiceUuids()) {
                        svc.put(u.getUuid().toString());
                        if (HR_SVC.equals(u.getUuid())) hr = true;
                    }
                }
                // Only the first manufacturer entry is shown, as "0x", the company id in four hex
                // digits, a colon, then up to 24 data bytes from hex; with no entry it stays
                // empty.
                String mfr = "";
                if (rec != null && rec.getManufacturerSpecificData() != null
                        && rec.getManufacturerSpecificData().size() > 0) {
                    SparseArray<byte[]> md = rec.getManufacturerSpecificData();
                    mfr = String.format("0x%04X:", md.keyAt(0)) + hex(md.valueAt(0), 24);
                }
                // Named devices and heart rate advertisers always pass; in all mode a nameless
                // device also passes if it has manufacturer data or service UUIDs, while filtered
                // mode drops every nameless non-heart-rate device.
                if (name == null && !hr && (!all || (mfr.length() == 0 && svc.length() == 0))) return;
                // Only the first accepted result per address is reported; later results with a
                // different RSSI or name are dropped.
                if (!seen.add(d.getAddress())) return;
                JSONObject o = ev("found");
                try {
                    o.put("id", d.getAddress()).put("name", name == null ? "" : name)
                            .put("rssi", r.getRssi()).put("hr", hr);
                    // isConnectable needs API 26, so older releases report every device as
                    // connectable.
                    if (all) o.put("svc", svc).put("mfr", mfr)
                            .put("conn", Build.VERSION.SDK_INT < 26 || r.isConnectable());
                } catch (Exception ignored) {
                }
                emit(out, o);
            }

            @Override
            public void onScanFailed(int err) {
                emit(out, put(put(ev("err"), "e", "scan"), "code", err));
            }
        };
        try {
            // A null filter list scans for every advertiser; the low-latency mode favours quick
            // results over power use.
            sc.startScan(null, new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCb);
        } catch (Throwable t) {
            // Clearing the callback after a failed start keeps stopScan from trying to stop a scan
            // that never ran.
            scanCb = null;
            emit(out, put(ev("err"), "e", "scan"));
            return;
        }
        // Captures this scan's callback so the timer below can tell whether it still owns the
        // running scan.
        ScanCallback mine = scanCb;
        // The duration is clamped to 2–20 s: ms = 500 runs 2000 ms and ms = 60000 runs 20000 ms;
        // stopScan by itself emits no scanEnd, only this timer does.
        MAIN.postDelayed(() -> {
            if (scanCb != mine) return; // already stopped or replaced by a newer scan
            stopScan(ctx);
            emit(out, put(ev("scanEnd"), "n", seen.size()));
        }, Math.max(2000, Math.min(ms, 20000)));
    }

    static void stopScan(Context ctx) {
        // Does nothing when no scan is active, so repeated calls are harmless.
        if (scanCb == null) return;
        try {
            BluetoothAdapter a = adapter(ctx);
            BluetoothLeScanner sc = a == null ? null : a.getBluetoothLeScanner();
            if (sc != null) sc.stopScan(scanCb);
        } catch (Throwable ignored) {
        }
        // Cleared even when stopScan throws, so a later scan or timer check sees no active scan.
        scanCb = null;
    }

    // ===== connection + generic GATT read =====

    private static BluetoothGatt gatt;
    /**
     * Kept so closeGatt can send the ring a live-stop command before disconnecting.
     */
    private static BluetoothGattCharacteristic ringRx;
    /**
     * The current periodic live-poll runnable; replacing or clearing it makes an older chain stop
     * at its next run.
     */
    private static Runnable ringTick;
    /**
     * Volatile because onCharacteristicChanged reads it on the GATT callback thread while the main
     * thread sets and clears it.
     */
    private static volatile RingSync sync;

    static void connect(Context ctx, String mac, String mode, Stt.Out out) {
        // close stops scanning, discovery, pairing and any existing connection before a new one
        // begins.
        close(ctx);
        BluetoothAdapter a = adapter(ctx);
        if (a == null || !a.isEnabled()) { emit(out, put(ev("err"), "e", "off")); return; }
        if (!granted(ctx)) { emit(out, put(ev("err"), "e", "perm")); return; }
        BluetoothDevice dev;
        try {
            dev = a.getRemoteDevice(mac);
        } catch (Throwable t) {
            emit(out, put(ev("err"), "e", "addr"));
            return;
        }
        emit(out, put(ev("state"), "s", "connecting"));
        // mode "probe" lists and reads everything; mode "hr" adds a nohr error when nothing
        // measurable is found; any other value behaves as measurement mode without that error.
        boolean probe = "probe".equals(mode);
        BluetoothGattCallback cb = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                // Callbacks from a connection that was closed or replaced by a newer connect are
                // dropped by comparing against the current gatt.
                if (g != gatt) return;
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    emit(out, put(ev("state"), "s", "connected"));
                    g.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                    // Any non-success status, even with a connected state, is handled as a
                    // disconnect; the connection is torn down before the event is sent, so a
                    // listener sees cleared state.
                    JSONObject o = put(put(ev("state"), "s", "disconnected"), "status", status);
                    closeGatt();
                    emit(out, o);
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                if (g != gatt) return;
                // Service discovery status is not checked; whatever list the gatt holds is
                // reported in a svcs event.
                List<BluetoothGattService> svcs = g.getServices();
                JSONArray uuids = new JSONArray();
                for (BluetoothGattService s : svcs) uuids.put(s.getUuid().toString());
                JSONObject o = ev("svcs");
                try {
                    o.put("list", uuids);
                } catch (Exception ignored) {
                }
                emit(out, o);
                // DIS - always read
                BluetoothGattService dis = g.getService(DIS_SVC);
                // These reads are queued first; because the queue is idle at this point, the first
                // one starts at once and the rest run in order after it.
                if (dis != null) {
                    for (UUID u : DIS_CH) {
                        if (dis.getCharacteristic(u) != null) read(g, dis.getCharacteristic(u));
                    }
                }
                // measurements - only outside probe mode; probe mode just reads everything
                if (!probe) {
                    JSONArray caps = new JSONArray();
                    // Each standard service that holds its measurement characteristic adds its key
                    // to caps and queues a subscription behind the Device Information reads.
                    for (int i = 0; i < STD.length; i++) {
                        BluetoothGattService s = g.getService(STD[i][0]);
                        BluetoothGattCharacteristic ch = s == null ? null : s.getCharacteristic(STD[i][1]);
                        if (ch == null) continue;
                        caps.put(STD_KEY[i]);
                        listen(g, ch);
                    }
                    // ring: needs both RX (commands) and TX (notifications)
                    BluetoothGattService ring = g.getService(RING_SVC);
                    // The ring path needs both the command and notification characteristics; a
                    // service with only one of them is ignored.
                    if (ring != null && ring.getCharacteristic(RING_RX) != null
                            && ring.getCharacteristic(RING_TX) != null) {
                        caps.put("ring");
                        BluetoothGattCharacteristic rx = ring.getCharacteristic(RING_RX);
                        listen(g, ring.getCharacteristic(RING_TX));
                        BluetoothGattService ring2 = g.getService(RING2_SVC);
                        BluetoothGattCharacteristic r2cmd = ring2 == null ? null : ring2.getCharacteristic(RING2_CMD);
                        BluetoothGattCharacteristic r2tx = ring2 == null ? null : ring2.getCharacteristic(RING2_TX);
                        // gen2 holds only when both second-generation characteristics exist; then
                        // RING2_TX is subscribed and its command characteristic is passed to
                        // RingSync.
                        boolean gen2 = r2cmd != null && r2tx != null;
                        if (gen2) listen(g, r2tx);
                        ringRx = rx;
                        // go is the continuation that RingSync runs when the history sync ends,
                        // and it starts live measurements on this connection.
                        Runnable go = () -> {
                            if (gatt != g) return;
                            // live heart rate (1) right away, then SpO2 (3) every 3 s
                            ringSend(g, rx, Ring.LIVE, 0x01, 0x01);
                            // After an immediate heart-rate request, this chain requests SpO2
                            // every 3 s until the connection closes or ringTick is replaced.
                            ringTick = new Runnable() {
                                @Override
                                public void run() {
                                    // ringTick != this stops an older chain once a newer one was
                                    // installed.
                                    if (gatt != g || ringTick != this) return;
                                    ringSend(g, rx, Ring.LIVE, 0x01, 0x03);
                                    MAIN.postDelayed(this, 3000);
                                }
                            };
                            MAIN.postDelayed(ringTick, 3000);
                        };
                        // Null on first-generation rings, so Ring.Sync is built knowing only RX is
                        // available.
                        BluetoothGattCharacteristic cmd2 = gen2 ? r2cmd : null;
                        // after 2 s: set the clock, ask for the battery, then sync the history
                        MAIN.postDelayed(() -> {
                            // Runs 2 s after discovery; the clock write and battery request are
                            // queued before the first history request that sync.ask issues.
                            if (gatt != g) return;
                            write(g, rx, Ring.setTime(Calendar.getInstance()));
                            ringSend(g, rx, Ring.BATTERY);
                            emit(out, ev("sync"));
                            sync = new RingSync(g, rx, cmd2, out, go);
                            sync.ask();
                        }, 2000);
                    }
                    // RCSP is only listed as a capability, with no reads or subscriptions.
                    if (g.getService(RCSP_SVC) != null) caps.put("rcsp");
                    JSONObject cOut = ev("caps");
                    try {
                        cOut.put("list", caps);
                    } catch (Exception ignored) {
                    }
                    emit(out, cOut);
                    // "hr" mode reports nohr when caps is empty, meaning no standard measurement,
                    // ring or RCSP service was found.
                    if (caps.length() == 0 && "hr".equals(mode)) {
                        emit(out, put(ev("err"), "e", "nohr"));
                    }
                }
                // battery - always read
                BluetoothGattService bat = g.getService(BAT_SVC);
                // Queued after all subscriptions, so the battery value arrives once they have
                // finished.
                if (bat != null && bat.getCharacteristic(BAT_CH) != null) read(g, bat.getCharacteristic(BAT_CH));
                // probe mode: list every characteristic with its properties and read those with the R bit
                if (probe) {
                    // Only readable characteristics that were not read above consume the budget,
                    // because && stops before budget-- otherwise; after 40 reads the test becomes
                    // 0 > 0 and later ones are only listed.
                    int budget = 40; // cap on the number of probe reads
                    for (BluetoothGattService s : svcs) {
                        JSONArray chars = new JSONArray();
                        for (BluetoothGattCharacteristic ch : s.getCharacteristics()) {
                            int p = ch.getProperties();
                            String props = ((p & BluetoothGattCharacteristic.PROPERTY_READ) != 0 ? "R" : "")
                                    + ((p & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0 ? "W" : "")
                                    + ((p & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0 ? "w" : "")
                                    + ((p & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 ? "N" : "")
                                    + ((p & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0 ? "I" : "");
                            try {
                                chars.put(new JSONObject().put("u", ch.getUuid().toString()).put("p", props));
                            } catch (Exception ignored) {
                            }
                            // Battery (in any service) and the Device Information characteristics
                            // were already queued above, so they are skipped to avoid reading them
                            // twice.
                            boolean already = BAT_CH.equals(ch.getUuid())
                                    || (DIS_SVC.equals(s.getUuid()) && isDis(ch.getUuid()));
                            if ((p & BluetoothGattCharacteristic.PROPERTY_READ) != 0 && !already && budget-- > 0) {
                                read(g, ch);
                            }
                        }
                        JSONObject co = ev("chars");
                        try {
                            co.put("svc", s.getUuid().toString()).put("list", chars);
                        } catch (Exception ignored) {
                        }
                        emit(out, co);
                    }
                    // Queued behind every probe read, so probeEnd is emitted after all their
                    // results; it starts no GATT operation, so it must call next itself.
                    queue(() -> {
                        emit(out, ev("probeEnd"));
                        next();
                    });
                }
            }

            // descriptor written: continue with the queue
            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                // A failed subscription is reported but does not stop the queue.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    emit(out, put(put(ev("err"), "e", "notify"), "code", status));
                }
                next();
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
                // Routing: battery is matched by characteristic UUID in any service, Device
                // Information only inside its own service, and every other value is reported only
                // in probe mode.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    byte[] v = ch.getValue();
                    if (v != null && v.length > 0) {
                        if (BAT_CH.equals(ch.getUuid())) {
                            // The first byte is taken as an unsigned percentage, 0–255.
                            emit(out, put(ev("bat"), "v", v[0] & 0xFF));
                        } else if (isDis(ch.getUuid()) && DIS_SVC.equals(ch.getService().getUuid())) {
                            // Maps the characteristic to its DIS_KEY label and reports the value
                            // as trimmed UTF-8 text.
                            for (int i = 0; i < DIS_CH.length; i++) if (DIS_CH[i].equals(ch.getUuid())) {
                                emit(out, put(put(ev("info"), "key", DIS_KEY[i]), "v",
                                        new String(v, StandardCharsets.UTF_8).trim()));
                            }
                        } else if (probe) {
                            JSONObject o = ev("val");
                            try {
                                o.put("svc", ch.getService().getUuid().toString())
                                        .put("u", ch.getUuid().toString())
                                        .put("hex", hex(v, 32)).put("txt", txt(v));
                            } catch (Exception ignored) {
                            }
                            emit(out, o);
                        }
                    }
                } else if (probe) {
                    // an unreadable characteristic is reported with its status
                    JSONObject o = ev("val");
                    try {
                        o.put("svc", ch.getService().getUuid().toString())
                                .put("u", ch.getUuid().toString()).put("status", status);
                    } catch (Exception ignored) {
                    }
                    emit(out, o);
                }
                // Every read completion, successful or not, releases the next queued operation.
                next();
            }

            // write finished: continue with the queue
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
                // Write results are not inspected; the callback only advances the queue.
                next();
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
                // This callback may run off the main thread, so frames for RingSync are copied and
                // posted to MAIN.
                byte[] v = ch.getValue();
                UUID u = ch.getUuid();
                // gen 2: responses are handed to the history sync - see Ring
                if (RING2_TX.equals(u) && v != null && v.length > 0) {
                    RingSync s = sync; // volatile - can be nulled in a parallel thread
                    // The characteristic's value can change with a later notification before the
                    // posted task runs, so the frame is copied now.
                    final byte[] frame = v.clone();
                    if (s != null) MAIN.post(() -> s.onBig(frame));
                    return;
                }
                // Every parser below needs at least a flags byte and one data byte.
                if (v == null || v.length < 2) return;
                if (HR_CH.equals(u)) {
                    // GATT Heart Rate measurement: if bit 0 of flags = 0, the value is uint8 in v[1],
                    // if bit 0 = 1, it's uint16 in v[1..2]
                    int bpm = (v[0] & 0x01) == 0 || v.length < 3 ? v[1] & 0xFF : ((v[2] & 0xFF) << 8) | (v[1] & 0xFF);
                    // A reading of 0 is dropped; otherwise both a legacy hr event and a generic m
                    // event are sent.
                    if (bpm > 0) {
                        emit(out, put(ev("hr"), "bpm", bpm));
                        emit(out, put(put(ev("m"), "kind", "hr"), "v", bpm));
                    }
                } else if (TEMP_CH.equals(u) && v.length >= 5) {
                    // Bytes 1–4 hold the value; {6C,01,00,FF} decodes to 36.4, and a Fahrenheit
                    // 98.6 converts to 37.0 before rounding to one decimal.
                    double t = f32(v, 1); // IEEE-11073 FLOAT, not IEEE-754
                    if ((v[0] & 0x01) != 0) t = (t - 32) * 5 / 9; // flag: Fahrenheit
                    if (!Double.isNaN(t)) emit(out, put(put(ev("m"), "kind", "temp"), "v", Math.round(t * 10) / 10.0));
                } else if (BP_CH.equals(u) && v.length >= 7) {
                    // With the kPa flag, 16.0 kPa × 7.50062 ≈ 120.01, rounded to 120 mmHg.
                    double k = (v[0] & 0x01) != 0 ? 7.50062 : 1.0; // flag: kPa instead of mmHg
                    // Systolic sits in bytes 1–2 and diastolic in bytes 3–4; bytes 5–6 are not
                    // read.
                    double sys = sfloat(v, 1) * k, dia = sfloat(v, 3) * k;
                    // pulse rate follows the optional 7-byte timestamp (bit 1)
                    int o = 7 + (((v[0] & 0x02) != 0) ? 7 : 0);
                    // Pulse sits at byte 7, or 14 with the timestamp flag, and is read only when
                    // flag bit 2 is set and two bytes remain there.
                    double pulse = (v[0] & 0x04) != 0 && v.length >= o + 2 ? sfloat(v, o) : Double.NaN;
                    if (Double.isNaN(sys) || Double.isNaN(dia)) return;
                    JSONObject m = put(put(put(ev("m"), "kind", "bp"), "sys", Math.round(sys)), "dia", Math.round(dia));
                    if (!Double.isNaN(pulse)) put(m, "pulse", Math.round(pulse));
                    emit(out, m);
                } else if (WT_CH.equals(u) && v.length >= 3) {
                    // Little-endian 16-bit weight; 0 and 0xFFFF are never reported.
                    int raw = (v[1] & 0xFF) | ((v[2] & 0xFF) << 8);
                    // Imperial raw 15432 is 154.32 lb ≈ 70.0 kg; SI raw 14000 × 0.005 = 70.0 kg.
                    double kg = (v[0] & 0x01) != 0 ? raw * 0.01 * 0.45359237 : raw * 0.005;
                    if (raw > 0 && raw != 0xFFFF)
                        emit(out, put(put(ev("m"), "kind", "weight"), "v", Math.round(kg * 10) / 10.0));
                } else if (SPO2_CH.equals(u) && v.length >= 5) {
                    // SpO2 in bytes 1–2 and pulse in bytes 3–4, both SFLOAT; a NaN pulse is left
                    // out of the event.
                    double spo2 = sfloat(v, 1), pulse = sfloat(v, 3);
                    if (Double.isNaN(spo2)) return;
                    JSONObject m = put(put(ev("m"), "kind", "spo2"), "v", Math.round(spo2));
                    if (!Double.isNaN(pulse)) put(m, "pulse", Math.round(pulse));
                    emit(out, m);
                } else if (RING_TX.equals(u) && v.length >= 4) {
                    // The first byte of a ring frame is its command id; at least four bytes are
                    // required for any branch.
                    int cmd = v[0] & 0xFF;
                    // Two battery layouts exist: a direct answer with level in byte 1, and a
                    // notice whose sub-type is in byte 1 with level in byte 2.
                    if (cmd == Ring.BATTERY) // battery level + charging flag
                        emit(out, put(put(ev("bat"), "v", v[1] & 0xFF), "charging", v[2] != 0));
                    else if (cmd == Ring.NOTE && (v[1] & 0xFF) == Ring.NOTE_BATTERY)
                        emit(out, put(put(ev("bat"), "v", v[2] & 0xFF), "charging", v[3] == 1));
                    else if (cmd == Ring.LIVE && v[2] == 0 && (v[3] & 0xFF) > 0) {
                        // For LIVE, v[1] is the kind, v[2] a status where 0 means a value is
                        // present, and v[3] the value. A value of 0 is ignored.
                        int val = v[3] & 0xFF;
                        if (v[1] == 0x01) { // heart rate
                            emit(out, put(ev("hr"), "bpm", val));
                            emit(out, put(put(ev("m"), "kind", "hr"), "v", val));
                        } else if (v[1] == 0x03) { // SpO2, %
                            emit(out, put(put(ev("m"), "kind", "spo2"), "v", val));
                        }
                    } else if (cmd == Ring.LIVE && v[2] == 0x01 && System.currentTimeMillis() - wornAt > 60_000) {
                        // measurement refused: warn at most once a minute
                        wornAt = System.currentTimeMillis();
                        // Status 1 on a live answer is reported as ringworn at most once per 60 s;
                        // wornAt belongs to this callback object, starts at 0 and resets with each
                        // connect.
                        emit(out, put(ev("warn"), "e", "ringworn"));
                    } else if (cmd == Ring.STEPS || cmd == Ring.HR_LOG) {
                        // History answers are passed to the current RingSync on the main thread;
                        // with no sync running they are dropped.
                        final RingSync s = sync; // volatile - can be nulled in a parallel thread
                        final byte[] frame = v.clone();
                        if (s != null) MAIN.post(() -> s.onRing(frame));
                    }
                }
            }

            // time of the last "ringworn" warning
            private long wornAt;
        };
        // Pending operations from any earlier connection are discarded under the same Ble.class
        // lock that queue and next use before the new gatt is created.
        synchronized (Ble.class) {
            ops.clear();
            busy = false;
        }
        // autoConnect is false and the LE transport is forced, so a dual-mode device is reached
        // over LE.
        gatt = dev.connectGatt(ctx, false, cb, BluetoothDevice.TRANSPORT_LE);
    }

    private static void read(BluetoothGatt g, BluetoothGattCharacteristic ch) {
        queue(() -> {
            // If the stack refuses to start the read, no callback will come, so the queue advances
            // immediately.
            if (!g.readCharacteristic(ch)) next();
        });
    }

    private static void listen(BluetoothGatt g, BluetoothGattCharacteristic ch) {
        queue(() -> {
            // Local notification routing is enabled even when the descriptor is missing; without
            // the descriptor nothing can be written, so the queue moves on.
            g.setCharacteristicNotification(ch, true);
            BluetoothGattDescriptor d = ch.getDescriptor(CCC);
            if (d == null) {
                next();
                return;
            }
            // Indication is chosen only when the characteristic supports indicate but not notify;
            // in all other cases notification is requested.
            d.setValue((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0
                    && (ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                    ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                    : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // A refused descriptor write produces no onDescriptorWrite, so next is called
            // directly.
            if (!g.writeDescriptor(d)) next();
        });
    }

    private static void ringSend(BluetoothGatt g, BluetoothGattCharacteristic ch, int... args) {
        // Ring.cmd turns the integer arguments into a command frame, which goes through the same
        // queue as every other write.
        write(g, ch, Ring.cmd(args));
    }

    private static void write(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value) {
        queue(() -> {
            // Write without response is preferred when the characteristic supports it.
            ch.setWriteType((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
                    ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                    : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            // The value is set when the operation runs, not when it is queued, because several
            // queued writes share the same characteristic object.
            ch.setValue(value);
            if (!g.writeCharacteristic(ch)) next();
        });
    }

    // IEEE-11073 16-bit SFLOAT: mantissa 12 bits (signed), exponent 4 bits (signed)
    private static double sfloat(byte[] v, int off) {
        // Thin wrappers so the parsers above use the decoders in Ieee11073.
        return Ieee11073.sfloat(v, off);
    }

    // IEEE-11073 32-bit FLOAT (used by temperature): mantissa 24 bits, exponent 8 bits
    private static double f32(byte[] v, int off) {
        return Ieee11073.float32(v, off);
    }

    // GATT allows one operation at a time, so reads and writes are serialized here
    private static synchronized void queue(Runnable op) {
        // Static synchronized methods lock Ble.class; when nothing is running the new operation
        // starts immediately on the caller's thread.
        ops.add(op);
        if (!busy) next();
    }

    private static synchronized void next() {
        // The operation runs while the lock is held; ops that call next on failure re-enter it,
        // which Java's reentrant monitors permit; an empty queue clears busy.
        Runnable r = ops.poll();
        if (r == null) { busy = false; return; }
        busy = true;
        r.run();
    }

    private static void closeGatt() {
        // Shared fields are cleared first, so callbacks and timers that compare against gatt,
        // ringTick or sync stop acting on this connection.
        BluetoothGatt prev = gatt;
        gatt = null;
        Runnable t = ringTick;
        if (t != null) { MAIN.removeCallbacks(t); ringTick = null; }
        RingSync s = sync;
        sync = null;
        if (s != null) s.stop();
        BluetoothGattCharacteristic rx = ringRx;
        ringRx = null;
        // Clearing the queue here lets the next connection start from idle.
        synchronized (Ble.class) {
            ops.clear(); // the callbacks of a dead gatt won't fire again
            busy = false;
        }
        // stop the ring's live measurement before disconnecting
        if (prev != null && rx != null) {
            // The live-stop command is written directly, outside the queue, just before disconnect
            // and close.
            try {
                rx.setValue(Ring.liveStop());
                prev.writeCharacteristic(rx);
            } catch (Throwable ignored) {
            }
        }
        if (prev != null) {
            try {
                prev.disconnect();
            } catch (Throwable ignored) {
            }
            try {
                prev.close();
            } catch (Throwable ignored) {
            }
        }
    }

    static void close(Context ctx) {
        // Stops every activity this class can have running: LE scan, classic discovery, pairing
        // watch and the GATT connection.
        stopScan(ctx);
        stopFind(ctx);
        stopPair(ctx);
        closeGatt();
    }

    // ===== BR/EDR discovery + bonding =====

    private static BroadcastReceiver findRx, pairRx;
    private static Runnable findEnd, pairEnd;
    private static BluetoothHeadset hfp;
    private static BluetoothA2dp a2dp;

    // the headset and a2dp proxies arrive asynchronously, so they are requested early
    static void proxies(Context ctx) {
        // Proxies arrive later in onServiceConnected; until then audioOf reports no audio profile,
        // and only missing proxies are requested.
        BluetoothAdapter a = adapter(ctx);
        if (a == null || !granted(ctx)) return;
        BluetoothProfile.ServiceListener l = new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile p) {
                if (profile == BluetoothProfile.A2DP) a2dp = (BluetoothA2dp) p;
                else if (profile == BluetoothProfile.HEADSET) hfp = (BluetoothHeadset) p;
            }

            @Override
            public void onServiceDisconnected(int profile) {
                if (profile == BluetoothProfile.A2DP) a2dp = null;
                else if (profile == BluetoothProfile.HEADSET) hfp = null;
            }
        };
        try {
            if (a2dp == null)
                a.getProfileProxy(ctx.getApplicationContext(), l, BluetoothProfile.A2DP);
            if (hfp == null)
                a.getProfileProxy(ctx.getApplicationContext(), l, BluetoothProfile.HEADSET);
        } catch (Throwable ignored) {
        }
    }

    // which audio profile is connected to this device: "a2dp", "hfp", or "a2dp,hfp"
    private static String audioOf(BluetoothDevice d) {
        // Each profile is checked in its own try, so a failure in one does not hide the other.
        StringBuilder s = new StringBuilder();
        try {
            if (a2dp != null
                    && a2dp.getConnectionState(d) == BluetoothProfile.STATE_CONNECTED) s.append("a2dp");
        } catch (Throwable ignored) {
        }
        try {
            if (hfp != null
                    && hfp.getConnectionState(d) == BluetoothProfile.STATE_CONNECTED)
                s.append(s.length() > 0 ? "," : "").append("hfp");
        } catch (Throwable ignored) {
        }
        return s.toString();
    }

    // android 13 requires a receiver to declare its export flag explicitly
    private static void reg(Context ctx, BroadcastReceiver r, IntentFilter f) {
        // Registration goes through the application context; from API 33 the receiver is
        // registered as exported.
        if (Build.VERSION.SDK_INT >= 33)
            ctx.getApplicationContext().registerReceiver(r, f, Context.RECEIVER_EXPORTED);
        else ctx.getApplicationContext().registerReceiver(r, f);
    }

    private static void unreg(Context ctx, BroadcastReceiver r) {
        try {
            // Exceptions from unregistering a receiver that is not registered are swallowed, so
            // stop paths may run twice.
            ctx.getApplicationContext().unregisterReceiver(r);
        } catch (Throwable ignored) {
        }
    }

    private static String cls(BluetoothClass c) {
        // Device class as four lowercase hex digits, or an empty string when no class is known.
        return c == null ? "" : String.format("%04x", c.getDeviceClass());
    }

    // classic (BR/EDR) discovery. Devices are reported one by one as they are found.
    static void find(Context ctx, int ms, Stt.Out out) {
        // An LE scan and any earlier discovery are stopped first; the discovery length is clamped
        // to 5–30 s below.
        stopScan(ctx);
        stopFind(ctx);
        BluetoothAdapter a = adapter(ctx);
        if (a == null || !a.isEnabled()) { emit(out, put(ev("err"), "e", "off")); return; }
        if (!granted(ctx)) { emit(out, put(ev("err"), "e", "perm")); return; }
        proxies(ctx);
        // address -> last reported name ("" = no name); repeats are reported only when the name changes
        Map<String, String> seen = new HashMap<>();
        // Registration and unregistration both use the application context so the same receiver
        // object is matched.
        Context app = ctx.getApplicationContext();
        BroadcastReceiver r = new BroadcastReceiver() {
            // set once this discovery has started
            private boolean started;

            @Override
            public void onReceive(Context c, Intent in) {
                String act = in.getAction();
                if (BluetoothDevice.ACTION_FOUND.equals(act)) {
                    // Broadcasts without a device are ignored.
                    BluetoothDevice d = in.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (d == null) return;
                    String name = in.getStringExtra(BluetoothDevice.EXTRA_NAME);
                    // The system's cached name is used only when the broadcast carries none.
                    if (name == null) {
                        // fallback: the name cached by the OS
                        try {
                            name = d.getName();
                        } catch (Throwable ignored) {
                        }
                    }
                    // When the broadcast has no class, the class cached on the device is tried.
                    BluetoothClass bc = in.getParcelableExtra(BluetoothDevice.EXTRA_CLASS);
                    if (bc == null) try { bc = d.getBluetoothClass(); } catch (Throwable ignored) {
                    }
                    // audio is true only for the audio/video major class.
                    boolean audio = bc != null
                            && bc.getMajorDeviceClass() == BluetoothClass.Device.Major.AUDIO_VIDEO;
                    // nameless devices are only shown when they are audio devices
                    if (name == null && !audio) return;
                    // A nameless audio device is reported with an empty name.
                    if (name == null) name = "";
                    // A device with no name ("") can be reported again when it later arrives as
                    // "Headset", but an identical name is skipped.
                    if (name.equals(seen.get(d.getAddress()))) return;
                    seen.put(d.getAddress(), name);
                    JSONObject o = ev("cfound");
                    try {
                        o.put("id", d.getAddress()).put("name", name).put("cls", cls(bc))
                                .put("audio", audio)
                                .put("rssi", in.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE))
                                .put("bonded", d.getBondState() == BluetoothDevice.BOND_BONDED);
                    } catch (Exception ignored) {
                    }
                    emit(out, o);
                } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(act)) {
                    // Marks that this discovery has really started, so an earlier finish broadcast
                    // is not taken as its end.
                    started = true;
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(act)) {
                    // The system can finish discovery before the timer does, and both paths end
                    // through findEnd. A finish before this discovery's start belongs to the one
                    // cancelled below, and is ignored.
                    if (started && findEnd != null) findEnd.run();
                }
            }
        };
        // Both fields are set before registration, so the first broadcast already sees this
        // receiver as current.
        findRx = r;
        // Shared by the timer and the finish broadcast; the findRx != r check makes a second run a
        // no-op, and removing the timer stops a later duplicate.
        findEnd = () -> {
            if (findRx != r) return; // already stopped or replaced
            MAIN.removeCallbacks(findEnd);
            unreg(app, r);
            findRx = null;
            findEnd = null;
            try {
                a.cancelDiscovery();
            } catch (Throwable ignored) {
            }
            emit(out, put(ev("findEnd"), "n", seen.size()));
        };
        IntentFilter f = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        f.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        f.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        reg(app, r, f);
        try {
            // Any discovery already running is cancelled before starting; its finish broadcast is
            // ignored through the started flag.
            a.cancelDiscovery();
        } catch (Throwable t) {
        }
        boolean ok;
        try {
            // A thrown exception counts as a refused start.
            ok = a.startDiscovery();
        } catch (Throwable t) {
            ok = false;
        }
        // On a refused start the receiver and end action are removed, so nothing is left
        // registered.
        if (!ok) {
            unreg(app, r);
            findRx = null;
            findEnd = null;
            emit(out, put(ev("err"), "e", "scan"));
            return;
        }
        // The timer posts this discovery's end action; if the system finishes first, findEnd
        // removes it.
        MAIN.postDelayed(findEnd, Math.max(5000, Math.min(ms, 30000)));
    }

    static void stopFind(Context ctx) {
        BroadcastReceiver r = findRx;
        if (r == null) return;
        findRx = null;
        // Unlike findEnd, stopping here emits no findEnd event.
        if (findEnd != null) MAIN.removeCallbacks(findEnd);
        findEnd = null;
        unreg(ctx, r);
        try {
            BluetoothAdapter a = adapter(ctx);
            if (a != null) a.cancelDiscovery();
        } catch (Throwable ignored) {
        }
    }

    // pairing: bond + watch the bond state, the audio profiles and the battery level of the device
    static void pair(Context ctx, String mac, Stt.Out out) {
        // Discovery and any earlier pairing watch are stopped, and proxies are requested so audio
        // states can be read.
        stopFind(ctx);
        stopPair(ctx);
        BluetoothAdapter a = adapter(ctx);
        if (a == null || !a.isEnabled()) { emit(out, put(ev("err"), "e", "off")); return; }
        if (!granted(ctx)) { emit(out, put(ev("err"), "e", "perm")); return; }
        proxies(ctx);
        BluetoothDevice d;
        try {
            d = a.getRemoteDevice(mac);
        } catch (Throwable t) {
            emit(out, put(ev("err"), "e", "addr"));
            return;
        }
        // The receiver and its end action use the application context, matching reg and unreg.
        Context app = ctx.getApplicationContext();
        pairRx = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent in) {
                BluetoothDevice got = in.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // These broadcasts cover every device, so only the requested address is handled,
                // compared case-insensitively.
                if (got == null || !mac.equalsIgnoreCase(got.getAddress())) return;
                String act = in.getAction();
                if (BAT_ACT.equals(act)) {
                    // The level defaults to -1, so a missing extra is not reported.
                    int v = in.getIntExtra("android.bluetooth.device.extra.BATTERY_LEVEL", -1);
                    if (v >= 0) emit(out, put(put(ev("cbat"), "id", mac), "v", v));
                } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(act)) {
                    // ERROR and any value other than bonded or bonding are reported as "none".
                    int s = in.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                    emit(out, put(put(ev("bond"), "id", mac), "s",
                            s == BluetoothDevice.BOND_BONDED ? "bonded"
                                    : s == BluetoothDevice.BOND_BONDING ? "bonding" : "none"));
                } else {
                    // Only the two audio connection actions reach this branch; anything not from
                    // A2DP is labelled hfp.
                    int st = in.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                    String p = BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(act) ? "a2dp" : "hfp";
                    emit(out, put(put(put(ev("audio"), "id", mac), "p", p), "s",
                            st == BluetoothProfile.STATE_CONNECTED ? "connected"
                                    : st == BluetoothProfile.STATE_CONNECTING ? "connecting" : "disconnected"));
                }
            }
        };
        IntentFilter f = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        f.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        f.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        f.addAction(BAT_ACT);
        reg(app, pairRx, f);
        // mine lets the timeout remove the receiver only if it is still the current one; the
        // timeout emits no event.
        BroadcastReceiver mine = pairRx;
        pairEnd = () -> {
            if (pairRx != mine) return;
            unreg(app, mine);
            pairRx = null;
            pairEnd = null;
        };
        // The watch lasts 90 s unless stopPair or another pair call ends it first.
        MAIN.postDelayed(pairEnd, 90_000);
        // An already bonded device gets an immediate bonded event and no new bond request.
        if (d.getBondState() == BluetoothDevice.BOND_BONDED) {
            emit(out, put(put(ev("bond"), "id", mac), "s", "bonded"));
            // already bonded: report the audio profiles that are already connected
            MAIN.postDelayed(() -> {
                // If the proxies have not connected after 700 ms, audioOf returns "" and no audio
                // event is sent.
                for (String p : audioOf(d).split(",")) if (!p.isEmpty())
                    emit(out, put(put(put(ev("audio"), "id", mac), "p", p), "s", "connected"));
            }, 700);
        } else {
            boolean ok;
            try {
                // A thrown exception counts as a refused bond request.
                ok = d.createBond();
            } catch (Throwable t) {
                ok = false;
            }
            if (!ok) {
                // A refused bond ends the watch before the error is reported.
                stopPair(app);
                emit(out, put(ev("err"), "e", "bond"));
            }
        }
    }

    static void stopPair(Context ctx) {
        // Does nothing when no pairing watch is active, so repeated calls are harmless.
        BroadcastReceiver r = pairRx;
        if (r == null) return;
        pairRx = null;
        if (pairEnd != null) MAIN.removeCallbacks(pairEnd);
        pairEnd = null;
        unreg(ctx, r);
    }

    private static boolean isDis(UUID u) {
        // True when the UUID is any Device Information characteristic this class reads.
        for (UUID d : DIS_CH) if (d.equals(u)) return true;
        return false;
    }

    private static String hex(byte[] v, int max) {
        if (v == null) return "";
        StringBuilder b = new StringBuilder();
        // Bytes as two lowercase hex digits each, up to max bytes; a null array gives "".
        for (int i = 0; i < v.length && i < max; i++) b.append(String.format("%02x", v[i] & 0xFF));
        // Longer values get "…" and the full length, so {0xAB, 0x01} with max 1 gives "ab…(2)".
        if (v.length > max) b.append("…(").append(v.length).append(")");
        return b.toString();
    }

    // mostly-text values are returned as text; the rest resolve to an empty string
    private static String txt(byte[] v) {
        // Null or empty input gives an empty string.
        if (v == null || v.length == 0) return "";
        int printable = 0;
        // Printable ASCII and any byte with the high bit set, which covers UTF-8 multibyte
        // sequences, count as text.
        for (byte b : v) if (b >= 32 && b < 127 || (b & 0x80) != 0) printable++;
        // At least 90% must count as text: 9 of 10 bytes passes (90 ≥ 90), 8 of 10 fails (80 <
        // 90).
        if (printable * 10 < v.length * 9) return "";
        String s = new String(v, StandardCharsets.UTF_8).trim();
        // Trimmed UTF-8 text is cut to 60 characters.
        return s.length() > 60 ? s.substring(0, 60) : s;
    }

    /**
     * Proxies are requested here, but on the first call they may not have connected yet, so audio
     * may come back empty.
     */
    static String bonded(Context ctx) {
        JSONObject out = new JSONObject();
        proxies(ctx);
        try {
            BluetoothAdapter a = adapter(ctx);
            out.put("on", a != null && a.isEnabled()).put("perm", granted(ctx));
            JSONArray list = new JSONArray();
            // The list is filled only when the adapter is on and permissions are granted;
            // otherwise it stays empty.
            if (a != null && a.isEnabled() && granted(ctx)) for (BluetoothDevice d : a.getBondedDevices()) {
                JSONObject o = new JSONObject();
                o.put("id", d.getAddress()).put("name", d.getName() == null ? "" : d.getName())
                        .put("type", d.getType()); // DEVICE_TYPE_CLASSIC=1, LE=2, DUAL=3
                if (d.getBluetoothClass() != null)
                    o.put("cls", String.format("%04x", d.getBluetoothClass().getDeviceClass()));
                JSONArray svc = new JSONArray();
                // Service UUIDs known to the system for the bonded device; a null answer leaves
                // the array empty.
                ParcelUuid[] ids = d.getUuids(); // may be null
                if (ids != null) for (ParcelUuid u : ids) svc.put(u.getUuid().toString());
                o.put("uuids", svc).put("audio", audioOf(d));
                // A negative level means it is unavailable, and the field is then left out.
                int bat = batteryOf(d);
                if (bat >= 0) o.put("bat", bat);
                list.put(o);
            }
            out.put("list", list);
        } catch (Throwable t) {
            // Any failure is returned as an err field beside what was filled so far.
            put(out, "err", String.valueOf(t.getMessage()));
        }
        return out.toString();
    }

    // BluetoothDevice.getBatteryLevel() is a hidden method, reachable via reflection
    private static int batteryOf(BluetoothDevice d) {
        // Returns -1 when the method is missing, throws, or returns something other than an
        // Integer.
        try {
            Object r = BluetoothDevice.class.getMethod("getBatteryLevel").invoke(d);
            if (r instanceof Integer) return (Integer) r;
        } catch (Throwable ignored) {
        }
        return -1;
    }

    /**
     * JSON errors are swallowed and the same object is returned so calls can be chained.
     */
    private static JSONObject put(JSONObject o, String k, Object v) {
        try {
            o.put(k, v);
        } catch (Exception ignored) {
        }
        return o;
    }

    /**
     * Ring history sync. The sequence itself lives in Ring.Sync,
     * here is only the GATT I/O plus a per-request timeout that asks again when the ring stays silent.
     */
    private static final class RingSync {
        /**
         * If neither END nor MORE arrives within 5 s, late calls ask again and sends whatever the
         * session returns next.
         */
        private static final int WAIT = 5000;

        /**
         * g ties this sync to one connection; ask stops as soon as the current gatt differs.
         */
        private final BluetoothGatt g;
        private final BluetoothGattCharacteristic rx, cmd2;
        private final Stt.Out out;
        private final Runnable then;
        private final Ring.Sync session;
        /**
         * A single stored reference so removeCallbacks can find the posted timeout.
         */
        private final Runnable late = this::ask;

        /**
         * then is run after the history is emitted; in connect it starts live polling.
         */
        RingSync(BluetoothGatt g, BluetoothGattCharacteristic rx, BluetoothGattCharacteristic cmd2,
                 Stt.Out out, Runnable then) {
            this.g = g;
            this.rx = rx;
            this.cmd2 = cmd2;
            this.out = out;
            this.then = then;
            // The session is told whether a second-generation command channel exists.
            this.session = new Ring.Sync(Calendar.getInstance(), cmd2 != null);
        }

        /**
         * Cancels any pending timeout before issuing the next request.
         */
        void ask() {
            MAIN.removeCallbacks(late);
            // Stops when the connection was closed or replaced, or this sync is no longer current.
            if (gatt != g || sync != this) return;
            // A null command means the session has nothing more to request, which finishes the
            // sync.
            byte[] cmd = session.next();
            if (cmd == null) {
                done();
                return;
            }
            // toV2 sends the request to the second-generation channel; otherwise it goes to RX.
            write(g, session.toV2() ? cmd2 : rx, cmd);
            // Each request arms its own timeout.
            MAIN.postDelayed(late, WAIT);
        }

        /**
         * Frames are ignored once this sync is no longer current.
         */
        void onRing(byte[] v) {
            if (sync == this) got(session.feed(v));
        }

        void onBig(byte[] v) {
            if (sync == this) got(session.feedBig(v));
        }

        /**
         * END moves on to the next request, and MORE means more of the same answer is expected. Any
         * other result changes nothing and leaves the timeout running.
         */
        private void got(int r) {
            // END requests the next item at once, and ask cancels the pending timeout.
            if (r == Ring.END) ask();
            else if (r == Ring.MORE) { // partial answer: rearm the timeout
                // A partial answer restarts the full 5 s wait.
                MAIN.removeCallbacks(late);
                MAIN.postDelayed(late, WAIT);
            }
        }

        /**
         * Only the timeout is cancelled; closeGatt has already cleared sync.
         */
        void stop() {
            MAIN.removeCallbacks(late);
        }

        private void done() {
            // Cleared only if still current, so a newer sync is never removed.
            if (sync == this) sync = null;
            JSONObject o = ev("hist");
            JSONObject st = new JSONObject(), sl = new JSONObject(), hr = new JSONObject();
            try {
                // Entries with zero or negative step counts are left out.
                for (Map.Entry<String, Integer> e : session.steps.entrySet())
                    if (e.getValue() > 0) st.put(e.getKey(), e.getValue().intValue());
                for (Map.Entry<String, int[]> e : session.hr.entrySet()) {
                    JSONArray a = new JSONArray();
                    for (int v : e.getValue()) a.put(v);
                    hr.put(e.getKey(), a);
                }
                for (Map.Entry<String, Ring.Night> e : session.sleep.entrySet()) {
                    Ring.Night n = e.getValue();
                    // Each night becomes an object whose "a" and "b" hold start and end, along
                    // with total minutes and per-stage values.
                    sl.put(e.getKey(), new JSONObject().put("a", n.start).put("b", n.end)
                            .put("min", n.min).put("light", n.light).put("deep", n.deep)
                            .put("rem", n.rem).put("awake", n.awake));
                }
                o.put("steps", st).put("sleep", sl).put("hr", hr);
            } catch (Exception ignored) {
            }
            // The history is emitted before then runs, so the hist event precedes any live
            // readings.
            emit(out, o);
            then.run();
        }
    }

    // IEEE-11073 number decoding
    static final class Ieee11073 {
        // 16-bit SFLOAT; the reserved codes (NaN, NRes, infinities) give NaN
        static double sfloat(byte[] v, int off) {
            // Little-endian 16 bits: the low 12 bits are the mantissa and the high 4 bits the
            // exponent.
            int raw = ((v[off + 1] & 0xFF) << 8) | (v[off] & 0xFF);
            int mantissa = raw & 0xFFF;
            // raw is 0–65535, so the shift yields 0–15, and values of 8 and above are negative
            // exponents.
            int exponent = raw >> 12;
            // Reserved mantissas 2046–2050 (0x7FE–0x802) give NaN.
            if (mantissa >= 2046 && mantissa <= 2050) return Double.NaN;
            // Bytes {0x6C, 0xF1} give raw 0xF16C: mantissa 364 and exponent 15 − 16 = −1, so the
            // value is 36.4.
            return (mantissa >= 2048 ? mantissa - 4096 : mantissa) * Math.pow(10.0, exponent >= 8 ? exponent - 16 : exponent);
        }

        // 32-bit FLOAT: 24-bit signed mantissa, signed 8-bit exponent
        static double float32(byte[] v, int off) {
            // The 24-bit mantissa is little-endian in bytes off..off+2.
            int mantissa = (v[off] & 0xFF) | ((v[off + 1] & 0xFF) << 8) | ((v[off + 2] & 0xFF) << 16);
            // Reserved mantissas 8388606–8388610 (0x7FFFFE–0x800002) give NaN.
            if (mantissa >= 8388606 && mantissa <= 8388610) return Double.NaN;
            // The exponent is byte off+3 read as a signed Java byte, so {6C,01,00,FF} is 364 ×
            // 10^−1 = 36.4.
            return (mantissa >= 8388608 ? mantissa - 16777216 : mantissa) * Math.pow(10.0, v[off + 3]);
        }
    }
}
