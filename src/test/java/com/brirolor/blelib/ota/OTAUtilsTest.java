package com.brirolor.blelib.ota;

import static com.brirolor.blelib.bledata.Rig.ev;
import static org.junit.Assert.*;

import com.brirolor.blelib.WriteCommandToBle;
import com.brirolor.blelib.bledata.Rig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class OTAUtilsTest {
    /** A watch face goes over the 1106 OTA service in CRC-checked groups; a failed group ends in OTAError. */
    @Test public void pushDialFinishesOrFails() throws Exception {
        Rig.init();
        Rig.Watch w = new Rig.Watch(false);
        w.connect();
        w.answerOta("1107", 20, 2);
        byte[] dial = new byte[50];
        for (int i = 0; i < dial.length; i++) dial[i] = (byte) (i * 7);
        ev.clear();
        WriteCommandToBle.pushDial(dial, Rig.spy(OTAUtils.Callback.class));
        Rig.run(6000);
        assertArrayEquals(dial, w.got.get(1).toByteArray());
        assertEquals(Arrays.asList("progress 0", "progress 50", "progress 75", "OTAFinish"), ev);
        assertEquals(5, w.ota.get(0)[1]);
        assertTrue(w.ota.size() > 5);

        // back on the protocol channel after the push: the device-info query of the handshake goes again
        assertEquals(2, w.frames.stream().filter(f -> f[0] == (byte) 0xDF && f[4] == 0).count());
        ev.clear();
        w.fail = 2;
        WriteCommandToBle.pushDial(dial, Rig.spy(OTAUtils.Callback.class));
        Rig.run(6000);
        assertEquals(Arrays.asList("progress 0", "progress 50", "OTAError"), ev);
    }
}
