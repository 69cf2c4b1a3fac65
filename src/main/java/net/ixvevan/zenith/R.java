package net.ixvevan.zenith;

public final class R {
    private R() {}
    public static final class mipmap  { public static int ic_launcher = 0x7f0c0000, ic_launcher_fg = 0x7f0c0001; private mipmap() {} }
    public static final class drawable{ public static int ic_stat     = 0x7f07006c;                              private drawable() {} }
    public static final class color   { public static int ic_bg       = 0x7f05003e;                              private color() {} }
    public static final class string  { public static int app_name = 0x7f0d001c; private string() {} }
    public static final class xml     { public static int voice_interaction = 0x7f100000; private xml() {} }
}
