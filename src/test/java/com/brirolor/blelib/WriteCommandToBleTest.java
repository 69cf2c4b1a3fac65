/*
 * Checks the exact bytes the library writes for a series of commands to a fake watch. After
 * binding, it builds the expected frames with Rig.packet and compares them in order with the
 * frames the watch reassembled from its writes. It also checks that no raw chunk exceeds 20 bytes
 * and that the chunks add up to the frames' total size. Finally, it checks that the unbind ACK
 * clears the stored bind code and drops the link.
 */
package com.brirolor.blelib;

import static com.brirolor.blelib.bledata.Rig.ev;
import static com.brirolor.blelib.bledata.Rig.hex;
import static com.brirolor.blelib.bledata.Rig.packet;
import static org.junit.Assert.*;

import android.app.Application;

import com.brirolor.blelib.bean.DayWeatherBean;
import com.brirolor.blelib.bledata.BleDataProcessing;
import com.brirolor.blelib.bledata.Rig;
import com.brirolor.blelib.listener.OnBindDeviceListener;
import com.brirolor.blelib.util.PrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WriteCommandToBleTest {
    /**
     * Keeps the low byte of each int, so 0xE8 and 232 give the same byte.
     */
    private static byte[] b(int... v) {
        byte[] r = new byte[v.length];
        for (int i = 0; i < v.length; i++) r[i] = (byte) v[i];
        return r;
    }

    private static byte[] cat(byte[]... p) {
        java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
        for (byte[] x : p) o.write(x, 0, x.length);
        return o.toByteArray();
    }

    /** Each command reaches the watch as buildPacket's bytes with the checksum, in writes of at most MTU - 3. */
    @Test public void commandsReachTheWatch() throws Exception {
        Application a = Rig.init();
        Rig.Watch w = new Rig.Watch(false);
        w.connect();
        // Binding stores an eight-character code; its bytes must appear among the frames as
        // command 8, sub 0.
        String code = (String) PrefsUtil.get(a, "device_bind_code", "");
        assertEquals(8, code.length());
        List<String> sent = new ArrayList<>();
        for (byte[] f : w.frames) sent.add(hex(f));
        assertTrue(sent.contains(hex(packet(8, 0, code.getBytes()))));

        // Clears what binding produced, so only the commands below are counted.
        w.frames.clear();
        w.chunks.clear();
        w.replies.clear();
        BleDataProcessing.getInstance().setOnBindDeviceListener(Rig.spy(OnBindDeviceListener.class));
        WriteCommandToBle.setTargetStep(10000);
        WriteCommandToBle.setTimeZone(-8);
        WriteCommandToBle.setDeviceTime();
        // The timestamp 0x01020304 shows up as payload bytes 1, 2, 3, 4 in both expected message
        // frames.
        WriteCommandToBle.sendMessage(1, 0x01020304L, "app", "T", "hello");
        // A 600-character text; the expected frame keeps only 488 bytes of it, and its length
        // bytes 1, 0xE8 read as 256 + 232 = 488.
        char[] x = new char[600];
        Arrays.fill(x, 'x');
        WriteCommandToBle.sendMsgNewProtocol(1, 2, 0x01020304L, "app", "T", new String(x));
        DayWeatherBean wb = new DayWeatherBean();
        wb.setDataTime("2024-11-05");
        wb.setWeatherCode(3);
        wb.setAir(40);
        wb.setTemp(25);
        wb.setTempMax(28);
        wb.setTempMin(-5);
        wb.setGrndLevel(1013);
        wb.setHumidity(60);
        WriteCommandToBle.setTodayWeather(wb, "Oslo");
        WriteCommandToBle.syncTodayHistory();
        WriteCommandToBle.unbindDevice();
        // 500 ms of fake time lets the write queue send each packet after the watch ACKs the one
        // before.
        Rig.run(500);

        byte[] content = new byte[488];
        Arrays.fill(content, (byte) 'x');
        // The time payload depends on the clock, so it is copied from the third frame. Index 9 is
        // the first payload byte because withSum puts the checksum at index 3 ahead of eight
        // header bytes.
        byte[] time = Arrays.copyOfRange(w.frames.get(2), 9, 13);
        List<String> want = Arrays.asList(
                hex(packet(2, 5, b(0, 0, 0x27, 0x10))),
                hex(packet(9, 0, b(1, 8))),
                hex(packet(2, 8, time)),
                hex(packet(10, 0, cat(b(0, 1, 1, 2, 3, 4, 3), "app".getBytes(), b(1, 'T', 0, 5), "hello".getBytes()))),
                hex(packet(10, 0, cat(b(0, 1, 1, 2, 3, 4, 2, 3), "app".getBytes(), b(1, 'T', 1, 0xE8), content))),
                hex(packet(5, 0, cat(b(49, 101, 3, 40, 0x59, 0x5C, 5, 3, 0xF5, 60), "Oslo".getBytes(StandardCharsets.UTF_8)))),
                hex(packet(1, 1, b(1))),
                hex(packet(8, 1, b(1))));
        List<String> got = new ArrayList<>();
        for (byte[] f : w.frames) got.add(hex(f));
        assertEquals(want, got);
        // The first time byte holds the year minus 2000 in its top six bits.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 2000, (time[0] & 0xFF) >> 2);
        int n = 0;
        for (byte[] c : w.chunks) {
            assertTrue(c.length <= 20);
            n += c.length;
        }
        // Each hex string has two characters per byte, so half its length is the frame size; every
        // frame byte must arrive in exactly one chunk.
        assertEquals(n, want.stream().mapToInt(s -> s.length() / 2).sum());
        // More than 30 chunks shows that the long frames were split across many writes.
        assertTrue(w.chunks.size() > 30);
        // the unbind's ACK drops the bind code and the link
        assertEquals("", PrefsUtil.get(a, "device_bind_code", ""));
        assertEquals(Arrays.asList("onUnbindSuccess"), ev);
        assertFalse(BleManager.getInstance().isConnect());
    }
}
