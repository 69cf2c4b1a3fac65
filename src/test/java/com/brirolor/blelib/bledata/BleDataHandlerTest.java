/*
 * Feeds frames to the library as the watch would and checks both directions: the listener calls
 * the parser makes, and the ACK or command frames it writes back. connected() gives each test a
 * bound watch with spy listeners on every callback and an empty event log and frame list. The
 * tests cover normal traffic, corrupt or overlong input, and how the write queue waits for ACKs
 * and times out.
 */
package com.brirolor.blelib.bledata;

import static com.brirolor.blelib.bledata.Rig.ev;
import static com.brirolor.blelib.bledata.Rig.frame;
import static com.brirolor.blelib.bledata.Rig.hex;
import static org.junit.Assert.*;

import com.brirolor.blelib.BleDeviceConfig;
import com.brirolor.blelib.WriteCommandToBle;
import com.brirolor.blelib.bean.DeviceFunBean;
import com.brirolor.blelib.listener.OnBindDeviceListener;
import com.brirolor.blelib.listener.OnDataChangeListener;
import com.brirolor.blelib.listener.OnFindPhoneListener;
import com.brirolor.blelib.listener.OnRemoteCameraListener;
import com.brirolor.blelib.listener.OnSettingResultListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BleDataHandlerTest {
    private static final byte D0 = 49, D1 = 101; // 2024-11-05

    private static byte[] b(int... v) {
        byte[] r = new byte[v.length];
        for (int i = 0; i < v.length; i++) r[i] = (byte) v[i];
        return r;
    }

    /**
     * ev and frames are cleared after connecting, so the handshake's traffic is not counted.
     */
    private static Rig.Watch connected() throws Exception {
        Rig.init();
        Rig.Watch w = new Rig.Watch(false);
        w.connect();
        BleDataProcessing p = BleDataProcessing.getInstance();
        p.setOnDataChangeListener(Rig.spy(OnDataChangeListener.class));
        p.setOnFindPhoneListener(Rig.spy(OnFindPhoneListener.class));
        p.setOnRemoteCameraListener(Rig.spy(OnRemoteCameraListener.class));
        p.setOnBindDeviceListener(Rig.spy(OnBindDeviceListener.class));
        p.setOnSettingResultListener(Rig.spy(OnSettingResultListener.class));
        ev.clear();
        w.frames.clear();
        return w;
    }

    /** Frames from the watch, sent in 20-byte notifications, reach the listeners and are ACKed. */
    @Test public void framesReachListeners() throws Exception {
        Rig.Watch w = connected();
        DeviceFunBean f = BleDeviceConfig.deviceFun;
        // These feature values come from the handshake reply that Rig.Watch.link queues for
        // command 0.
        assertTrue(f.isHaveGSenor() && f.isHaveHr() && f.isSupportOta());
        assertEquals(2, f.getGSenorFun());
        assertEquals(1, f.getStepSetting());

        // Traced against the expected JSON: 3, 0xE8 gives 1000 steps, 2, 0xBC gives 700 distance,
        // and the last byte gives 50 calories.
        w.send(frame(0xDF, 4, 1, 1, b(D0, D1, 0, 1, 0, 0, 3, 0xE8, 0, 0, 2, 0xBC, 0, 0, 0, 50)));
        // 5, 0x64 gives startTime 1380 and 1, 0xA4 gives endTime 420, followed by deep 120, light
        // 200 and awake 10, as in the expected sleep result.
        w.send(frame(0xDF, 4, 1, 4, b(D0, D1, 0, 1, 5, 0x64, 1, 0xA4, 0, 120, 0, 200, 0, 10)));
        // The second record, at 0x0E11, does not appear in the expected heart-rate list; only the
        // 3600 s (0x0E10) record with rate 72 is reported.
        w.send(frame(0xDF, 3, 1, 0, b(D0, D1, 0, 2, 0, 0, 0x0E, 0x10, 1, 0, 0, 72, 0, 0, 0x0E, 0x11, 1, 0, 0, 20)));
        w.send(frame(0xDF, 3, 1, 1, b(D0, D1, 0, 1, 0, 0, 0x0E, 0x10, 2, 0, 120, 80)));
        w.send(frame(0xDF, 3, 1, 2, b(D0, D1, 0, 1, 0, 0, 0x0E, 0x10, 1, 0, 0, 98)));
        w.send(frame(0xDF, 17, 1, 0, b(64)));
        // A 0xFD frame reaches onSettingResult with command sub 5 and status 0, and it is the one
        // frame here that gets no ACK.
        w.send(frame(0xFD, 2, 1, 5, b(0)));
        w.send(frame(0xDF, 7, 1, 0, b(1)));
        w.send(frame(0xDF, 7, 1, 1, b(1)));
        w.send(frame(0xDF, 7, 1, 2, b(1)));
        // Reports battery 50 and, once ACKed, leads the library to write a command 9 frame.
        w.send(frame(0xDF, 8, 1, 0, b(3, 50)));
        Rig.run(100);
        assertEquals(Arrays.asList(
                "onDayStepChange {\"date\":\"2024-11-05\",\"hourDataList\":[{\"time\":0,\"step\":1000,\"distance\":700,\"calorie\":50}]}",
                "onSleepResultChange [{\"awakeUpMin\":10,\"date\":\"2024-11-05\",\"deepSleepMin\":120,\"endTime\":420,\"lightSleepMin\":200,\"sleepTime\":330,\"startTime\":1380}]",
                "onHRChange {\"date\":\"2024-11-05\",\"hrDataList\":[{\"timeSeconds\":3600,\"mode\":1,\"heartRate\":72}]}",
                "onBPChange {\"date\":\"2024-11-05\",\"bpDataList\":[{\"timeSeconds\":3600,\"mode\":2,\"bpH\":120,\"bpL\":80}]}",
                "onBOChange {\"date\":\"2024-11-05\",\"boDataList\":[{\"timeSeconds\":3600,\"mode\":1,\"bloodOxygen\":98}]}",
                "deviceBattery 64",
                "onSettingResult 5 0",
                "onFindPhone", "onOpenCamera", "onTakePicture", "onRefuse", "deviceBattery 50"), ev);
        // ten ACKs, then the time zone the bind frame asks for
        assertEquals(11, w.frames.size());
        // Ten ACKs for the ten 0xDF frames sent above; the 0xFD frame needs none.
        for (int i = 0; i < 10; i++) assertEquals((byte) 0xFD, w.frames.get(i)[0]);
        // Index 4 is the command byte, because of the checksum inserted at index 3.
        assertEquals(9, w.frames.get(10)[4]);
        // The first ACK answers command 4, sub 1 with status 0.
        assertEquals(hex(Rig.withSum(BleProtocol.buildResponse((byte) 4, (byte) 1, 0))), hex(w.frames.get(0)));
    }

    /** A bad checksum gets a failure ACK and no parse; a chunk past the declared length drops the frame. */
    @Test public void badFramesAreDropped() throws Exception {
        Rig.Watch w = connected();
        byte[] bad = frame(0xDF, 17, 1, 0, b(64));
        // Index 3 is the checksum itself, so incrementing it makes the frame's sum check fail.
        bad[3]++;
        w.send(bad);
        Rig.run(0);
        // The failure ACK carries sub 0 and status 3.
        assertEquals(hex(Rig.withSum(BleProtocol.buildResponse((byte) 17, (byte) 0, 3))), hex(w.frames.get(0)));
        // the next frame, of another length, starts afresh
        w.send(frame(0xDF, 17, 1, 0, b(0, 66)));
        Rig.run(0);
        assertEquals(Arrays.asList("deviceBattery 66"), ev);
        ev.clear();
        byte[] ok = frame(0xDF, 17, 1, 0, b(65));
        // With mtu 4, the first 4 bytes of ok open a frame. The 8 zero bytes then run past its
        // declared length, so that partial frame is dropped and the whole send that follows parses
        // on its own.
        w.mtu = 4;
        w.notify("2aac", Arrays.copyOf(ok, 4));
        w.notify("2aac", b(0, 0, 0, 0, 0, 0, 0, 0));
        w.send(ok);
        Rig.run(0);
        assertEquals(Arrays.asList("deviceBattery 65"), ev);
        // Three ACKs: the failure and one for each of the two good frames.
        assertEquals(3, w.frames.size());
    }

    /** The write queue holds each 0xDF packet until the watch's ACK, or 100 s. */
    @Test public void writeQueueWaitsForAck() throws Exception {
        Rig.Watch w = connected();
        // With ACKs off, the queue must hold each 0xDF packet after writing it.
        w.ack = false;
        WriteCommandToBle.findDevice();
        WriteCommandToBle.restoreFactory();
        Rig.run(1000);
        // Only findDevice has been written after 1000 ms; restoreFactory is still waiting.
        assertEquals(Arrays.asList(hex(Rig.packet(6, 0, b(1)))), Arrays.asList(hex(w.frames.get(0))));
        assertEquals(1, w.frames.size());
        // The watch's ACK for command 6, sub 0 releases the next queued packet, restoreFactory
        // (command 2, sub 9).
        w.send(frame(0xFD, 6, 1, 0, b(0)));
        Rig.run(0);
        assertEquals(hex(Rig.packet(2, 9, b(1))), hex(w.frames.get(1)));
        WriteCommandToBle.setCameraOpen();
        // 99 s is still short of the 100 s hold, so the camera packet stays queued behind the
        // unacknowledged restoreFactory.
        Rig.run(99000);
        assertEquals(2, w.frames.size());
        Rig.run(1000);
        WriteCommandToBle.setCameraOpen();
        Rig.run(0);
        // After the full 100 s the queue moves on, and the third frame written is the camera
        // command.
        assertEquals(hex(Rig.packet(6, 1, b(1))), hex(w.frames.get(2)));
    }
}
