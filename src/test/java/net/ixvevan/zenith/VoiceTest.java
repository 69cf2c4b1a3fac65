/*
 * Robolectric tests for Voice. Voice splits microphone or WAV audio into speech segments, gives
 * each a 64-value embedding, enrolls the user's voice and scores segments against it as cm. Feed
 * is installed as the microphone through ShadowAudioRecord.setSource, and me and you are synthetic
 * voices with different pitch and brightness. Voice is driven through static calls and reports
 * events tagged by k on q. next(k) skips other kinds but fails on any verr. install() must run
 * before start or probe, and the @After hook stops Voice and clears the source between tests.
 */
package net.ixvevan.zenith;

import static org.junit.Assert.*;

import android.content.Context;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Wav.class)
public class VoiceTest {
    final Context c = Wav.app();
    final LinkedBlockingQueue<JSONObject> q = new LinkedBlockingQueue<>();
    final Feed mic = new Feed();

    /** The phone's microphone: plays what the test queued, then silence, at about 8x real time. */
    static final class Feed implements ShadowAudioRecord.AudioRecordSource {
        /**
         * buf holds the queued samples and at is the next one to hand out. Everything before at
         * has been consumed.
         */
        private short[] buf = new short[0];
        private int at;

        /**
         * Keeps only the unread tail, then appends. For example, 10 queued with at = 4 plus 3 new
         * gives 9 samples with at = 0. Returns this so calls can be chained.
         */
        synchronized Feed add(short[] s) {
            short[] b = Arrays.copyOf(Arrays.copyOfRange(buf, at, buf.length), buf.length - at + s.length);
            System.arraycopy(s, 0, b, buf.length - at, s.length);
            buf = b;
            at = 0;
            return this;
        }

        /** Waits until the microphone has handed out all it was given. */
        void drain() throws InterruptedException {
            // Checks every 10 ms, up to 3000 times, which is about 30 s.
            for (int i = 0; i < 3000; i++) { synchronized (this) { if (at >= buf.length) return; } Thread.sleep(10); }
            throw new AssertionError("mic not drained");
        }

        /**
         * Hands out up to n queued samples. Once the queue is empty it sleeps 4 ms and fills all n
         * with zeros, which is the silence that lets Voice close a segment. The sleep is outside
         * the lock so add is not held up.
         */
        @Override public int readInShortArray(short[] d, int off, int n, boolean block) {
            synchronized (this) {
                if (at < buf.length) {
                    int k = Math.min(n, buf.length - at);
                    System.arraycopy(buf, at, d, off, k);
                    at += k;
                    return k;
                }
            }
            try { Thread.sleep(4); } catch (InterruptedException ignored) {}
            Arrays.fill(d, off, off + n, (short) 0);
            return n;
        }
    }

    /** Voiced speech: harmonics of f0, brighter with tilt near 0, at a 3 Hz syllable rate. */
    static short[] talk(double secs, double f0, double tilt) {
        // Lengths round to a multiple of 512 samples. For example, 1.5 s is 24000 / 512 = 46.875,
        // rounded to 47 × 512 = 24064 samples.
        short[] s = new short[(int) Math.round(secs * 16000 / 512) * 512];
        for (int i = 0; i < s.length; i++) {
            double t = i / 16000.0, v = 0;
            // Eight harmonics, each scaled by 1/h^tilt, so a lower tilt keeps the upper harmonics
            // stronger.
            for (int h = 1; h <= 8; h++) v += Math.sin(2 * Math.PI * f0 * h * t) / Math.pow(h, tilt);
            // A 3 Hz envelope swings the level between 0.6 and 1.0 of 6000.
            s[i] = (short) (6000 * v * (0.6 + 0.4 * Math.sin(2 * Math.PI * 3 * t)));
        }
        return s;
    }
    static short[] hush(double secs) { return new short[(int) Math.round(secs * 16000 / 512) * 512]; }
    /**
     * me is low and dark (120 Hz, tilt 1). you is higher and brighter (260 Hz, tilt 0.3), so their
     * embeddings differ.
     */
    static short[] me(double secs) { return talk(secs, 120, 1); }
    static short[] you(double secs) { return talk(secs, 260, 0.3); }

    @After public void done() {
        Voice.stop();
        ShadowAudioRecord.clearSource();
    }

    JSONObject next(String k) throws Exception {
        while (true) {
            JSONObject o = q.poll(30, TimeUnit.SECONDS);
            assertNotNull("no " + k, o);
            if (k.equals(o.getString("k"))) return o;
            // Any verr fails the test at once instead of being skipped.
            assertNotEquals(o.toString(), "verr", o.getString("k"));
        }
    }

    /**
     * Probe and sideload files live in the app's external "vgtest" folder.
     */
    File test(String n) { return new File(c.getExternalFilesDir("vgtest"), n); }

    /** The vg1 pack laid out in the test folder; its spec, with one hash spoilt on request. */
    String spec(boolean spoil) throws Exception {
        File p = test("pack");
        p.mkdirs();
        JSONArray fs = new JSONArray();
        JSONObject use = new JSONObject();
        for (String k : new String[]{"spk", "lide", "lidd", "vad"}) {
            byte[] b = (k + " model").getBytes();
            Files.write(new File(p, k + ".onnx").toPath(), b);
            StringBuilder h = new StringBuilder();
            // The SHA-256 of each file is written as lowercase hex.
            for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) h.append(String.format("%02x", x));
            // Flips lidd's first hex digit so its hash no longer matches the file.
            if (spoil && k.equals("lidd")) h.setCharAt(0, h.charAt(0) == '0' ? '1' : '0');
            fs.put(new JSONObject().put("n", k + ".onnx").put("s", b.length).put("sha", h));
            use.put(k, k + ".onnx");
        }
        return new JSONObject().put("id", "vg1").put("kind", "vg").put("files", fs).put("use", use).toString();
    }

    void install() throws Exception {
        Voice.sideload(c, spec(false), q::add);
        // A successful sideload is announced by a vstate event with sideload true.
        assertTrue(next("vstate").getBoolean("sideload"));
    }

    static void wav(File f, int rate, int ch, int fmt, short[] s, boolean list) throws Exception {
        // Besides the fields the test sets, the header's byte rate assumes 16-bit samples. Format
        // 1 is PCM and format 3 is float.
        ByteBuffer b = ByteBuffer.allocate(44 + (list ? 12 : 0) + s.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(b.capacity() - 8).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) fmt)
                .putShort((short) ch).putInt(rate).putInt(rate * ch * 2).putShort((short) (ch * 2)).putShort((short) 16);
        // The LIST chunk declares 3 bytes but takes 4, so a reader must round odd chunk sizes up
        // to reach data.
        if (list) b.put("LIST".getBytes()).putInt(3).put(new byte[4]); // odd size, padded
        b.put("data".getBytes()).putInt(s.length * 2);
        for (short x : s) b.putShort(x);
        Files.write(f.toPath(), b.array());
    }

    JSONObject state() throws Exception { return new JSONObject(Voice.state(c)); }

    @Test public void sideloadAndState() throws Exception {
        assertFalse(state().getBoolean("have"));
        Voice.sideload(c, spec(true), q::add);
        // The spoilt hash is refused with the file named, and nothing is installed.
        assertEquals("hash lidd.onnx", next("verr").getString("e"));
        assertFalse(state().getBoolean("have"));
        install();
        JSONObject s = state();
        assertTrue(s.getBoolean("ok") && s.getBoolean("have"));
        assertFalse(s.getBoolean("enrolled") || s.getBoolean("on"));
    }

    @Test public void listenHoldTextStop() throws Exception {
        install();
        // A speech-to-text pack that Voice.text needs later.
        Wav.pack("sv24", "{\"model\":\"m.onnx\",\"tokens\":\"tokens.txt\"}");
        ShadowAudioRecord.setSource(mic);
        Voice.start(c, "mic", false, q::add);
        assertFalse(next("vstate").getBoolean("sco"));
        assertTrue(Voice.on());
        // The 0.3 s burst (4608 samples) must give no segment. Otherwise the later next("vseg")
        // would return it instead of the 1.2 s one.
        mic.add(me(1.5)).add(hush(1)).add(you(1)).add(hush(1)).add(me(0.3)).add(hush(1));
        JSONObject a = next("vseg"), b = next("vseg");
        assertEquals(1.5, a.getDouble("len"), 0.1);
        assertEquals(1.0, b.getDouble("len"), 0.1);
        assertEquals(64, a.getJSONArray("emb").length());
        // Without an enrolled voice, cm is -2, the same value cos gives for a null vector.
        assertEquals(-2, a.getDouble("cm"), 0);
        Voice.hold(true);
        Thread.sleep(300);
        mic.add(me(1.5)).add(hush(1));
        // All held speech is handed to Voice while hold is on.
        mic.drain();
        Voice.hold(false);
        Thread.sleep(500);
        mic.add(you(1.2)).add(hush(1));
        assertEquals(1.2, next("vseg").getDouble("len"), 0.1); // the held speech left nothing
        Voice.text(c, a.getString("id"), "en-US", q::add);
        JSONObject t = next("vtext");
        assertEquals(a.getString("id"), t.getString("id"));
        assertFalse(t.getString("x").isEmpty());
        // The cache "in" folder is left empty after the transcription.
        assertEquals(0, new File(c.getCacheDir(), "in").list().length);
        Voice.text(c, "v0", "en", q::add);
        // An id Voice does not have comes back as err "gone".
        assertEquals("gone", next("vtext").getString("err"));
        Voice.stop();
        next("vstop");
        assertFalse(Voice.on());
    }

    @Test public void enrollThenGate() throws Exception {
        install();
        ShadowAudioRecord.setSource(mic);
        Voice.start(c, "mic", true, q::add);
        mic.add(me(0.8)).add(hush(1));
        // 0.8 s of speech is too short to enroll.
        assertTrue(next("venroll").getBoolean("short"));
        for (int i = 1; i <= 3; i++) {
            mic.add(me(1.6)).add(hush(1));
            JSONObject e = next("venroll");
            assertEquals(i, e.getInt("n"));
            // The third good sample completes enrollment.
            assertEquals(i == 3, e.getBoolean("done"));
        }
        // Enrolling stops Voice on its own once done.
        next("vstop");
        assertTrue(state().getBoolean("enrolled"));
        Voice.start(c, "mic", false, q::add);
        next("vstate");
        Voice.start(c, "mic", false, q::add);
        // A start while Voice is already on is refused as busy. The queue is polled directly
        // because next() matches on k, not on e.
        assertEquals("busy", q.poll(5, TimeUnit.SECONDS).getString("e"));
        mic.add(me(1.5)).add(hush(1)).add(you(1.5)).add(hush(1));
        double mine = next("vseg").getDouble("cm"), other = next("vseg").getDouble("cm");
        assertTrue(mine > 0.9);
        assertTrue(mine > other + 0.1);
    }

    JSONObject probe(String n, String job) throws Exception {
        Voice.probe(c, n, job, q::add);
        JSONObject o = q.poll(30, TimeUnit.SECONDS);
        assertNotNull(o);
        return o;
    }

    @Test public void probeEnrollForget() throws Exception {
        install();
        wav(test("a.wav"), 16000, 1, 1, me(1.5), false);
        // a2 carries a LIST chunk, so enrollment also covers a file with extra chunks.
        wav(test("a2.wav"), 16000, 1, 1, me(1.4), true);
        wav(test("b.wav"), 16000, 1, 1, you(1.5), false);
        Voice.probeEnroll(c, "[\"a.wav\",\"a2.wav\"]", q::add);
        JSONObject e = next("venroll");
        assertEquals(2, e.getInt("n"));
        assertTrue(e.getBoolean("done") && state().getBoolean("enrolled"));
        JSONObject a = probe("a.wav", "j1"), b = probe("b.wav", null);
        assertEquals("vseg a.wav j1", a.getString("k") + " " + a.getString("name") + " " + a.getString("job"));
        // A null job comes back as an empty string.
        assertEquals("", b.getString("job"));
        assertTrue(a.getDouble("cm") > 0.9 && a.getDouble("cm") > b.getDouble("cm") + 0.1);
        // me(1.4) rounds to 44 × 512 = 22528 samples, which is 1.408 s, inside 0.01 of 1.4.
        assertEquals(1.4, probe("a2.wav", "j").getDouble("len"), 0.01);
        Voice.forget(c);
        assertFalse(state().getBoolean("enrolled"));
        // Once forgotten, scores fall back to -2.
        assertEquals(-2, probe("a.wav", "j").getDouble("cm"), 0);
    }

    // the test folder's WAV files: 16 kHz mono 16-bit PCM only, chunks walked, data cut to the file
    @Test public void wavRules() throws Exception {
        install();
        short[] s = me(0.7);
        wav(test("r8.wav"), 8000, 1, 1, s, false);
        wav(test("st.wav"), 16000, 2, 1, s, false);
        wav(test("fl.wav"), 16000, 1, 3, s, false);
        Files.write(test("junk.wav").toPath(), new byte[64]);
        wav(test("nd.wav"), 16000, 1, 1, new short[0], false);
        byte[] nd = Files.readAllBytes(test("nd.wav").toPath());
        // Renaming "data" to "xata" leaves the file with no data chunk. Cutting it to 48 bytes
        // leaves that chunk with size 0 and 4 zero bytes after it.
        nd[36] = 'x';
        Files.write(test("nd.wav").toPath(), Arrays.copyOf(nd, 48));
        wav(test("cut.wav"), 16000, 1, 1, s, false);
        byte[] cut = Files.readAllBytes(test("cut.wav").toPath());
        // The header still claims 22528 data bytes, but only 16000 remain. The 8000 samples make
        // exactly 0.5 s.
        Files.write(test("cut.wav").toPath(), Arrays.copyOf(cut, 44 + 16000));
        // A path with "..", a non-.wav name, a missing file and 64 zero bytes each fail before any
        // format check.
        String[][] bad = {{"../a.wav", "name"}, {"a.mp3", "name"}, {"none.wav", "open"}, {"junk.wav", "wav"},
                {"r8.wav", "format"}, {"st.wav", "format"}, {"fl.wav", "format"}, {"nd.wav", "nodata"}};
        for (String[] x : bad) assertEquals(x[0], x[1], probe(x[0], "j").getString("e"));
        assertEquals(0.5, probe("cut.wav", "j").getDouble("len"), 0);
    }

    @Test public void cosine() {
        float[] a = {1, 2, 3}, z = {0, 0, 0};
        // -2 marks a vector that is missing or of the wrong length. A zero vector scores 0.
        // Otherwise the value is the plain cosine.
        assertEquals(-2, Voice.cos(null, a), 0);
        assertEquals(-2, Voice.cos(a, new float[]{1, 2}), 0);
        assertEquals(0, Voice.cos(a, z), 0);
        assertEquals(1, Voice.cos(a, new float[]{2, 4, 6}), 1e-6);
        assertEquals(-1, Voice.cos(a, new float[]{-1, -2, -3}), 1e-6);
        assertEquals(0, Voice.cos(new float[]{1, 0}, new float[]{0, 5}), 1e-9);
    }
}
