/*
 * Unit checks for the pure helpers Cut, Resample and Ring, fed built arrays and calendars with
 * fixed seeds and times so every expected number is exact. Cut is checked on noise with silent
 * gaps. Resample is checked on sine tones, compared sample by sample against the ideal tone at the
 * output rate. Ring is checked on command bytes, checksums, BCD time, and the parsers that turn
 * ring replies into step, heart-rate and sleep records. Each parser reports MORE, END, NONE or
 * OTHER per frame, and the frames are fed in an order that drives it through those states.
 */
package net.ixvevan.zenith;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    // Cut: part length clamps; cuts land in the quietest window between 60% and 100% of target.
    @Test public void cutAtQuietPoints() {
        // For "x" the length is held between 3 and 30. For the named models, a zero or negative
        // length gives a per-name default (8 and 12 here) instead of being clamped.
        assertEquals(30, Cut.cap("x", 45), 0);
        assertEquals(3, Cut.cap("x", 1.5), 0);
        assertEquals(10, Cut.cap("moonshine", 10), 0);
        assertEquals(8, Cut.cap("moonshine", 0), 0);
        assertEquals(12, Cut.cap("whisper", -1), 0);

        // Seeded noise over 25 s at 16 kHz has two 6000-sample silent gaps, at 7 s and 15 s. The
        // 10 s target puts the first search window at 6–10 s, which holds the first gap. From a
        // cut just past 7 s, the next window runs to about 13–17.4 s and holds the second gap.
        int w = 16000;
        float[] pcm = new float[25 * w];
        Random r = new Random(3);
        for (int i = 0; i < pcm.length; i++) pcm[i] = (float) (r.nextGaussian() * 0.3);
        Arrays.fill(pcm, 7 * w, 7 * w + 6000, 0f);
        Arrays.fill(pcm, 15 * w, 15 * w + 6000, 0f);
        int[] cut = Cut.parts(pcm, 10 * w, w);
        assertEquals(3, cut.length);
        assertTrue(cut[0] > 7 * w && cut[0] < 7 * w + 6000);
        assertTrue(cut[1] > 15 * w && cut[1] < 15 * w + 6000);
        // What is left after the second cut is under 10 s, so the last part ends at the array
        // length.
        assertEquals(pcm.length, cut[2]);

        // Filling the gap with a constant 0.3 leaves no silence, so the cut need only fall inside
        // the 6–10 s window, and the 12 s array then takes just two parts.
        float[] loud = Arrays.copyOf(pcm, 12 * w);
        Arrays.fill(loud, 7 * w, 7 * w + 6000, 0.3f);
        cut = Cut.parts(loud, 10 * w, w);
        assertEquals(2, cut.length);
        assertTrue(cut[0] >= 6 * w && cut[0] <= 10 * w);
        // Input shorter than the target is one part ending at its length, even when empty.
        assertArrayEquals(new int[]{5}, Cut.parts(new float[5], 10 * w, w));
        assertArrayEquals(new int[]{0}, Cut.parts(new float[0], 10 * w, w));
        // With the whole range silent, quiet returns 150, the middle of the 100–200 span.
        assertEquals(150, Cut.quiet(new float[400], 100, 200, w));
    }

    /**
     * Feeds n samples of a 0.8-amplitude sine at hz, sampled at the input rate, and calls end()
     * before the list is read.
     */
    private static List<Float> run(int in, int out, double hz, int n) throws Exception {
        List<Float> o = new ArrayList<>();
        Resample rs = new Resample(in, out, o::add);
        for (int i = 0; i < n; i++) rs.feed((float) (0.8 * Math.sin(2 * Math.PI * hz * i / in)));
        rs.end();
        return o;
    }

    /**
     * Largest gap between output and the ideal sine at the output rate, ignoring 100 samples at
     * each end. The ideal tone starts at phase zero, so any delay the resampler adds shows up as
     * error.
     */
    private static double err(List<Float> o, int rate, double hz) {
        double e = 0;
        for (int k = 100; k < o.size() - 100; k++) e = Math.max(e, Math.abs(o.get(k) - 0.8 * Math.sin(2 * Math.PI * hz * k / rate)));
        return e;
    }

    // Resample: count and phase kept down and up; tones above the new Nyquist removed; equal rates pass through.
    @Test public void resampleKeepsTimeAndFiltersAliases() throws Exception {
        // 0.1 s at 48 kHz (4800 samples) must give exactly 1600 samples at 16 kHz; 800 samples at
        // 8 kHz going up must give the same count.
        List<Float> o = run(48000, 16000, 1000, 4800);
        assertEquals(1600, o.size());
        assertTrue(err(o, 16000, 1000) < 0.01);
        o = run(8000, 16000, 500, 800);
        assertEquals(1600, o.size());
        assertTrue(err(o, 16000, 500) < 0.01);
        // 10 kHz lies above the 8 kHz Nyquist limit of a 16 kHz output, so it must come out near
        // silent rather than folded to a lower tone.
        o = run(48000, 16000, 10000, 4800);
        for (int k = 100; k < o.size() - 100; k++) assertTrue(Math.abs(o.get(k)) < 0.01);
        List<Float> same = new ArrayList<>();
        // Equal rates hand each sample through unchanged and in order.
        Resample p = new Resample(16000, 16000, same::add);
        p.feed(0.5f); p.feed(-0.25f); p.end();
        assertEquals(List.of(0.5f, -0.25f), same);
    }

    /**
     * The cast keeps the low 8 bits, so 255 and 0xFF both become the byte -1.
     */
    private static byte[] b(int... v) { byte[] o = new byte[v.length]; for (int i = 0; i < v.length; i++) o[i] = (byte) v[i]; return o; }

    // Ring: 16-byte commands with their sum, BCD time, local midnight stamp, BIG frames with CRC-16/MODBUS.
    @Test public void ringCommandFrames() {
        // Arguments fill the front of a 16-byte command and zeros follow. The last byte is the low
        // byte of the sum: 1 + 2 + 255 = 258, and 258 & 0xFF = 2.
        assertArrayEquals(b(1, 2, 255, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2), Ring.cmd(1, 2, 255));
        // Twenty ones give a sum byte of 15, so only the first 15 arguments are kept and counted.
        int[] many = new int[20];
        Arrays.fill(many, 1);
        assertEquals(15, Ring.cmd(many)[15]);
        // Calendar in a fixed +2 h zone. The time command writes each field in BCD (minute 8 as
        // 0x08, second 9 as 0x09). Only the first 15 bytes are compared, which leaves the sum out.
        Calendar t = new GregorianCalendar(TimeZone.getTimeZone("GMT+02:00"));
        t.clear();
        t.set(2026, Calendar.MARCH, 5, 7, 8, 9);
        assertArrayEquals(Arrays.copyOf(b(1, 0x26, 0x03, 0x05, 0x07, 0x08, 0x09, 1), 15), Arrays.copyOf(Ring.setTime(t), 15));
        assertEquals(25, Ring.unbcd(Ring.bcd(25)));
        // midnight(t, 0) lands on a local midnight in t's zone; adding the 2 h offset back gives a
        // whole UTC day, so the epoch seconds divide by 86400. askHr sends those seconds low byte
        // first.
        long s = (Ring.midnight(t, 0).getTimeInMillis() + 7200000) / 1000;
        assertEquals(0, s % 86400);
        assertArrayEquals(Ring.cmd(Ring.HR_LOG, (int) s & 0xFF, (int) (s >> 8) & 0xFF, (int) (s >> 16) & 0xFF, (int) (s >> 24) & 0xFF),
                Ring.askHr(Ring.midnight(t, 0)));
        // The standard check string gives 0x4B37 under CRC-16/MODBUS.
        assertEquals(0x4B37, Ring.crc16("123456789".getBytes()));
        int crc = Ring.crc16(b(0xFF));
        // The sleep request is a BIG frame: two head bytes, a payload length of 1 low byte first,
        // the payload's CRC low byte first, then the single payload byte.
        assertArrayEquals(b(0xBC, 0x27, 1, 0, crc & 0xFF, crc >> 8, 0xFF), Ring.askSleep());
    }

    /**
     * Pads the given head with zeros to a full 16-byte frame.
     */
    private static byte[] frame(int... head) { return Arrays.copyOf(b(head), 16); }

    // Ring parsers: steps (dates, sums, end, none), heart-rate slots, sleep across midnight, BIG reassembly.
    @Test public void ringParsers() {
        Map<String, Integer> st = new TreeMap<>();
        // A step frame carries a BCD date, packet 0 of 3 (bytes 5 and 6), and 0x04D2 = 1234 steps,
        // low byte first. Packet 2 of 3 is the last one and returns END.
        byte[] f = frame(Ring.STEPS, 0x26, 0x03, 0x05, 0, 0, 3, 0, 0, 0xD2, 0x04);
        assertEquals(Ring.MORE, Ring.steps(f, st));
        f[5] = 2;
        assertEquals(Ring.END, Ring.steps(f, st));
        // 0x13 is not a valid BCD month, so these 9 steps are dropped, though the packet still
        // ends the sequence.
        assertEquals(Ring.END, Ring.steps(frame(Ring.STEPS, 0x26, 0x13, 0x05, 0, 2, 3, 0, 0, 9), st));
        // Both valid frames share one date, so their counts add: 1234 + 1234 = 2468.
        assertEquals(Map.of("2026-03-05", 2468), st);
        // 0xFF, and 0xF0 with a zero count, mean no data, while 0xF0 with a count of 1 gives MORE;
        // a 2-byte frame also gives MORE rather than NONE.
        assertEquals(Ring.NONE, Ring.steps(frame(Ring.STEPS, 0xFF), st));
        assertEquals(Ring.NONE, Ring.steps(frame(Ring.STEPS, 0xF0, 0), st));
        assertEquals(Ring.MORE, Ring.steps(frame(Ring.STEPS, 0xF0, 1), st));
        assertEquals(Ring.MORE, Ring.steps(b(Ring.STEPS, 0xFF), st));

        Ring.HrLog h = new Ring.HrLog();
        // A data packet that comes before the header packet (index 0, here announcing 3 packets)
        // returns MORE and is fed again after the header; only packet 2 of 3 ends the log.
        assertEquals(Ring.MORE, h.feed(frame(Ring.HR_LOG, 1, 0, 0, 0, 0, 60, 61, 0, 63)));
        assertEquals(Ring.MORE, h.feed(frame(Ring.HR_LOG, 0, 3)));
        assertEquals(Ring.MORE, h.feed(frame(Ring.HR_LOG, 1, 0, 0, 0, 0, 60, 61, 0, 63)));
        assertEquals(Ring.END, h.feed(frame(Ring.HR_LOG, 2, 70, 71)));
        // values leaves zero readings out, and the larger limit also takes packet 2's 70 and 71.
        assertEquals(70, h.slot[9]);
        assertArrayEquals(new int[]{60, 61, 63}, h.values(15));
        assertArrayEquals(new int[]{60, 61, 63, 70, 71}, h.values(1440));
        // A header announcing zero packets means there is no log.
        assertEquals(Ring.NONE, new Ring.HrLog().feed(frame(Ring.HR_LOG, 0, 0)));

        Calendar now = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        now.clear();
        now.set(2026, Calendar.MARCH, 5, 12, 0);
        // Fourteen requests come before the sleep request, and toV2 stays false for all of them.
        Ring.Sync sy = new Ring.Sync(now, true);
        for (int i = 0; i < 14; i++) assertFalse(sy.toV2() || sy.next() == null);
        assertArrayEquals(Ring.askSleep(), sy.next());
        // 23:00 -> 07:00 waking today, 22:00 -> 23:00 two days ago, and today 10:00 -> 11:00 (shorter: loses)
        byte[] pay = b(3, 0, 8, 0x64, 0x05, 0xA4, 0x01, 2, 200, 3, 100,
                2, 4, 0x28, 0x05, 0x64, 0x05, 0, 4, 0x58, 0x02, 0x94, 0x02);
        // Wraps the payload in a BIG frame: type at byte 1, length at byte 2, payload from byte 6,
        // and the rest of the head left zero.
        byte[] all = new byte[6 + pay.length];
        all[0] = (byte) Ring.BIG; all[1] = Ring.BIG_SLEEP; all[2] = (byte) pay.length;
        System.arraycopy(pay, 0, all, 6, pay.length);
        // Split after 10 bytes, the first chunk returns MORE and the rest completes the frame.
        assertEquals(Ring.MORE, sy.feedBig(Arrays.copyOf(all, 10)));
        assertEquals(Ring.END, sy.feedBig(Arrays.copyOfRange(all, 10, all.length)));
        // Three sessions yield two nights, each keyed by the date it ends.
        assertEquals(2, sy.sleep.size());
        Ring.Night n = sy.sleep.get("2026-03-05");
        // 480 minutes is 23:00 to 07:00.
        assertEquals("2026-03-04T23:00 2026-03-05T07:00 480 200 100", n.start + " " + n.end + " " + n.min + " " + n.light + " " + n.deep);
        assertEquals(60, sy.sleep.get("2026-03-03").min);
        // Once sleep is parsed no requests remain, and a further BIG frame is reported as OTHER.
        assertNull(sy.next());
        assertEquals(Ring.OTHER, sy.feedBig(all));
    }
}
