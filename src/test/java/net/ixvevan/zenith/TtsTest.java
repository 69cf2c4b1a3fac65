/*
 * Robolectric tests for Tts, the text-to-speech engine, run against a model pack written straight
 * into no-backup storage and an AudioTrack shadow. The shadow counts the float frames written and
 * moves its playback head 16 frames per ms of wall-clock time, so a say takes real time to finish.
 * Tts reports through q::add, and next() waits up to 20 s for each event. The tests cover state
 * before and after install and warm, start and end events, one say overtaking another, stop, an
 * unknown language, and the clamping of speed and gap, measured through the start event's audio
 * figure.
 */
package net.ixvevan.zenith;

import static org.junit.Assert.*;

import android.content.Context;
import android.media.AudioTrack;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TtsTest.Track.class)
public class TtsTest {
    /** The phone's audio track also takes float PCM and plays it in real time at the pack's 16 kHz. */
    @Implements(AudioTrack.class)
    public static class Track extends ShadowAudioTrack {
        /**
         * frames counts samples written since creation and at is when play last began. Both are
         * volatile so writes from one thread are seen by readers on another.
         */
        volatile long frames, at;
        /**
         * Accepts every frame, keeps no data, and reports all n as written.
         */
        @Implementation protected int native_write_float(float[] a, int off, int n, int fmt, boolean blocking) {
            frames += n;
            return n;
        }
        @Override @Implementation protected void play() { super.play(); at = System.currentTimeMillis(); }
        @Override @Implementation protected int getPlaybackHeadPosition() {
            // The head is the lesser of frames written and elapsed ms × 16. For example, 1 s after
            // play with 40000 frames written it reads 16000, and it never passes what was written.
            return (int) Math.min(frames, (System.currentTimeMillis() - at) * 16);
        }
    }

    final Context c = RuntimeEnvironment.getApplication();
    final LinkedBlockingQueue<JSONObject> q = new LinkedBlockingQueue<>();

    // a Supertonic pack as an install leaves it: 16 kHz, two voices
    void pack() throws Exception {
        // The pack lives under noBackupFilesDir/stt/tts1.
        File d = new File(new File(c.getNoBackupFilesDir(), "stt"), "tts1");
        d.mkdirs();
        JSONObject use = new JSONObject();
        // Five one-byte model files, each listed in the use map under its key.
        for (String k : new String[]{"dp", "enc", "vec", "voc", "idx"}) {
            Files.write(new File(d, k + ".onnx").toPath(), new byte[]{1});
            use.put(k, k + ".onnx");
        }
        // This sample rate is what state reports as sr once warm has run.
        Files.write(new File(d, "cfg.json").toPath(), "{\"sample_rate\":16000}".getBytes());
        Files.write(new File(d, "style.json").toPath(), "[{},{}]".getBytes());
        use.put("cfg", "cfg.json").put("style", "style.json");
        // The .ok marker is written after the files it names and holds the id and the use map.
        // state's have turns true only once it exists.
        Files.write(new File(d, ".ok").toPath(), new JSONObject().put("id", "tts1").put("use", use).toString().getBytes());
    }

    JSONObject next() throws Exception {
        JSONObject o = q.poll(20, TimeUnit.SECONDS);
        assertNotNull("no event", o);
        return o;
    }

    /**
     * Each argument becomes its own chunk holding one English piece at speed 2. For example,
     * say("hi","there") gives
     * {"chunks":[[{"t":"hi","lang":"en"}],[{"t":"there","lang":"en"}]],"speed":2}.
     */
    static String say(String... chunks) throws Exception {
        StringBuilder b = new StringBuilder("{\"chunks\":[");
        for (int i = 0; i < chunks.length; i++)
            b.append(i > 0 ? "," : "").append("[{\"t\":\"").append(chunks[i]).append("\",\"lang\":\"en\"}]");
        return b.append("],\"speed\":2}").toString();
    }

    @Test public void stateWarmSay() throws Exception {
        JSONObject s = new JSONObject(Tts.state(c));
        // Before the pack exists, have is false.
        assertFalse(s.getBoolean("have"));
        pack();
        s = new JSONObject(Tts.state(c));
        assertTrue(s.getBoolean("ok") && s.getBoolean("have"));
        // Installed but not yet warmed, so on is still false.
        assertFalse(s.getBoolean("on"));
        Tts.warm(c, q::add);
        JSONObject w = next();
        assertEquals("warm", w.getString("k"));
        assertTrue(w.getBoolean("ok"));
        s = new JSONObject(Tts.state(c));
        assertTrue(s.getBoolean("on"));
        assertEquals(16000, s.getInt("sr"));
        Tts.say(c, "a", say("hi", "there"), q::add);
        JSONObject st = next(), end = next();
        assertEquals("start", st.getString("k"));
        assertTrue(st.getBoolean("warm"));
        assertTrue(st.getLong("audio") > 0);
        assertEquals("end", end.getString("k"));
        // Two chunks were said, so the end event reports n = 2 and carries no err.
        assertEquals(2, end.getInt("n"));
        assertFalse(end.has("err"));
    }

    // seconds of speech, so a say is still playing when the next call comes on a slow machine
    static final String LONG = "one two three four five six seven eight nine ten eleven twelve thirteen fourteen fifteen";

    // the first say is overtaken after its start: it never ends; a stop silences the next; "xx" aborts
    @Test public void overtakenStopAndLang() throws Exception {
        pack();
        Tts.say(c, "a", say(LONG, LONG), q::add);
        // Waits only for a's start, so a is still playing when b is said.
        assertEquals("a", next().getString("id"));
        Tts.say(c, "b", say("hi", "yo"), q::add);
        JSONObject st = next(), end = next();
        assertEquals("start b", st.getString("k") + " " + st.getString("id"));
        assertEquals("end b 2", end.getString("k") + " " + end.getString("id") + " " + end.getInt("n"));
        Tts.say(c, "c", say(LONG), q::add);
        assertEquals("c", next().getString("id"));
        Tts.stop();
        // "xx" is not a language Tts knows, so d ends with n = 0 and err "lang".
        Tts.say(c, "d", "{\"chunks\":[[{\"t\":\"hej\",\"lang\":\"xx\"}]]}", q::add);
        end = next();
        assertEquals("end d 0 lang", end.getString("k") + " " + end.getString("id") + " " + end.getInt("n") + " " + end.getString("err"));
        // For 2.5 s no event arrives: c, silenced by stop, sends no end, and nothing else is
        // pending.
        assertNull(q.poll(2500, TimeUnit.MILLISECONDS));
        assertFalse(Tts.speaking());
    }

    /**
     * Says LONG as a single chunk with extra JSON fields spliced in after it, and returns the
     * start event's audio. Each call overtakes the one before, which sends no end, so the first
     * event is this say's start.
     */
    long audio(String extra) throws Exception {
        Tts.say(c, "x", "{\"chunks\":[[{\"t\":\"" + LONG + "\",\"lang\":\"en\"}]]" + extra + "}", q::add);
        JSONObject o = next();
        assertEquals("start", o.getString("k"));
        return o.getLong("audio");
    }

    // speed 0.7..2 (0.85 by default) and gap 0..0.5 s (0.08 by default), seen in the first chunk's length
    @Test public void clamps() throws Exception {
        pack();
        // Leaving speed and gap out gives the same audio length as setting their defaults
        // explicitly.
        assertEquals(audio(""), audio(",\"speed\":0.85,\"gap\":0.08"));
        assertEquals(audio(",\"speed\":9"), audio(",\"speed\":2"));
        assertEquals(audio(",\"speed\":0.1"), audio(",\"speed\":0.7"));
        assertEquals(audio(",\"gap\":9"), audio(",\"gap\":0.5"));
        assertEquals(audio(",\"gap\":-1"), audio(",\"gap\":0"));
        // The slowest speed gives longer audio than the fastest, and the widest gap gives longer
        // audio than none.
        assertTrue(audio(",\"speed\":0.7") > audio(",\"speed\":2"));
        assertTrue(audio(",\"gap\":0.5") > audio(",\"gap\":0"));
        Tts.close();
    }
}
