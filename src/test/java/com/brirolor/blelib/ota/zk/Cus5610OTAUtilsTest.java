/*
 * Runs startOTA against a simulated watch that connects in DFU mode. It checks that each file
 * reaches the watch under the slot number its bin entry gives, and checks the progress and finish
 * callbacks. It also checks that a refused start or a missing file ends in OTAError. A second test
 * scripts the watch's OTA replies itself and timestamps the data packets to check how far apart
 * they are. Rig.init resets the simulated stack, so each test starts with a fresh watch and an
 * empty shared event list ev.
 */
package com.brirolor.blelib.ota.zk;

import static com.brirolor.blelib.bledata.Rig.ev;
import static org.junit.Assert.*;

import android.app.Application;

import com.brirolor.blelib.WriteCommandToBle;
import com.brirolor.blelib.bean.OtaBean;
import com.brirolor.blelib.bean.OtaUpdateInfo;
import com.brirolor.blelib.bluetooth.BleManager2;
import com.brirolor.blelib.bledata.Rig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Cus5610OTAUtilsTest {
    /**
     * Writes n patterned bytes into the app's files directory under name and returns them for
     * comparison. The pattern mixes in n, so files of different lengths hold different bytes.
     */
    private static byte[] file(Application a, String name, int n) throws Exception {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (i * 31 + n);
        try (FileOutputStream o = new FileOutputStream(new File(a.getFilesDir(), name))) {
            o.write(b);
        }
        return b;
    }

    /** A watch in DFU mode takes each file over the DFU service, then reboots; a refused start ends in OTAError. */
    @Test public void startOtaFinishesOrFails() throws Exception {
        Application a = Rig.init();
        Rig.Watch w = new Rig.Watch(true);
        w.connect();
        // Connecting in DFU mode is expected to leave the manager with an MTU of 450 and DFU mode
        // set before any OTA starts.
        assertEquals(450, BleManager2.getInstance().getMtu());
        assertTrue(BleManager2.getInstance().isDfuMode());
        w.answerOta("5612", 256, 2);
        byte[] main = file(a, "main.bin", 1000), res = file(a, "res.bin", 300);
        // The bin entries put main.bin in slot 1 and res.bin in slot 3. The file list comes in the
        // opposite order and names res.bin by a bare name but main.bin by a full path, yet both
        // must arrive in their slots.
        List<OtaUpdateInfo.BinListBean> bins = Arrays.asList(new OtaUpdateInfo.BinListBean("main.bin", 1), new OtaUpdateInfo.BinListBean("res.bin", 3));
        List<OtaBean> files = Arrays.asList(new OtaBean("res.bin", "res.bin"), new OtaBean("main.bin", a.getFilesDir() + "/main.bin"));
        ev.clear();
        WriteCommandToBle.startOTA(bins, files, Rig.spy(Cus5610OTAUtils.Callback.class));
        Rig.run(1000);
        assertArrayEquals(main, w.got.get(1).toByteArray());
        assertArrayEquals(res, w.got.get(3).toByteArray());
        assertEquals("OTAFinish", ev.get(ev.size() - 1));
        // Progress for the 1300 bytes of both files ends at 99, and OTAFinish stands in for 100.
        assertEquals("[progress 39, progress 76, progress 99, OTAFinish]", ev.toString());
        byte[] last = w.ota.get(w.ota.size() - 1);
        assertEquals(4, last[3]);

        ev.clear();
        // With the watch set to fail, OTAError is the only event: no progress is reported first.
        w.fail = 1;
        WriteCommandToBle.startOTA(bins, files, Rig.spy(Cus5610OTAUtils.Callback.class));
        Rig.run(1000);
        assertEquals(Arrays.asList("OTAError"), ev);
        ev.clear();
        // The bins ask for main.bin but only res.bin is given. OTAError is expected without
        // running the looper, so the mismatch is caught before anything is sent.
        WriteCommandToBle.startOTA(bins, Arrays.asList(files.get(0)), Rig.spy(Cus5610OTAUtils.Callback.class));
        assertEquals(Arrays.asList("OTAError"), ev);
    }

    /** Data packets go out the interval apart that the watch asked for (50 ms here). */
    @Test public void packetsKeepTheWatchInterval() throws Exception {
        Application a = Rig.init();
        Rig.Watch w = new Rig.Watch(true);
        w.connect();
        file(a, "m.bin", 1000);
        List<Long> t = new java.util.ArrayList<>();
        // Replaces the scripted OTA answers. Frames starting 0xD6 are data packets and are only
        // timestamped. The command with 1 in its fourth byte gets the reply that sets the packet
        // interval, and commands 2 and 3 get a plain acknowledgement.
        w.onOta = v -> {
            if (v[0] == (byte) 0xD6) t.add(android.os.SystemClock.uptimeMillis());
            else if (v[3] == 1) w.notify("5612", Rig.b(0xD5, v[1], v[2], 0x81, 0, 0, 0, 6, 0, 101, 0, 50, 8, 1, 0));
            else if (v[3] <= 3) w.notify("5612", Rig.b(0xD5, v[1], v[2], 0x80 | v[3], 0, 0, 0, 0, 0));
        };
        WriteCommandToBle.startOTA(Arrays.asList(new OtaUpdateInfo.BinListBean("m.bin", 1)), Arrays.asList(new OtaBean("m.bin", "m.bin")), Rig.spy(Cus5610OTAUtils.Callback.class));
        Rig.run(2000);
        assertEquals("OTAFinish", ev.get(ev.size() - 1));
        // The 1000-byte file goes out as ten data packets, each at least 50 ms after the one
        // before on the looper's clock.
        assertEquals(10, t.size());
        for (int i = 1; i < t.size(); i++) assertTrue(t.get(i) - t.get(i - 1) >= 50);
    }
}
