/*
 * Runs the library's whole connection lifecycle against the Rig's fake watch under Robolectric.
 * The scan finds the one advertised device and then times out, and the connect's handshake both
 * binds the watch and reports its battery. An explicit battery request and a disconnect follow.
 * Each phase clears Rig.ev and checks, in order, the listener calls the spies logged.
 */
package com.brirolor.blelib;

import static com.brirolor.blelib.bledata.Rig.MAC;
import static com.brirolor.blelib.bledata.Rig.ev;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanResult;

import com.brirolor.blelib.bledata.BleDataProcessing;
import com.brirolor.blelib.bledata.Rig;
import com.brirolor.blelib.listener.BleScanListener;
import com.brirolor.blelib.listener.ConnectStateListener;
import com.brirolor.blelib.listener.OnDataChangeListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BleManagerTest {
    /** Init, scan, connect by address (handshake and bind), battery, disconnect. */
    @Test public void scanConnectBatteryDisconnect() throws Exception {
        Application a = Rig.init();
        Rig.Watch w = new Rig.Watch(false);
        // One advertisement with RSSI -50, so the scan has exactly one result to report.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(new ScanResult(w.dev, null, -50, 0));
        BleManager m = BleManager.getInstance();
        m.scan(Rig.spy(BleScanListener.class));
        Rig.run(0);
        assertTrue(m.isScanning());
        assertEquals(Arrays.asList("onScanStarted true", "onLeScan " + MAC + " ScanResult"), ev);
        // Advancing 15 s of fake time lets the scan end by itself; onScanFinished is then the
        // third logged event.
        Rig.run(15000);
        assertFalse(m.isScanning());
        assertEquals("onScanFinished", ev.get(2));

        ev.clear();
        m.addConnectStateListener(Rig.spy(ConnectStateListener.class));
        BleDataProcessing.getInstance().setOnDataChangeListener(Rig.spy(OnDataChangeListener.class));
        w.connect();
        assertTrue(m.isConnect());
        assertEquals("W7", m.getDeviceName());
        // The 85 matches the value Rig gives 2a19 in service 18ac, and the 90 matches the reply to
        // command 8 that Rig.Watch.link queues.
        assertEquals(Arrays.asList("onStartConnect", "deviceBattery 85", "deviceBattery 90", "onConnectSuccess"), ev);
        assertTrue(Rig.Watch.saved(a));
        // The version comes from the handshake reply, whose frames are built with version byte 1.
        assertEquals(1, BleDeviceConfig.PROTOCOL_VERSION);
        assertFalse(com.brirolor.blelib.bluetooth.BleManager2.getInstance().isDfuMode());

        ev.clear();
        // The 77 expected below matches the value Rig gives 2a19 in service 180f.
        m.requestBattery();
        Rig.run(0);
        assertEquals(Arrays.asList("deviceBattery 77"), ev);

        m.disconnectDevice();
        Rig.run(0);
        assertFalse(m.isConnect());
        // ev still holds the battery event at index 0, so index 1 is the first event logged after
        // disconnectDevice.
        assertEquals("onDisConnected", ev.get(1));
    }
}
