/*
 * Tests Ble, the app's Bluetooth layer, against Robolectric's shadow adapter and GATT. It covers
 * BLE scanning; connecting to standard health sensors and decoding their readings; and a probe
 * mode that lists characteristics and reads values. It also covers a vendor ring with history sync
 * and live readings, classic discovery with pairing and bonded-device listing, and the IEEE 11073
 * number decoders. Every result arrives as a JSONObject through the Stt.Out callback into ev, with
 * its kind in field "t", and all, one and ts filter that list. connect adds the services before it
 * simulates the connection, and note feeds a characteristic change straight into the GATT
 * callback. Ble.close runs after every test so no link carries over.
 */
package net.ixvevan.zenith;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

@RunWith(RobolectricTestRunner.class)
public class BleTest {
    /**
     * Property bits for svc triples. The 0x20 passed directly below is PROPERTY_INDICATE.
     */
    static final int R = BluetoothGattCharacteristic.PROPERTY_READ, N = BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            W = BluetoothGattCharacteristic.PROPERTY_WRITE;
    /**
     * Two ring services, each with a write characteristic (RX, CMD2) and a notify characteristic
     * (TX, TX2). Commands go to the first and replies come back on the second.
     */
    static final String RING = "6e40fff0-b5a3-f393-e0a9-e50e24dcca9e", RX = "6e400002-b5a3-f393-e0a9-e50e24dcca9e",
            TX = "6e400003-b5a3-f393-e0a9-e50e24dcca9e", RING2 = "de5bf728-d711-4e47-af26-65e3012a5dc7",
            CMD2 = "de5bf72a-d711-4e47-af26-65e3012a5dc7", TX2 = "de5bf729-d711-4e47-af26-65e3012a5dc7";

    Application app = RuntimeEnvironment.getApplication();
    BluetoothAdapter ad = BluetoothAdapter.getDefaultAdapter();
    List<JSONObject> ev = new ArrayList<>();
    Stt.Out out = ev::add;
    /**
     * The GATT of the latest connect; note and the written-bytes checks read from it.
     */
    BluetoothGatt g;

    /**
     * Enables the adapter and grants the scan and connect permissions Ble checks for; the scan
     * test takes them away again.
     */
    @Before public void on() {
        shadowOf(ad).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    @After public void off() { Ble.close(app); }

    /**
     * A string is parsed as a full UUID. An integer goes into the Bluetooth base UUID, so 0x180D
     * gives 0000180d-0000-1000-8000-00805f9b34fb.
     */
    static UUID u(Object x) {
        return x instanceof String ? UUID.fromString((String) x) : UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", x));
    }
    static byte[] b(int... v) { byte[] r = new byte[v.length]; for (int i = 0; i < v.length; i++) r[i] = (byte) v[i]; return r; }
    /**
     * Pads to a 16-byte frame, the length of the ring replies here. More than 16 values throws.
     */
    static byte[] f16(int... v) { byte[] r = new byte[16]; for (int i = 0; i < v.length; i++) r[i] = (byte) v[i]; return r; }

    // a service with (uuid, props, value) triples; notifying characteristics get a CCC descriptor
    static BluetoothGattService svc(Object id, Object... c) {
        BluetoothGattService s = new BluetoothGattService(u(id), 0);
        for (int i = 0; i < c.length; i += 3) {
            BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(u(c[i]), (Integer) c[i + 1], 0);
            // A characteristic that notifies or indicates gets the 0x2902 client configuration
            // descriptor, where Ble writes its enable value.
            if (((Integer) c[i + 1] & (N | 0x20)) != 0) ch.addDescriptor(new BluetoothGattDescriptor(u(0x2902), 0));
            // String values are stored as their default-charset bytes; null leaves the value
            // unset.
            if (c[i + 2] != null) ch.setValue(c[i + 2] instanceof String ? ((String) c[i + 2]).getBytes() : (byte[]) c[i + 2]);
            s.addCharacteristic(ch);
        }
        return s;
    }

    void connect(String mac, String mode, BluetoothGattService... s) {
        Ble.connect(app, mac, mode, out);
        BluetoothDevice d = ad.getRemoteDevice(mac);
        // Takes the first GATT the shadow recorded for the device, which is the one this connect
        // opened.
        g = shadowOf(d).getBluetoothGatts().get(0);
        // Services must be discoverable before the connection change, because Ble discovers them
        // once it is connected.
        for (BluetoothGattService x : s) shadowOf(g).addDiscoverableService(x);
        shadowOf(d).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    void note(Object svc, Object ch, byte[] v) {
        // Sets the value and calls onCharacteristicChanged directly, as an arriving notification
        // would. The service and characteristic must exist, or getCharacteristic fails on null.
        BluetoothGattCharacteristic c = g.getService(u(svc)).getCharacteristic(u(ch));
        c.setValue(v);
        shadowOf(g).getGattCallback().onCharacteristicChanged(g, c);
    }

    List<JSONObject> all(String t) {
        List<JSONObject> r = new ArrayList<>();
        for (JSONObject o : ev) if (t.equals(o.optString("t"))) r.add(o);
        return r;
    }
    /**
     * The latest matching event, or null.
     */
    JSONObject one(String t) { List<JSONObject> r = all(t); return r.isEmpty() ? null : r.get(r.size() - 1); }
    String ts() { StringBuilder s = new StringBuilder(); for (JSONObject o : ev) s.append(o.optString("t")).append(' '); return s.toString().trim(); }
    /**
     * idleFor moves the looper clock on, running delayed posts such as scan timeouts.
     */
    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /**
     * Wraps raw advertisement records (length, type, data) in a ScanResult with RSSI -60.
     */
    static ScanResult adv(String mac, int... bytes) {
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac), ScanRecord.parseFromBytes(b(bytes)), -60, 0);
    }

    @Test public void scanNamedHrAndAll() throws Exception {
        // Three advertisements. The first has a complete local name "Rin" (type 0x09). The second
        // has a 16-bit service list holding 0x180D, heart rate (type 0x03). The third has
        // manufacturer data for company 0x1234 with bytes 01 02 (type 0xFF).
        shadowOf(ad.getBluetoothLeScanner()).addScanResult(adv("00:00:00:00:00:01", 4, 0x09, 'R', 'i', 'n'));
        shadowOf(ad.getBluetoothLeScanner()).addScanResult(adv("00:00:00:00:00:02", 3, 0x03, 0x0D, 0x18));
        shadowOf(ad.getBluetoothLeScanner()).addScanResult(adv("00:00:00:00:00:03", 5, 0xFF, 0x34, 0x12, 1, 2));
        Ble.scan(app, 500, out);
        // The plain scan reports two devices: the named one and the heart-rate one, and only the
        // heart-rate one has hr true. The device with only manufacturer data is left out.
        assertEquals(2, all("found").size());
        for (JSONObject o : all("found")) assertEquals(o.getString("id").endsWith("2"), o.getBoolean("hr"));
        // Asked for 500 ms, the scan is still running at 1999 ms and ends at 2000 ms, so short
        // requests last two seconds.
        idle(1999);
        assertNull(one("scanEnd"));
        idle(1);
        assertEquals(2, one("scanEnd").getInt("n"));
        ev.clear();
        // With the extra true flag all three are reported. Manufacturer data is shown as the hex
        // company id, a colon, then the payload hex: "0x1234:0102".
        Ble.scan(app, 5000, true, out);
        assertEquals(3, all("found").size());
        for (JSONObject o : all("found")) if (o.getString("id").endsWith("3")) {
            assertEquals("0x1234:0102", o.getString("mfr"));
            assertEquals("", o.getString("name"));
            assertTrue(o.getBoolean("conn"));
        } else if (o.getString("id").endsWith("1")) assertEquals("Rin", o.getString("name"));
        else assertEquals("0000180d-0000-1000-8000-00805f9b34fb", o.getJSONArray("svc").getString(0));
        idle(5000);
        assertEquals(3, one("scanEnd").getInt("n"));
        ev.clear();
        // A denied scan permission gives e "perm" and a disabled adapter gives e "off". Both
        // events carry k "ble".
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        Ble.scan(app, 5000, out);
        shadowOf(ad).setEnabled(false);
        Ble.scan(app, 5000, out);
        assertEquals("perm", ev.get(0).getString("e"));
        assertEquals("off", ev.get(1).getString("e"));
        assertEquals("ble", ev.get(1).getString("k"));
    }

    @Test public void connectStrap() throws Exception {
        // Device information (manufacturer, model, firmware), battery holding 87, and a heart-rate
        // measurement that only notifies.
        connect("00:00:00:00:00:11", "hr",
                svc(0x180A, 0x2A29, R, " Acme ", 0x2A24, R, "HRM-1", 0x2A26, R, "1.2"),
                svc(0x180F, 0x2A19, R | N, b(87)), svc(0x180D, 0x2A37, N, null));
        assertEquals("connecting", ev.get(0).getString("s"));
        assertEquals("connected", ev.get(1).getString("s"));
        assertEquals(3, one("svcs").getJSONArray("list").length());
        // Manufacturer " Acme " comes back trimmed, and the three info events arrive in
        // characteristic order.
        assertEquals("Acme HRM-1 1.2", all("info").get(0).getString("v") + " " + all("info").get(1).getString("v")
                + " " + all("info").get(2).getString("v"));
        assertEquals("fw", all("info").get(2).getString("key"));
        assertEquals("[\"hr\"]", one("caps").getJSONArray("list").toString());
        assertEquals(87, one("bat").getInt("v"));
        // The last descriptor write enables notifications on the heart-rate characteristic.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(g).getLatestWrittenBytes());
        // Flags 0x00 mean an 8-bit value: 72 bpm. Flags 0x01 mean a 16-bit little-endian value:
        // 0x012C = 300.
        note(0x180D, 0x2A37, b(0x00, 72));
        assertEquals(72, one("hr").getInt("bpm"));
        assertEquals("hr", one("m").getString("kind"));
        note(0x180D, 0x2A37, b(0x01, 0x2C, 0x01));
        assertEquals(300, one("m").getInt("v"));
        // A reading of 0 bpm gives no hr event, so the count stays 2.
        note(0x180D, 0x2A37, b(0x00, 0));
        assertEquals(2, all("hr").size());
        Ble.close(app);
        assertTrue(shadowOf(g).isClosed());
    }

    @Test public void connectThermometerAndOthers() throws Exception {
        // Thermometer 0x2A1C, blood pressure 0x2A35, weight 0x2A9D and SpO2 0x2A5F, each with only
        // the indicate property.
        connect("00:00:00:00:00:12", "hr", svc(0x1809, 0x2A1C, 0x20, null), svc(0x1810, 0x2A35, 0x20, null),
                svc(0x181D, 0x2A9D, 0x20, null), svc(0x1822, 0x2A5F, 0x20, null));
        assertEquals(4, one("caps").getJSONArray("list").length());
        // Indicating characteristics get the indication enable value, not the notification one.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, shadowOf(g).getLatestWrittenBytes());
        // Flags 0 mean Celsius. The FLOAT 0xFF000172 is 370 × 10^-1 = 37.0.
        note(0x1809, 0x2A1C, b(0, 0x72, 0x01, 0x00, 0xFF));
        assertEquals(37.0, one("m").getDouble("v"), 0);
        // Flags 1 mean Fahrenheit: 986 × 10^-1 = 98.6 F, reported after conversion as 37.0 C.
        note(0x1809, 0x2A1C, b(1, 0xDA, 0x03, 0x00, 0xFF)); // 98.6 F
        assertEquals(37.0, one("m").getDouble("v"), 0);
        // Flags 0x04 mean mmHg with pulse present. The SFLOATs are systolic 120, diastolic 80,
        // mean 93 (not reported) and pulse 70.
        note(0x1810, 0x2A35, b(0x04, 0x78, 0, 0x50, 0, 0x5D, 0, 0x46, 0));
        assertEquals("{\"t\":\"m\",\"kind\":\"bp\",\"sys\":120,\"dia\":80,\"pulse\":70,\"k\":\"ble\"}", one("m").toString());
        // kPa with the timestamp before the pulse: 16.0 kPa and 10.7 kPa
        note(0x1810, 0x2A35, b(0x07, 0xA0, 0xF0, 0x6B, 0xF0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 0x41, 0));
        // 16.0 kPa × 7.50062 = 120.01 gives 120, and 10.7 kPa gives 80.26, so 80. The seven
        // timestamp bytes are skipped, and pulse 0x0041 = 65 is read after them.
        assertEquals(120, one("m").getInt("sys"));
        assertEquals(80, one("m").getInt("dia"));
        assertEquals(65, one("m").getInt("pulse"));
        // Flags 0 mean SI units: 0x36B0 = 14000 steps of 0.005 kg = 70.0 kg.
        note(0x181D, 0x2A9D, b(0, 0xB0, 0x36));
        assertEquals(70.0, one("m").getDouble("v"), 0);
        // Flags 1 mean imperial: 0x3C48 = 15432 × 0.01 lb = 154.32 lb, about 69.998 kg, yet
        // exactly 70.0 is expected, so the result is rounded.
        note(0x181D, 0x2A9D, b(1, 0x48, 0x3C));
        assertEquals(70.0, one("m").getDouble("v"), 0);
        // SpO2 0x0061 = 97. The pulse 0x07FF is NaN and is left out of the event.
        note(0x1822, 0x2A5F, b(0, 0x61, 0, 0xFF, 0x07));
        assertEquals("{\"t\":\"m\",\"kind\":\"spo2\",\"v\":97,\"k\":\"ble\"}", one("m").toString());
        int n = all("m").size();
        // With SpO2 itself NaN, no measurement is emitted.
        note(0x1822, 0x2A5F, b(0, 0xFF, 0x07, 0x48, 0));
        assertEquals(n, all("m").size());
    }

    @Test public void probe() throws Exception {
        connect("00:00:00:00:00:13", "probe", svc(0x180A, 0x2A29, R, "Acme"),
                svc("0000fee0-0000-1000-8000-00805f9b34fb", 0xFEE1, R | W, "hello", 0xFEE2, R | N, b(1, 2, 0xFF), 0xFEE3, N, null));
        // Probe mode reports no capabilities, even for a device with an information service.
        assertNull(one("caps"));
        assertEquals("Acme", one("info").getString("v"));
        // The chars events of the two services can come in either order, so the fee0 one is picked
        // by its svc field.
        JSONObject c = all("chars").get(0).getString("svc").startsWith("0000fee0") ? all("chars").get(0) : all("chars").get(1);
        // Property letters appear in R, W, N order.
        assertEquals("[{\"u\":\"0000fee1-0000-1000-8000-00805f9b34fb\",\"p\":\"RW\"},"
                + "{\"u\":\"0000fee2-0000-1000-8000-00805f9b34fb\",\"p\":\"RN\"},"
                + "{\"u\":\"0000fee3-0000-1000-8000-00805f9b34fb\",\"p\":\"N\"}]", c.getJSONArray("list").toString());
        List<JSONObject> v = all("val");
        // Only the two readable non-information characteristics give val events; manufacturer
        // 0x2A29 comes as info instead.
        assertEquals(2, v.size());
        assertEquals("hello", v.get(0).getString("txt"));
        assertEquals("0102ff", v.get(1).getString("hex"));
        // 01 02 FF is not kept as text, so txt is empty and hex carries the value.
        assertEquals("", v.get(1).getString("txt"));
        assertTrue(ts().endsWith("probeEnd"));
    }

    @Test public void ringLiveAndHistory() throws Exception {
        // the ring's days count back from the phone's today: keep the run clear of midnight
        long left = Ring.midnight(Calendar.getInstance(), -1).getTimeInMillis() - System.currentTimeMillis();
        // Sleeps in real time, because the midnight check uses the real system clock.
        if (left < 60_000) Thread.sleep(left + 1000);
        // With both ring services present, "ring" is the only capability.
        connect("00:00:00:00:00:14", "hr", svc(RING, RX, W, null, TX, N, null), svc(RING2, CMD2, W, null, TX2, N, null));
        assertEquals("[\"ring\"]", one("caps").getJSONArray("list").toString());
        // Within two seconds the ring sync has started.
        idle(2000);
        assertNotNull(one("sync"));
        ShadowBluetoothGatt sg = shadowOf(g);
        int hrAsks = 0;
        // Answers the ring's commands by the opcode in the latest written bytes, for up to 30
        // rounds or until a hist event arrives. The first 0x43 gets a steps reply, 0x04D2 = 1234
        // steps. The second 0x15 gets a two-part reply holding 72 and 75, and other requests get a
        // 0xFF reply. 0xBC is answered on the second service with one night of sleep stages.
        for (int i = 0; i < 30 && one("hist") == null; i++) {
            byte[] w = sg.getLatestWrittenBytes();
            int op = w[0] & 0xFF;
            if (op == 0x43) note(RING, TX, w[1] == 0 ? f16(0x43, 0x26, 0x12, 0x15, 0, 0, 1, 0, 0, 0xD2, 0x04) : f16(0x43, 0xFF));
            else if (op == 0x15 && hrAsks++ == 1) { note(RING, TX, f16(0x15, 0, 2)); note(RING, TX, f16(0x15, 1, 0, 0, 0, 0, 72, 75)); }
            else if (op == 0x15) note(RING, TX, f16(0x15, 0xFF));
            else if (op == 0xBC) // one night: 23:00 to 07:00, light 200, deep 120, rem 100, awake 60
                note(RING2, TX2, Ring.big(0x27, 1, 0, 12, 0x64, 0x05, 0xA4, 0x01, 2, 200, 3, 120, 4, 100, 5, 60));
            // Runs posted work without moving the clock, so Ble can write its next command.
            shadowOf(Looper.getMainLooper()).idle();
        }
        JSONObject h = one("hist");
        Calendar now = Calendar.getInstance();
        assertEquals("{\"2026-12-15\":1234}", h.getJSONObject("steps").toString());
        // The two heart-rate values are filed under the day Ring.midnight(now, 1) gives.
        assertEquals("[72,75]", h.getJSONObject("hr").getJSONArray(Ring.ymd(Ring.midnight(now, 1))).toString());
        // Sleep is filed under the day the night ends. 23:00 to 07:00 is 480 minutes, which
        // matches the stage totals 200 + 120 + 100 + 60.
        JSONObject n = h.getJSONObject("sleep").getJSONObject(Ring.ymd(now));
        assertEquals(Ring.ymd(Ring.midnight(now, 1)) + "T23:00", n.getString("a"));
        assertEquals(Ring.ymd(now) + "T07:00", n.getString("b"));
        assertEquals(480, n.getInt("min"));
        assertEquals(120, n.getInt("deep"));
        // Once history is done, the ring is put into live mode with Ring.cmd(0x69, 1, 1), and its
        // replies give hr events.
        assertArrayEquals(Ring.cmd(0x69, 1, 1), sg.getLatestWrittenBytes());
        note(RING, TX, f16(0x69, 1, 0, 70));
        assertEquals(70, one("hr").getInt("bpm"));
        idle(3000);
        // After three seconds live mode switches to the command ending in 3, whose replies are
        // reported as spo2 measurements.
        assertArrayEquals(Ring.cmd(0x69, 1, 3), sg.getLatestWrittenBytes());
        note(RING, TX, f16(0x69, 3, 0, 97));
        assertEquals("spo2", one("m").getString("kind"));
        // A live reply with 1 in its third byte raises the ringworn warning instead of a reading.
        note(RING, TX, f16(0x69, 3, 1, 0));
        assertEquals("ringworn", one("warn").getString("e"));
        // The 0x73 reply carries battery 55 and a charging flag of 1.
        note(RING, TX, f16(0x73, 0x0C, 55, 1));
        assertEquals(55, one("bat").getInt("v"));
        assertTrue(one("bat").getBoolean("charging"));
        // Closing writes Ring.liveStop() to the ring before the GATT is closed.
        Ble.close(app);
        assertArrayEquals(Ring.liveStop(), sg.getLatestWrittenBytes());
        assertTrue(sg.isClosed());
    }

    @Test public void classicFindPairBonded() throws Exception {
        BluetoothDevice d = ad.getRemoteDevice("00:00:00:00:00:21");
        Ble.find(app, 1000, out);
        // the end of a discovery cancelled before this one started does not end it
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        // Class 0x240404 is expected to show as cls "0404" with audio true; the RSSI comes from
        // the short extra.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d)
                .putExtra(BluetoothDevice.EXTRA_CLASS, new BluetoothClass(0x240404)).putExtra(BluetoothDevice.EXTRA_RSSI, (short) -50));
        // A sighting with no class, name or RSSI; no event is expected for it.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE,
                ad.getRemoteDevice("00:00:00:00:00:22")));
        // The same device again, now with its name: a second cfound carries "Buds", while findEnd
        // still counts one device.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d)
                .putExtra(BluetoothDevice.EXTRA_NAME, "Buds"));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cfound cfound findEnd", ts());
        assertEquals("{\"t\":\"cfound\",\"id\":\"00:00:00:00:00:21\",\"name\":\"\",\"cls\":\"0404\",\"audio\":true,"
                + "\"rssi\":-50,\"bonded\":false,\"k\":\"ble\"}", ev.get(0).toString());
        assertEquals("Buds", ev.get(1).getString("name"));
        assertEquals(1, one("findEnd").getInt("n"));
        ev.clear();
        // Lets createBond succeed in the shadow, so the bond-state broadcasts below follow a real
        // request.
        shadowOf(d).setCreatedBond(true);
        Ble.pair(app, "00:00:00:00:00:21", out);
        // Bond-state changes give bonding, then bonded. An A2DP connection gives an event with p
        // "a2dp", and the battery broadcast gives v 64.
        for (int s : new int[]{BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED})
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, d)
                    .putExtra(BluetoothDevice.EXTRA_BOND_STATE, s));
        app.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, d)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
        app.sendBroadcast(new Intent("android.bluetooth.device.action.BATTERY_LEVEL_CHANGED").putExtra(BluetoothDevice.EXTRA_DEVICE, d)
                .putExtra("android.bluetooth.device.extra.BATTERY_LEVEL", 64));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("bonding", ev.get(0).getString("s"));
        assertEquals("bonded", ev.get(1).getString("s"));
        assertEquals("a2dp", ev.get(2).getString("p"));
        assertEquals(64, ev.get(3).getInt("v"));
        shadowOf(d).setName("Buds");
        shadowOf(d).setBluetoothClass(new BluetoothClass(0x240404));
        shadowOf(d).setUuids(new ParcelUuid[]{new ParcelUuid(u(0x110B))});
        shadowOf(d).setBatteryLevel(64);
        shadowOf(ad).setBondedDevices(Collections.singleton(d));
        // bonded returns JSON text whose list describes each bonded device from its name, class,
        // UUIDs and battery level.
        JSONObject o = new JSONObject(Ble.bonded(app)).getJSONArray("list").getJSONObject(0);
        assertEquals("{\"id\":\"00:00:00:00:00:21\",\"name\":\"Buds\",\"type\":0,\"cls\":\"0404\","
                + "\"uuids\":[\"0000110b-0000-1000-8000-00805f9b34fb\"],\"audio\":\"\",\"bat\":64}", o.toString());
        // With the adapter off, the bonded list is empty.
        shadowOf(ad).setEnabled(false);
        assertEquals(0, new JSONObject(Ble.bonded(app)).getJSONArray("list").length());
    }

    @Test public void ieee11073Numbers() {
        // An SFLOAT is little-endian, with a signed 4-bit exponent in the top nibble and a signed
        // 12-bit mantissa. 0xF572 has exponent -1 and mantissa 0x572 = 1394, giving 139.4.
        assertEquals(139.4, Ble.Ieee11073.sfloat(b(0x72, 0xF5), 0), 1e-9);
        assertEquals(-1, Ble.Ieee11073.sfloat(b(0xFF, 0x0F), 0), 0);       // mantissa 0xFFF = -1
        // 0x207D has exponent 2 and mantissa 125, giving 12500.
        assertEquals(12500, Ble.Ieee11073.sfloat(b(0x7D, 0x20), 0), 1e-9);
        // The special mantissas 0x7FE to 0x802 with exponent 0 all decode to NaN.
        for (int m : new int[]{0x7FE, 0x7FF, 0x800, 0x801, 0x802})
            assertTrue(Double.isNaN(Ble.Ieee11073.sfloat(b(m & 0xFF, m >> 8), 0)));
        // The largest ordinary mantissas: 0x7FD = 2045, and 0x803 read as -2045.
        assertEquals(0x7FD, Ble.Ieee11073.sfloat(b(0xFD, 0x07), 0), 0);
        assertEquals(-0x7FD, Ble.Ieee11073.sfloat(b(0x03, 0x08), 0), 0);
        // A FLOAT has a signed 8-bit exponent in the top byte and a signed 24-bit mantissa.
        // 0xFF000172 is 370 × 10^-1 = 37.0.
        assertEquals(37.0, Ble.Ieee11073.float32(b(0x72, 0x01, 0x00, 0xFF), 0), 1e-9);
        // 0xFEFFFFFE has mantissa -2 and exponent -2, giving -0.02.
        assertEquals(-2e-2, Ble.Ieee11073.float32(b(0xFE, 0xFF, 0xFF, 0xFE), 0), 1e-12);
        // The special 24-bit mantissas, such as 0x7FFFFF and 0x800002, decode to NaN, while
        // 0x7FFFFD is still an ordinary number.
        assertTrue(Double.isNaN(Ble.Ieee11073.float32(b(0xFF, 0xFF, 0x7F, 0), 0)));
        assertTrue(Double.isNaN(Ble.Ieee11073.float32(b(0x02, 0x00, 0x80, 0), 0)));
        assertEquals(0x7FFFFD, Ble.Ieee11073.float32(b(0xFD, 0xFF, 0x7F, 0), 0), 0);
    }
}
