package com.cyravia.blessed;

import java.util.Objects;

public class c_2 {
    private final String a_3;
    private final String b;

    /**
     * Default 23 holds until a negotiated MTU is set.
     */
    private int c = 23; // Default MTU on Android

    c_2(String address, String name) {
        this.a_3 = Objects.requireNonNull(address, "address is null");
        this.b = name;
    }

    /**
     * Get Maximum bytes that can be send in a single write operation.
     * @return the maximum number of bytes that can be sent
     */
    public int a(WriteType writeType) {
        Objects.requireNonNull(writeType, "writetype is null");
        switch (writeType) {
            case WITH_RESPONSE:
                // Fixed at 512, independent of the negotiated MTU.
                return 512;
            case SIGNED:
                // Signed writes lose 3 header bytes plus a 12-byte signature; an MTU of 23 gives
                // 8.
                return c - 15;
            default:
                // 3 bytes go to the ATT header; an MTU of 23 gives 20.
                return c - 3;
        }
    }

    /**
     * Get the MAC address of the Peripheral
     * @return address MAC address
     */
    public String a() {
        return a_3;
    }

    /**
     * Set the MTU for this Peripheral
     *
     * @param mtu mtu received
     */
    protected void a(int mtu) {
        this.c = mtu;
    }

    /**
     * Get the last applied MTU for this Peripheral
     * @return MTU
     */
    public int b() {
        return c;
    }

    public String c() {
        // Callers get "" instead of null when no name was given.
        if (b == null) {
            return "";
        }
        return b;
    }

}
