package com.brirolor.blelib;

/** The app's resources the library uses (same ids as net.ixvevan.zenith.R). */
public final class R {
    private R() {}
    public static final class mipmap { public static int ic_launcher = 0x7f0c0000; private mipmap() {} }
    public static final class string { public static int app_name = 0x7f0d001c; private string() {} }
}
