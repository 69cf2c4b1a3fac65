/*
 * Pins the byte layout that buildPacket and buildResponse produce for protocol version 1, before
 * any checksum is added.
 */
package com.brirolor.blelib.bledata;

import static com.brirolor.blelib.bledata.Rig.b;
import static com.brirolor.blelib.bledata.Rig.hex;
import static org.junit.Assert.*;

import com.brirolor.blelib.BleDeviceConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BleProtocolTest {
    /** Packet layout: 0xDF, length of the rest, command, protocol version, sub-command, payload length, payload. */
    @Test public void packetLayout() {
        BleDeviceConfig.PROTOCOL_VERSION = 1;
        // The length 8 counts command, version, sub, the two payload-length bytes and three
        // payload bytes.
        assertEquals(hex(b(0xDF, 0, 8, 2, 1, 5, 0, 3, 7, 8, 9)), hex(BleProtocol.buildPacket((byte) 2, (byte) 5, b(7, 8, 9))));
        // A null payload writes a zero payload length and nothing after it.
        assertEquals(hex(b(0xDF, 0, 5, 11, 1, 1, 0, 0)), hex(BleProtocol.buildPacket((byte) 11, (byte) 1, null)));
        // buildResponse starts with 0xFD and writes its status as two bytes, so 0x1FF becomes 1,
        // 0xFF.
        assertEquals(hex(b(0xFD, 0, 6, 4, 1, 1, 0, 1, 0xFF)), hex(BleProtocol.buildResponse((byte) 4, (byte) 1, 0x1FF)));
        // Puts the static version back to 0 for later tests.
        BleDeviceConfig.PROTOCOL_VERSION = 0;
    }
}
