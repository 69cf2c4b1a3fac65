/*
 * Shared support for the library's tests. init resets the library's static singletons and queues
 * by reflection and switches on Robolectric's Bluetooth, run advances fake time, and spy turns any
 * listener interface into a logger that appends to ev. frame, withSum and packet build byte frames
 * with the checksum at index 3. Watch stands in for the device: it supplies GATT services to the
 * shadowed connection, reassembles the library's writes into frames, answers each 0xDF frame with
 * an ACK and any queued replies, and can play the OTA side. Tests call init first, then create a
 * Watch and connect or link it.
 */
package com.brirolor.blelib.bledata;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.brirolor.blelib.BleDeviceConfig;
import com.brirolor.blelib.BleManager;
import com.brirolor.blelib.bean.DeviceBean;
import com.brirolor.blelib.bluetooth.BleManager2;
import com.brirolor.blelib.ota.OTANotifyWriteUtils;
import com.brirolor.blelib.ota.zk.Cus5610OTANotifyWriteUtils;
import com.brirolor.blelib.service.BleServiceController;
import com.brirolor.blelib.util.ByteUtils;
import com.brirolor.blelib.util.JsonUtils;
import com.cyravia.blessed.BluetoothPeripheral;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Test rig: fresh library state, a fake watch behind Robolectric's Bluetooth shadows, an event log. */
public class Rig {
    /**
     * The fake device's address; connect uses it and saved compares against it.
     */
    public static final String MAC = "C0:FF:EE:00:56:10";
    /**
     * Static, so the log lasts across tests until init clears it; a copy-on-write list can be read
     * while looper callbacks append to it.
     */
    public static final List<String> ev = new CopyOnWriteArrayList<>();

    /**
     * Expands a four-character short id into the Bluetooth base UUID; longer strings are parsed as
     * they are.
     */
    static UUID u(String s) { return UUID.fromString(s.length() == 4 ? "0000" + s + "-0000-1000-8000-00805f9b34fb" : s); }

    /**
     * Works only on static fields, since the target object passed is null.
     */
    private static void set(Class<?> c, String f, Object v) throws Exception {
        Field x = c.getDeclaredField(f);
        x.setAccessible(true);
        x.set(null, v);
    }

    /** Fresh singletons, Bluetooth on, BleManager initialised. */
    public static Application init() throws Exception {
        // Each class keeps its singleton under one of these names; names a class lacks are
        // skipped.
        for (Class<?> c : new Class<?>[]{BleManager.class, BleManager2.class, BleDataHandler.class, BleDataProcessing.class,
                OTANotifyWriteUtils.class, Cus5610OTANotifyWriteUtils.class, BleServiceController.class}) {
            for (String f : new String[]{"mBleManager", "instance", "mInstance"}) {
                try { set(c, f, null); } catch (NoSuchFieldException e) { /* other name */ }
            }
        }
        // pendingWrites is cleared in place rather than replaced.
        Field q = BleDataHandler.class.getDeclaredField("pendingWrites");
        q.setAccessible(true);
        ((List<?>) q.get(null)).clear();
        set(BleDataHandler.class, "writeInProgress", false);
        set(BleDataHandler.class, "receiveBuffer", null);
        set(OTANotifyWriteUtils.class, "isSending", false);
        set(OTANotifyWriteUtils.class, "receiveBytes", null);
        set(OTANotifyWriteUtils.class, "commandList", new ArrayList<byte[]>());
        // Zeroes the static config a handshake fills in, so one test's version, features or
        // battery cannot carry into the next.
        BleDeviceConfig.deviceFun = null;
        BleDeviceConfig.PROTOCOL_VERSION = 0;
        BleDeviceConfig.DEVICE_BATTERY = 0;
        ev.clear();
        Application a = RuntimeEnvironment.getApplication();
        // Declares BLE support and enables the shadow adapter before BleManager.init runs.
        shadowOf(a.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BleManager.setLog(true);
        BleManager.init(a);
        return a;
    }

    /** Runs every looper through ms of fake time, 10 ms at a time. */
    public static void run(long ms) {
        // Runs ms/10 + 1 rounds, so run(0) still drains pending work once without moving the
        // clock.
        for (long t = 0; t <= ms; t += 10) {
            // Three passes per step let work that one looper posts to another also run within the
            // same step.
            for (int i = 0; i < 3; i++) {
                for (Looper l : ShadowLooper.getAllLoopers()) {
                    ShadowPausedLooper s = Shadow.extract(l);
                    // Skips loopers whose threads have ended.
                    if (l.getThread().isAlive()) s.idle();
                }
            }
            // The clock moves only between rounds, so run(30) idles at 0, 10, 20 and 30 ms and
            // advances 30 ms in total.
            if (t < ms) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
        }
    }

    /** A listener of any interface that logs each call as "name args". */
    @SuppressWarnings("unchecked")
    public static <T> T spy(Class<T> c) {
        // The handler returns null for every call, which suits the void listener methods it is
        // used with.
        return (T) Proxy.newProxyInstance(c.getClassLoader(), new Class<?>[]{c}, (p, m, args) -> {
            StringBuilder s = new StringBuilder(m.getName());
            for (Object a : args == null ? new Object[0] : args) {
                // Bytes are shown as hex, peripherals as their address, plain values as they are,
                // beans and lists as JSON, and anything else by its simple class name; hence
                // expected strings like "onLeScan <MAC> ScanResult".
                s.append(' ').append(a instanceof byte[] ? ByteUtils.toHexString((byte[]) a)
                        : a instanceof BluetoothPeripheral ? ((BluetoothPeripheral) a).getAddress()
                        : a == null || a instanceof Number || a instanceof Boolean || a instanceof String ? a
                        : a.getClass().getName().contains(".bean.") || a instanceof List ? JsonUtils.toJson(a) : a.getClass().getSimpleName());
            }
            ev.add(s.toString());
            return null;
        });
    }

    /** A frame in the protocol's layout, checksum at byte 3. */
    public static byte[] frame(int head, int cmd, int ver, int sub, byte... p) {
        // Eight header bytes: head, a two-byte length of everything after it (payload + 5),
        // command, version, sub and a two-byte payload length; one payload byte gives length 6.
        byte[] b = new byte[8 + p.length];
        b[0] = (byte) head;
        b[1] = (byte) ((p.length + 5) >> 8);
        b[2] = (byte) (p.length + 5);
        b[3] = (byte) cmd;
        b[4] = (byte) ver;
        b[5] = (byte) sub;
        b[6] = (byte) (p.length >> 8);
        b[7] = (byte) p.length;
        System.arraycopy(p, 0, b, 8, p.length);
        return withSum(b);
    }

    /** Inserts the low byte of the sum of all bytes at index 3. */
    public static byte[] withSum(byte[] b) {
        int sum = 0;
        // Signed bytes are summed, but only the low eight bits are kept, so the sign makes no
        // difference.
        for (byte x : b) sum += x;
        byte[] s = new byte[b.length + 1];
        // The sum covers the bytes before insertion; index 3 then holds it and the remaining bytes
        // shift up by one.
        System.arraycopy(b, 0, s, 0, 3);
        s[3] = (byte) sum;
        System.arraycopy(b, 3, s, 4, b.length - 3);
        return s;
    }

    public static byte[] packet(int cmd, int sub, byte[] p) { return withSum(BleProtocol.buildPacket((byte) cmd, (byte) sub, p)); }

    public static String hex(byte[] b) { return ByteUtils.toHexString(b); }

    public static byte[] b(int... v) {
        byte[] r = new byte[v.length];
        for (int i = 0; i < v.length; i++) r[i] = (byte) v[i];
        return r;
    }

    /** One byte into a CRC-8 (polynomial 0x31). */
    public static int crc(int c, byte b) {
        c ^= b;
        // Shifts eight times, xoring in 0x31 whenever bit 7 was set; c is never masked here, and
        // answerOta compares only the low byte.
        for (int i = 0; i < 8; i++) c = (c << 1) ^ ((c & 0x80) != 0 ? 0x31 : 0);
        return c;
    }

    /** The watch: its services, what it was sent, its answers. */
    public static class Watch {
        public final BluetoothDevice dev;
        public BluetoothGatt gatt;
        public BluetoothGattCallback app;
        /**
         * Each raw write to 2aad, in arrival order.
         */
        public final List<byte[]> chunks = new ArrayList<>();
        /**
         * Whole frames rebuilt from those chunks.
         */
        public final List<byte[]> frames = new ArrayList<>();
        /**
         * Writes to any characteristic other than 2aad.
         */
        public final List<byte[]> ota = new ArrayList<>();
        /** Frames sent after the ACK of a command. */
        public final Map<Integer, byte[][]> replies = new HashMap<>();
        /** Answers writes to the OTA and DFU write characteristics. */
        public Consumer<byte[]> onOta;
        /**
         * Chunk size for notifications sent to the library; it does not limit the library's own
         * writes.
         */
        public int mtu = 20;
        /** Answers each 0xDF frame with an ACK. */
        public boolean ack = true;
        private final Map<UUID, BluetoothGattCharacteristic> chars = new HashMap<>();
        /**
         * The frame being rebuilt and how many of its bytes have arrived; part is null between
         * frames.
         */
        private byte[] part;
        private int have;

        /**
         * With dfu the device exposes only service 5610. Otherwise it exposes 18ac (write 2aad,
         * notify 2aac, readable 2a19), a second battery service 180f and service 1106. Property
         * bits follow the Bluetooth standard: 2 read, 4 write without response, 8 write, 0x10
         * notify.
         */
        public Watch(boolean dfu) {
            dev = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
            shadowOf(dev).setName("W7");
            List<BluetoothGattService> ss = new ArrayList<>();
            if (dfu) {
                ss.add(svc("5610", ch("5611", 4), ch("5612", 0x12)));
            } else {
                ss.add(svc("18ac", ch("2aad", 0x0C), ch("2aac", 0x10), ch("2a19", 2, 85)));
                ss.add(svc("180f", ch("2a19", 2, 77)));
                ss.add(svc("1106", ch("1108", 4), ch("1107", 0x10)));
            }
            // Runs when the library opens GATT to dev. It installs the services and wraps the
            // library's callback, so each write is recorded before the library hears it finished.
            shadowOf(dev).setGattConnectionInterceptor(g -> {
                gatt = g;
                ShadowBluetoothGatt sg = shadowOf(g);
                for (BluetoothGattService s : ss) {
                    sg.addDiscoverableService(s);
                    for (BluetoothGattCharacteristic c : s.getCharacteristics()) sg.allowCharacteristicNotification(c);
                }
                app = sg.getGattCallback();
                sg.setGattCallback(new BluetoothGattCallback() {
                    @Override public void onConnectionStateChange(BluetoothGatt g1, int s, int n) { app.onConnectionStateChange(g1, s, n); }
                    @Override public void onServicesDiscovered(BluetoothGatt g1, int s) { app.onServicesDiscovered(g1, s); }
                    @Override public void onMtuChanged(BluetoothGatt g1, int m, int s) { app.onMtuChanged(g1, m, s); }
                    @Override public void onCharacteristicRead(BluetoothGatt g1, BluetoothGattCharacteristic c, byte[] v, int s) { app.onCharacteristicRead(g1, c, v, s); }
                    @Override public void onDescriptorWrite(BluetoothGatt g1, BluetoothGattDescriptor d, int s) { app.onDescriptorWrite(g1, d, s); }
                    @Override public void onCharacteristicWrite(BluetoothGatt g1, BluetoothGattCharacteristic c, int s) {
                        // The value is cloned because the characteristic object keeps being reused
                        // for later writes.
                        got(c.getUuid(), c.getValue().clone());
                        app.onCharacteristicWrite(g1, c, s);
                    }
                });
            });
        }

        private BluetoothGattCharacteristic ch(String id, int props, int... v) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(u(id), props, 0);
            c.setValue(new byte[]{(byte) (v.length > 0 ? v[0] : 0)});
            // Notify characteristics get a 2902 descriptor so the library can enable notifications
            // on them.
            if ((props & 0x10) != 0) c.addDescriptor(new BluetoothGattDescriptor(u("2902"), 0));
            chars.put(c.getUuid(), c);
            return c;
        }

        private static BluetoothGattService svc(String id, BluetoothGattCharacteristic... cs) {
            BluetoothGattService s = new BluetoothGattService(u(id), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (BluetoothGattCharacteristic c : cs) s.addCharacteristic(c);
            return s;
        }

        private void got(UUID c, byte[] v) {
            // Writes not aimed at 2aad go to ota and the OTA answerer, not to frame reassembly.
            if (!c.equals(u("2aad"))) {
                ota.add(v);
                if (onOta != null) onOta.accept(v);
                return;
            }
            chunks.add(v);
            if (part == null) {
                // Frame size is the declared length (bytes 1 and 2) + 4 for head, the two length
                // bytes and the checksum; a three-byte payload gives length 8 and a 12-byte frame.
                part = new byte[(((v[1] & 0xFF) << 8) | (v[2] & 0xFF)) + 4];
                have = 0;
            }
            System.arraycopy(v, 0, part, have, v.length);
            have += v.length;
            if (have < part.length) return;
            byte[] f = part;
            part = null;
            frames.add(f);
            // Only 0xDF frames are answered, and only while ack is set.
            if (f[0] != (byte) 0xDF || !ack) return;
            // The ACK echoes the command (index 4) and sub-command (index 6) with status 0.
            send(frame(0xFD, f[4], 1, f[6], (byte) 0));
            // Replies are keyed by command and sent after the ACK, so the library sees the ACK
            // first.
            byte[][] r = replies.get((int) f[4]);
            if (r != null) for (byte[] x : r) send(x);
        }

        /** Bytes received per partition by the OTA answerer. */
        public final Map<Integer, java.io.ByteArrayOutputStream> got = new HashMap<>();
        /** The OTA step (1 start, 2 group, 3 file) the answerer fails. */
        public int fail;
        /**
         * OTA state: the current partition and the running CRCs of its group and of the whole
         * file.
         */
        private int partition, grp, all;

        /**
         * Answers OTA frames on characteristic ch as the watch does: 0xD5 commands get type | 0x80 and a
         * status (group and file CRC-8 checked), 0xD6 packets are kept; asks for pac-byte packets, group packets a group.
         */
        public void answerOta(String ch, int pac, int group) {
            onOta = v -> {
                // Data packets: every byte after the 0xD6 marker is stored under the current
                // partition and fed into both CRCs.
                if (v[0] == (byte) 0xD6) {
                    got.computeIfAbsent(partition, k -> new java.io.ByteArrayOutputStream()).write(v, 1, v.length - 1);
                    for (int i = 1; i < v.length; i++) {
                        grp = crc(grp, v[i]);
                        all = crc(all, v[i]);
                    }
                    return;
                }
                // v[3] is the step: 1 starts a partition and resets both CRCs, 2 ends a group and
                // 3 ends the file.
                int t = v[3];
                if (t == 1) {
                    partition = v[2];
                    grp = all = 0;
                }
                // The step chosen in fail gets status 1. Steps 2 and 3 xor the low byte of the
                // group or file CRC with v[8], so a matching CRC gives 0; any other step gets 0.
                int st = t == fail ? 1 : t == 2 ? (byte) grp ^ v[8] : t == 3 ? (byte) all ^ v[8] : 0;
                // The group CRC starts over after each group step, while the file CRC keeps
                // running.
                if (t == 2) grp = 0;
                // The start reply carries pac as two bytes and group as one.
                if (t == 1) notify(ch, b(0xD5, v[1], v[2], 0x81, 0, st, 0, 6, pac >> 8, pac, 0, 1, group, 1, 0));
                else if (t <= 3) notify(ch, b(0xD5, v[1], v[2], 0x80 | t, 0, st, 0, 0, 0));
            };
        }

        /** Notifies a frame on 2aac in chunks of mtu bytes. */
        public void send(byte[] f) { notify("2aac", f); }

        public void notify(String c, byte[] f) {
            // Splits f into mtu-byte pieces and calls the library's onCharacteristicChanged for
            // each, directly on the calling thread.
            for (int i = 0; i < f.length; i += mtu) app.onCharacteristicChanged(gatt, chars.get(u(c)), Arrays.copyOfRange(f, i, Math.min(f.length, i + mtu)));
        }

        /** Connects by address; see link. */
        public void connect() {
            // run(0) lets the connect request reach GATT, so gatt is set before link uses it.
            BleManager.getInstance().connect(MAC);
            run(0);
            link();
        }

        /** Accepts the pending connection and answers the handshake as a protocol-1 watch that binds. */
        public void link() {
            // Queued before the connection so they are ready when the handshake sends commands 0
            // and 8.
            replies.put(0, new byte[][]{frame(0xDF, 0, 1, 0, b(1, 0xC2, 1, 1, 0, 0, 0, 0x40))});
            replies.put(8, new byte[][]{frame(0xDF, 8, 1, 0, b(1, 90))});
            // Reports the connection to the library, which starts discovery and the handshake.
            shadowOf(gatt).notifyConnection(MAC);
            // 2000 ms of fake time covers the whole handshake and binding.
            run(2000);
        }

        public static boolean saved(Application a) {
            // Reads the DeviceBean that the library saves under DEVICE_INFO; it must be bound and
            // carry this MAC.
            DeviceBean d = (DeviceBean) com.brirolor.blelib.util.PrefsUtil.get(a, "DEVICE_INFO", DeviceBean.class);
            return d != null && d.isBandle() && MAC.equals(d.getmMac());
        }
    }
}
