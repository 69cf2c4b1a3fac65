/*
 * Builds command packets for a wearable device and parses its replies into per-date step,
 * heart-rate and sleep maps. Short commands are 16 bytes ending in a byte checksum; long ones
 * carry a 6-byte header with length and CRC. Sync drives the order: each next() yields a request,
 * replies go to feed, or to feedBig for the sleep request, until END, then next() again until it
 * returns null.
 */
package net.ixvevan.zenith;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

final class Ring {
    private Ring() {}

    static final int NONE = -1;
    static final int OTHER = -2;
    static final int LIVE = 0x69;
    static final int LIVE_STOP = 0x6A;
    static final int SET_TIME = 1;
    static final int HR_LOG = 0x15;
    static final int NOTE = 0x73;
    static final int MORE = 0;
    static final int END = 1;
    static final int NOTE_BATTERY = 12;
    static final int BIG_SLEEP = 0x27;
    static final int STEPS = 0x43;
    static final int BATTERY = 0x03;
    static final int BIG = 0xBC;

    /**
     * Up to 15 values, each truncated to its low byte, with extras dropped; unused bytes stay 0
     * and byte 15 holds the sum of bytes 0–14 mod 256.
     */
    static byte[] cmd(int... b) {
        byte[] p = new byte[16];
        int sum = 0;
        for (int i = 0; i < b.length && i < 15; i++) {
            p[i] = (byte) b[i];
            sum += b[i] & 0xFF;
        }
        p[15] = (byte) (sum & 0xFF);
        return p;
    }

    /**
     * Two decimal digits packed as BCD, e.g. 25 → 0x25; only meaningful for 0–99.
     */
    static int bcd(int v) { return ((v / 10) << 4) | (v % 10); }

    /**
     * Calendar.MONTH counts from 0, hence the +1; the year is cut to two digits.
     */
    static byte[] setTime(Calendar t) {
        return cmd(SET_TIME,
                bcd(t.get(Calendar.YEAR) % 100),
                bcd(t.get(Calendar.MONTH) + 1),
                bcd(t.get(Calendar.DAY_OF_MONTH)),
                bcd(t.get(Calendar.HOUR_OF_DAY)),
                bcd(t.get(Calendar.MINUTE)),
                bcd(t.get(Calendar.SECOND)),
                1);
    }

    static byte[] askSteps(int day) {
        return cmd(STEPS, day, 15, 0, 0x5F, 1);
    }

    /**
     * Adding zone and DST offsets turns the instant into local wall-clock seconds, sent as 4
     * little-endian bytes; local midnight in UTC+2 becomes a multiple of 86400.
     */
    static byte[] askHr(Calendar midnight) {
        long t = midnight.getTimeInMillis()
                + midnight.get(Calendar.ZONE_OFFSET)
                + midnight.get(Calendar.DST_OFFSET);
        t /= 1000;
        return cmd(HR_LOG, (int) (t & 0xFF), (int) (t >> 8 & 0xFF),
                (int) (t >> 16 & 0xFF), (int) (t >> 24 & 0xFF));
    }

    static byte[] askSleep() { return big(BIG_SLEEP, 0xFF); }

    static byte[] liveStop() { return cmd(LIVE_STOP, 1, 0, 0); }

    /**
     * Layout: BIG marker, sub-command, 16-bit little-endian payload length, little-endian CRC of
     * the payload, then the payload, which is written first so the CRC can be taken over it.
     */
    static byte[] big(int sub, int... payload) {
        byte[] p = new byte[6 + payload.length];
        for (int i = 0; i < payload.length; i++) p[6 + i] = (byte) payload[i];
        int crc = crc16(Arrays.copyOfRange(p, 6, p.length));
        p[0] = (byte) BIG;
        p[1] = (byte) sub;
        p[2] = (byte) payload.length;
        p[3] = (byte) (payload.length >> 8);
        p[4] = (byte) crc;
        p[5] = (byte) (crc >> 8);
        return p;
    }

    /**
     * Reflected CRC-16 with polynomial 0xA001, initial 0xFFFF and no final XOR; an empty array
     * gives 0xFFFF.
     */
    static int crc16(byte[] data) {
        int r = 0xFFFF;
        for (byte b : data) {
            r ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                boolean bit = (r & 1) != 0;
                r >>>= 1;
                if (bit) r ^= 0xA001;
            }
        }
        return r & 0xFFFF;
    }

    /**
     * Works on a clone so the caller's calendar stays unchanged; days are subtracted first so
     * month and year roll over.
     */
    static Calendar midnight(Calendar now, int daysAgo) {
        Calendar c = (Calendar) now.clone();
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /**
     * Locale.ROOT keeps ASCII digits whatever the default locale.
     */
    static String ymd(Calendar c) {
        return String.format(Locale.ROOT, "%04d-%02d-%02d", c.get(Calendar.YEAR),
                c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    static String ymdhm(Calendar c) {
        return ymd(c) + String.format(Locale.ROOT, "T%02d:%02d",
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    static int unbcd(int b) { return ((b >> 4) & 0x0F) * 10 + (b & 0x0F); }

    /**
     * Handles one record per call; short packets give MORE and are skipped. Byte 1 of 0xFF means
     * no data, and 0xF0 marks a header whose byte 2 is zero when nothing follows.
     */
    static int steps(byte[] p, Map<String, Integer> out) {
        if (p.length < 16) return MORE;
        int day = p[1] & 0xFF;
        if (day == 0xFF) return NONE;
        if (day == 0xF0) return (p[2] & 0xFF) == 0 ? NONE : MORE;
        int month = unbcd(p[2] & 0xFF);
        int dom = unbcd(p[3] & 0xFF);
        int steps = (p[9] & 0xFF) | ((p[10] & 0xFF) << 8);
        if (month >= 1 && month <= 12 && dom >= 1 && dom <= 31) {
            // Byte 1 is read as a BCD two-digit year; counts from bytes 9–10 are summed because a
            // date can span several records. Invalid dates are skipped but still checked for the
            // end.
            String ymd = String.format(Locale.ROOT, "20%02d-%02d-%02d",
                    unbcd(day), month, dom);
            Integer cur = out.get(ymd);
            out.put(ymd, (cur == null ? 0 : cur) + steps);
        }
        // Finishes once byte 5 reaches byte 6 minus one.
        return (p[5] & 0xFF) >= (p[6] & 0xFF) - 1 ? END : MORE;
    }

    /**
     * One slot per 5 minutes of a day. size stays −1 until the index-0 header arrives, and until
     * then feed never returns END.
     */
    static final class HrLog {
        final int[] slot = new int[24 * 12];
        int size = -1;

        int feed(byte[] p) {
            if (p.length < 16) return MORE;
            int idx = p[1] & 0xFF;
            if (idx == 0xFF) return NONE;
            if (idx == 0) { size = p[2] & 0xFF; return size == 0 ? NONE : MORE; }
            // Packet 1 carries 9 values from byte 6 into slots 0–8; packet k≥2 carries 13 from
            // byte 2 starting at slot 9+(k−2)·13, so packet 2 fills 9–21; writes stop at the last
            // slot.
            int i = (idx == 1) ? 6 : 2;
            int s = (idx == 1) ? 0 : 9 + (idx - 2) * 13;
            for (; i < 15 && s < slot.length; i++, s++) slot[s] = p[i] & 0xFF;
            return (size > 0 && idx >= size - 1) ? END : MORE;
        }

        /**
         * Keeps nonzero slots that start at or before the given minute, packed together so their
         * times are lost; minutes=600 considers slots 0–120.
         */
        int[] values(int minutes) {
            int[] out = new int[slot.length];
            int n = 0;
            for (int i = 0; i < slot.length; i++)
                if (slot[i] > 0 && i * 5 <= minutes) out[n++] = slot[i];
            return Arrays.copyOf(out, n);
        }
    }

    static final class Night {
        String start, end;
        int min, light, deep, rem, awake;
    }

    /**
     * Byte 6 counts records, each [daysAgo, body length, start minute LE16, stop minute LE16,
     * (type, minutes) pairs]; types 2–5 feed light, deep, rem and awake. A body under 4 or one
     * past the end stops all parsing.
     */
    static void sleep(byte[] data, Calendar from, Map<String, Night> out) {
        if (data.length < 7 || (data[0] & 0xFF) != BIG || (data[1] & 0xFF) != BIG_SLEEP) return;
        int length = (data[2] & 0xFF) | ((data[3] & 0xFF) << 8);
        int end = Math.min(data.length, 6 + length);
        if (length < 2) return;
        int count = data[6] & 0xFF;
        int p = 7;
        for (int i = 0; i < count && p + 6 <= end; i++) {
            int daysAgo = data[p] & 0xFF;
            int body = data[p + 1] & 0xFF;
            int next = p + 2 + body;
            if (body < 4 || next > end) return;
            int start = (data[p + 2] & 0xFF) | ((data[p + 3] & 0xFF) << 8);
            int stop = (data[p + 4] & 0xFF) | ((data[p + 5] & 0xFF) << 8);
            Night n = new Night();
            for (int j = p + 6; j + 1 < next; j += 2) {
                int type = data[j] & 0xFF, m = data[j + 1] & 0xFF;
                if (type == 2) n.light += m;
                else if (type == 3) n.deep += m;
                else if (type == 4) n.rem += m;
                else if (type == 5) n.awake += m;
            }
            Calendar day = midnight(from, daysAgo);
            Calendar s = (Calendar) day.clone();
            Calendar e = (Calendar) day.clone();
            // Sleep crossing midnight looks like stop < start
            if (start > stop) start -= 1440;
            // Example: start 1380, stop 420 becomes start −60, so s is 23:00 the day before, e is
            // 07:00 and min is 480.
            s.add(Calendar.MINUTE, start);
            e.add(Calendar.MINUTE, stop);
            n.min = (int) ((e.getTimeInMillis() - s.getTimeInMillis()) / 60000);
            // Only durations between 0 and a day are kept; per end date, the longest night wins.
            if (n.min > 0 && n.min < 1440) {
                n.start = ymdhm(s);
                n.end = ymdhm(e);
                Night old = out.get(ymd(e));
                if (old == null || n.min > old.min) out.put(ymd(e), n);
            }
            p = next;
        }
    }

    static final class Sync {
        static final int DAYS = 7;
        final Map<String, Integer> steps = new TreeMap<>();
        final Map<String, int[]> hr = new TreeMap<>();
        final Map<String, Night> sleep = new TreeMap<>();
        final Calendar now;
        private final boolean v2;
        private final Big parts = new Big();
        /**
         * −1 before the first next(); 0–6 ask for steps, 7–13 for heart rate of step−7 days ago,
         * 14 for sleep, 15 means done.
         */
        private int step = -1;
        private HrLog log;

        Sync(Calendar now, boolean v2) { this.now = now; this.v2 = v2; }

        byte[] next() {
            step++;
            if (step < DAYS) return askSteps(step);
            if (step < DAYS * 2) {
                // A fresh log per day keeps slots from the previous day out.
                log = new HrLog();
                return askHr(midnight(now, step - DAYS));
            }
            if (step == DAYS * 2 && v2) {
                parts.reset();
                return askSleep();
            }
            // Pinning step at 15 keeps later calls returning null and stops toV2 from matching
            // again.
            step = DAYS * 2 + 1;
            return null;
        }

        boolean toV2() { return step == DAYS * 2; }

        /**
         * Only 16-byte packets whose opcode matches the current request are taken; stray ones give
         * OTHER. NONE from a parser is reported as END so the caller moves on.
         */
        int feed(byte[] p) {
            if (p.length < 16) return OTHER;
            int op = p[0] & 0xFF;
            if (op == STEPS && step >= 0 && step < DAYS) {
                return steps(p, steps) == MORE ? MORE : END;
            }
            if (op == HR_LOG && step >= DAYS && step < DAYS * 2) {
                int r = log.feed(p);
                if (r == MORE) return MORE;
                int daysAgo = step - DAYS;
                if (r == END) {
                    // Today keeps slots up to the current minute of day; past days use all 1440
                    // minutes. NONE, or no positive value, stores nothing.
                    int[] vals = log.values(daysAgo == 0 ? now.get(Calendar.HOUR_OF_DAY) * 60
                            + now.get(Calendar.MINUTE) : 1440);
                    if (vals.length > 0) hr.put(ymd(midnight(now, daysAgo)), vals);
                }
                return END;
            }
            return OTHER;
        }

        /**
         * Accepted only while the sleep request is current; fragments of any length go to the
         * assembler.
         */
        int feedBig(byte[] p) {
            if (!toV2()) return OTHER;
            byte[] got = parts.feed(p);
            if (got == null) return MORE;
            sleep(got, now, sleep);
            return END;
        }
    }

    static final class Big {
        private byte[] buf;
        private int need;

        /**
         * The first fragment must start with BIG and hold a full header, else it is ignored; need
         * is 6 plus the declared length. Later fragments are appended until need is met, and the
         * result may run past it.
         */
        byte[] feed(byte[] p) {
            if (buf == null) {
                if (p.length < 6 || (p[0] & 0xFF) != BIG) return null;
                need = 6 + ((p[2] & 0xFF) | ((p[3] & 0xFF) << 8));
                buf = p.clone();
            } else {
                byte[] big = Arrays.copyOf(buf, buf.length + p.length);
                System.arraycopy(p, 0, big, buf.length, p.length);
                buf = big;
            }
            if (buf.length < need) return null;
            byte[] done = buf;
            buf = null;
            return done;
        }

        /**
         * Drops any partial message so the next request starts clean.
         */
        void reset() { buf = null; }
    }
}
