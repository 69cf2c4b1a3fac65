/*
 * Bridges the app to a Bluetooth watch library through the library's singleton manager. init
 * starts that manager lazily, and scan, stop, connect, disconnect, auto and state all go through
 * init, so any of them may be the first call. ping and notif send text to the watch only while it
 * is connected; notif also skips a repeat of the same text under the same key, and send chooses
 * the new or old message protocol from the features the watch reports. scan and connect return a
 * JSON status at once and report progress later as small JSON strings to a caller-supplied
 * Consumer. state returns a snapshot of the manager, and a private preference keeps the
 * auto-reconnect choice so init can restore it.
 */
package net.ixvevan.zenith;

import android.app.Application;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.brirolor.blelib.BleDeviceConfig;
import com.brirolor.blelib.BleManager;
import com.brirolor.blelib.WriteCommandToBle;
import com.brirolor.blelib.listener.BleScanListener;
import com.brirolor.blelib.listener.ConnectStateListener;
import com.cyravia.blessed.BluetoothPeripheral;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONObject;

// 시계부 — 연결된 시계에 알림을 보내고, 페이지에 시계 찾기·연결·상태를 준다.
final class Watch {

    private Watch() {}

    /**
     * Name of the private preferences file; auto writes its "auto" key and init reads it.
     */
    private static final String PREF = "watch";
    // Message push type and kind: the library names none, so every message goes as one kind.
    static final int TYPE = 0, KIND = 0;
    /** Last forwarded content per notification key: an update with the same text is not re-sent. */
    private static final Map<String, Integer> SENT = new LinkedHashMap<String, Integer>() {
        // Once a put makes the map hold 101 keys, the earliest-inserted key is dropped. Putting an
        // existing key again keeps its first insertion position, so a key that is updated often
        // can still be evicted first.
        @Override protected boolean removeEldestEntry(Map.Entry<String, Integer> e) { return size() > 100; }
    };
    /**
     * The listener from the latest connect call, kept so the next connect can remove it before
     * adding its own; it is read and written under the Watch class lock.
     */
    private static ConnectStateListener conn;

    /** Starts the watch library once (the app calls it at start); auto-reconnect as last set. */
    static BleManager init(Context c) {
        // Only the first call initialises and applies the saved auto setting; later calls just
        // return the existing instance.
        if (BleManager.getInstance() == null) {
            try { BleManager.init((Application) c.getApplicationContext()); }
            catch (RuntimeException e) { return null; }   // no Bluetooth on this device
            // The preference defaults to false, so auto-reconnect stays off until auto(c, true)
            // has been saved.
            if (c.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean("auto", false)) {
                BleManager.getInstance().setAutoReconnect(true);
                BleManager.getInstance().autoStart();
            }
        }
        // Null only when init threw, which every caller checks for.
        return BleManager.getInstance();
    }

    /** A reminder to the connected watch. */
    static void ping(Context c, String title, String body) {
        if (linked()) send("ZENITH", title, body);
    }

    /** A phone notification to the connected watch. */
    static void notif(Context c, String pk, String app, String title, String text, String key) {
        if (!linked()) return;
        // Joining package, title and text means the same key with changed text gives a new hash
        // and is forwarded again.
        int h = (pk + "\n" + title + "\n" + text).hashCode();
        synchronized (SENT) {
            // put stores the new hash and returns the previous one in a single step under the
            // lock. A key seen for the first time returns null and is sent.
            Integer was = SENT.put(key, h);
            // For example, the same key posted twice with identical text makes the second put
            // return the same hash, so that post is dropped; was is unboxed only after the null
            // check.
            if (was != null && was == h) return;
        }
        send(app, title, text);
    }

    private static boolean linked() {
        BleManager m = BleManager.getInstance();
        return m != null && m.isConnect();
    }

    private static void send(String app, String title, String text) {
        // The timestamp goes to the library in whole seconds, not milliseconds.
        long t = System.currentTimeMillis() / 1000;
        // deviceFun stays null until the watch has reported its features; until then the older
        // sendMessage path is used.
        if (BleDeviceConfig.deviceFun != null && BleDeviceConfig.deviceFun.isNewMessageProtocol())
            WriteCommandToBle.sendMsgNewProtocol(TYPE, KIND, t, app, title, text);
        else WriteCommandToBle.sendMessage(TYPE, t, app, title, text);
    }

    /** Scans for watches: out gets {"k":"scan","ok"}, {"k":"dev","a","n","r"} once per watch, {"k":"end"}. */
    static String scan(Context c, Consumer<String> out) {
        BleManager m = init(c);
        if (m == null) return "{\"ok\":false}";
        // A fresh set for each scan call, so a watch that advertises repeatedly is reported once
        // per scan.
        HashSet<String> seen = new HashSet<>();
        m.scan(new BleScanListener() {
            @Override public void onLeScan(BluetoothPeripheral p, ScanResult r) {
                if (!seen.add(p.getAddress())) return;
                // JSONObject.put declares a checked JSONException, which is swallowed here so one
                // result cannot end the scan. A missing ScanResult reports an RSSI of 0.
                try { out.accept(new JSONObject().put("k", "dev").put("a", p.getAddress())
                        .put("n", p.getName()).put("r", r == null ? 0 : r.getRssi()).toString()); }
                catch (Exception ignored) { }
            }
            @Override public void onScanStarted(boolean ok) { out.accept("{\"k\":\"scan\",\"ok\":" + ok + "}"); }
            @Override public void onScanFinished() { out.accept("{\"k\":\"end\"}"); }
        });
        // Returns before any result; scan events arrive later through out.
        return "{\"ok\":true}";
    }

    static void stop(Context c) {
        BleManager m = init(c);
        // Does nothing when Bluetooth is unavailable.
        if (m != null) m.stopScan();
    }

    /** Connects the watch at address a: out gets {"k":"conn","st": start|ok|fail|off}. */
    static String connect(Context c, String a, Consumer<String> out) {
        BleManager m = init(c);
        if (m == null) return "{\"ok\":false}";
        // The swap happens under the class lock, so concurrent connect calls leave exactly one of
        // their listeners registered, and conn points at it.
        synchronized (Watch.class) {
            if (conn != null) m.removeConnectStateListener(conn);
            conn = new ConnectStateListener() {
                @Override public void onStartConnect() { out.accept("{\"k\":\"conn\",\"st\":\"start\"}"); }
                @Override public void onConnectSuccess() { out.accept("{\"k\":\"conn\",\"st\":\"ok\"}"); }
                @Override public void onConnectFail() { out.accept("{\"k\":\"conn\",\"st\":\"fail\"}"); }
                @Override public void onDisConnected() { out.accept("{\"k\":\"conn\",\"st\":\"off\"}"); }
            };
            m.addConnectStateListener(conn);
        }
        // The connect itself runs outside the lock; its progress comes back through the listener
        // registered above.
        m.connect(a);
        return "{\"ok\":true}";
    }

    static void disconnect(Context c) {
        BleManager m = init(c);
        if (m != null) m.disconnectDevice();
    }

    /** Keeps the saved watch connected (reconnects it), or stops doing so. */
    static void auto(Context c, boolean on) {
        // Saved before init, so the choice persists even when init fails; a first init then reads
        // the new value.
        c.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putBoolean("auto", on).apply();
        BleManager m = init(c);
        if (m == null) return;
        m.setAutoReconnect(on);
        // autoStart is only called when turning reconnection on.
        if (on) m.autoStart();
    }

    /** {"ok","bt","conn","scan","a","n","auto","bat"}. */
    static String state(Context c) {
        BleManager m = init(c);
        try {
            if (m == null) return "{\"ok\":false}";
            // Any exception from the manager or from JSONObject gives the same failure object as
            // having no Bluetooth; the battery value is the library's static DEVICE_BATTERY.
            return new JSONObject().put("ok", true).put("bt", m.isBluetoothEnabled()).put("conn", m.isConnect())
                    .put("scan", m.isScanning()).put("a", m.getDeviceAddress()).put("n", m.getDeviceName())
                    .put("auto", m.isAutoReconnect()).put("bat", BleDeviceConfig.DEVICE_BATTERY).toString();
        } catch (Exception e) { return "{\"ok\":false}"; }
    }
}
