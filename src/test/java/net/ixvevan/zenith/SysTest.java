/*
 * Robolectric tests for Sys's on-device speech work: the language support query (look), a model
 * download (get), transcribing a WAV file (run) and choosing a language tag (pick). Sys reports
 * through q::add into the shared queue q, and each test reads those events in the order they were
 * sent. Most of Sys's recognizer work waits on the main looper, so the tests idle it before
 * reading results. The Dl shadow keeps the download intent and listener, which lets get's test
 * feed progress by hand. The run helper acts as the recognizer: it reads the PCM that Sys pipes in
 * and answers with timed words.
 */
package net.ixvevan.zenith;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.speech.ModelDownloadListener;
import android.speech.RecognitionPart;
import android.speech.RecognitionSupport;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowSpeechRecognizerImpl;

/**
 * Wav shadows MediaExtractor so that Sys can read the files Wav.make writes, and Dl adds download
 * capture on top of the stock recognizer shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Wav.class, SysTest.Dl.class})
public class SysTest {
    /** The phone's recognizer also keeps the download listener it is handed. */
    @Implements(className = "android.speech.SpeechRecognizerImpl", isInAndroidSdk = false, minSdk = 34)
    public static class Dl extends ShadowSpeechRecognizerImpl {
        /**
         * These fields are static so the test can read them without a handle to the shadow
         * instance, and each download call overwrites them.
         */
        static Intent intent;
        static ModelDownloadListener listener;
        /**
         * This replaces the real download. Nothing calls the listener on its own, so the test
         * drives onProgress and onSuccess itself.
         */
        @Implementation
        protected void triggerModelDownload(Intent i, Executor e, ModelDownloadListener l) { intent = i; listener = l; }
    }

    private final Context c = Wav.app();
    // take blocks until Sys has posted an event, so a test waits instead of failing on a callback
    // that has not run yet.
    private final LinkedBlockingQueue<JSONObject> q = new LinkedBlockingQueue<>();

    // Every test begins with on-device recognition reported as available. look's test turns it off
    // partway through.
    @Before public void on() { ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true); }

    // Runs every task queued on the main looper, so work Sys posted there is done before the test
    // checks anything.
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    // look reports each language's tag and state from one support query.
    @Test public void look() throws Exception {
        Sys.look(c, q::add);
        idle();
        // The newest recognizer is the one look created after the idle above.
        SpeechRecognizer r = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // en-US is installed. ko-KR is both pending and supported, and the assertions show that
        // pending wins. zh-TW and cmn-Hans-CN are only supported, and cmn-Hans-CN is reported
        // under "zh".
        shadowOf(r).triggerSupportResult(new RecognitionSupport.Builder()
            .setInstalledOnDeviceLanguages(List.of("en-US")).setPendingOnDeviceLanguages(List.of("ko-KR"))
            .setSupportedOnDeviceLanguages(List.of("zh-TW", "cmn-Hans-CN", "ko-KR")).build());
        idle();
        JSONObject l = q.take().getJSONObject("langs");
        assertEquals("have", l.getJSONObject("en").getString("st"));
        assertEquals("ko-KR", l.getJSONObject("ko").getString("tag"));
        assertEquals("pend", l.getJSONObject("ko").getString("st"));
        assertEquals("cmn-Hans-CN", l.getJSONObject("zh").getString("tag"));
        assertEquals("can", l.getJSONObject("zh").getString("st"));
        // look tears its recognizer down after the single support answer.
        assertTrue(shadowOf(r).isDestroyed());
        // With on-device recognition off, look sends on:false and the test expects no language
        // map.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
        Sys.look(c, q::add);
        idle();
        assertFalse(q.take().getBoolean("on"));
    }

    // get starts the tag's download and reports progress in 5% steps, then done; a bad tag is refused.
    @Test public void get() throws Exception {
        Sys.get(c, "ko-KR", q::add);
        idle();
        assertEquals("ko-KR", Dl.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // 12 is reported first. 13 is only 1 point past 12, under the 5-point step, so it is
        // dropped. 40 is reported. The following takes therefore see 12, then 40, then done.
        Dl.listener.onProgress(12);
        Dl.listener.onProgress(13);
        Dl.listener.onProgress(40);
        Dl.listener.onSuccess();
        assertEquals(12, q.take().getInt("pct"));
        assertEquals(40, q.take().getInt("pct"));
        assertTrue(q.take().getBoolean("done"));
        SpeechRecognizer r = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // Moves the looper clock three minutes forward so any delayed teardown has run before the
        // destroyed check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertTrue(shadowOf(r).isDestroyed());
        // A tag containing a space is refused with err "no".
        Sys.get(c, "ko KR", q::add);
        idle();
        assertEquals("no", q.take().getString("err"));
    }

    /** Runs Sys.run; each session's recognizer reads the piped PCM and, if it hears, reports two
     *  words at the first loud sample (and 400 ms on) after it has 400 ms past it. */
    private List<JSONObject> run(Uri u, boolean hear, int[] sessions) throws Exception {
        Sys.run(c, u, "en-US", "s1", 8, q::add);
        List<JSONObject> ev = new ArrayList<>();
        // seen starts as whatever recognizer already exists, so only a different recognizer that
        // has been started counts as a new session.
        SpeechRecognizer seen = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        FileInputStream in = null;
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        // first is the sample index of the first loud sample, or -1 if none yet. pos is the byte
        // offset scanned so far, which keeps across loop turns so bytes are not scanned twice.
        int first = -1, pos = 0;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // small steps: Sys's 15 s deadline stays seconds of real time
            SpeechRecognizer r = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
            // The last recognizer intent stays null until Sys has started listening on that
            // recognizer.
            Intent i = r == null ? null : shadowOf(r).getLastRecognizerIntent();
            if (r != seen && i != null) {
                seen = r;
                // Counts recognition passes so the caller can check how many Sys started.
                sessions[0]++;
                in = new FileInputStream(i.getParcelableExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE,
                    ParcelFileDescriptor.class).getFileDescriptor());
                got.reset();
                first = -1;
                pos = 0;
                // When not hearing, the session ends at once with no results and its audio is not
                // read.
                if (!hear) { shadowOf(r).triggerOnEndOfSegmentedSession(); in = null; }
            }
            if (in != null) {
                byte[] b = new byte[65536];
                for (int k; (k = in.read(b)) > 0; ) got.write(b, 0, k);
                byte[] a = got.toByteArray();
                // Reads 16-bit little-endian samples. A burst from Wav.make peaks near 0.5 × 32767
                // ≈ 16383, which clears 8000, while the faint noise stays near 66 counts.
                for (; pos + 1 < a.length && first < 0; pos += 2)
                    if (Math.abs((short) ((a[pos] & 0xff) | (a[pos + 1] << 8))) > 8000) first = pos / 2;
                // At 16 samples per ms, words are sent once 400 ms (6400 samples) past the first
                // loud sample have arrived. "there" is stamped at that point.
                if (first >= 0 && a.length / 2 >= first + 400 * 16) {
                    // Worked example: a burst at 0.5 s first clears 8000 about 0.3 ms in, at
                    // sample 8004, so ms is 8004 / 16 = 500.
                    long ms = first / 16;
                    Bundle res = new Bundle();
                    res.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("hello there")));
                    // Word timestamps travel in the bundle under the "recognition_parts" key.
                    res.putParcelableArrayList("recognition_parts", new ArrayList<>(Arrays.asList(
                        new RecognitionPart.Builder("hello").setTimestampMillis(ms).build(),
                        new RecognitionPart.Builder("there").setTimestampMillis(ms + 400).build())));
                    // Each session gets one result bundle and then its end, and reading stops.
                    shadowOf(seen).triggerOnSegmentResults(res);
                    shadowOf(seen).triggerOnEndOfSegmentedSession();
                    in = null;
                }
            }
            for (JSONObject o; (o = q.poll()) != null; ) {
                ev.add(o);
                // The helper returns at the first event whose k is done or err, with every event
                // up to it.
                if (o.optString("k").matches("done|err")) return ev;
            }
            // A short real-time pause between looper steps lets work running off the main thread
            // move forward.
            Thread.sleep(5);
        }
    }

    // the whole pass hears the first burst only; the loud stretch with no words is re-fed
    // after 300 ms of lead-in and its words land at their place in the file.
    @Test public void runRefeedsHoles() throws Exception {
        int[] n = {0};
        // The file is 8 s of 16 kHz mono audio, with a 300 Hz burst from 0.5 to 1.5 s and a 500 Hz
        // burst from 4.0 to 6.0 s. The fake recognizer only answers at the first loud sample, so
        // the second burst gets no words in the whole pass.
        List<JSONObject> ev = run(Wav.make("sys.wav", 16000, 1, 8, 0.5, 1, 300, 4.0, 2, 500), true, n);
        List<JSONObject> segs = Wav.kind(ev, "seg");
        assertEquals(ev.toString(), 2, segs.size());
        assertEquals(0.5, segs.get(0).getDouble("t"), 0.01);
        assertEquals(0.9, segs.get(0).getDouble("d"), 0.01);
        // In the second session the burst starts after the 300 ms lead-in, so the word stamped
        // near 300 ms is moved back to about 4.0 s in the file.
        assertEquals(4.0, segs.get(1).getDouble("t"), 0.05);
        assertTrue(segs.get(1).getBoolean("re"));
        JSONObject done = ev.get(ev.size() - 1);
        assertEquals(2, done.getInt("back"));
        assertTrue(done.getBoolean("timed"));
        // One pass over the whole file plus one re-fed pass.
        assertEquals(2, n[0]);
    }

    // Holes and bar: nothing heard in a mostly loud file re-feeds it whole, then fails sysnone;
    // a file under 3 s has no bar, so no hole and no failure.
    @Test public void runUnheard() throws Exception {
        int[] n = {0};
        // The file is 6 s with a 300 Hz burst from 0.5 to 4.5 s, so it is mostly loud. Nothing is
        // heard in either of the two sessions.
        List<JSONObject> ev = run(Wav.make("loud.wav", 16000, 1, 6, 0.5, 4, 300), false, n);
        assertEquals("sysnone", ev.get(ev.size() - 1).getString("e"));
        assertEquals(2, n[0]);
        n[0] = 0;
        // 2.5 s is under 3 s, so only the whole pass runs and it ends with zero segs.
        ev = run(Wav.make("brief.wav", 16000, 1, 2.5, 0.2, 2, 300), false, n);
        assertEquals(0, ev.get(ev.size() - 1).getInt("segs"));
        assertEquals(1, n[0]);
    }

    // pick: exact tags first (any case), then a primary part followed by '-'; never Traditional Chinese.
    @Test public void pick() {
        // The exact tag matches regardless of case and wins even though en-GB is listed first.
        assertEquals("EN-us", Sys.pick("en", List.of("en-GB", "EN-us")));
        // "eng" and "en_US" are rejected because neither has "en" followed by '-'.
        assertEquals("en-AU", Sys.pick("en", List.of("eng", "en_US", "en-AU")));
        // zh-TW, zh-Hant and zh-HK are all passed over as Traditional.
        assertEquals("zh-Hans-SG", Sys.pick("zh", List.of("zh-TW", "zh-Hant", "zh-HK", "zh-Hans-SG")));
        assertEquals("", Sys.pick("zh", List.of("zh-TW", "cmn-Hant-TW")));
        assertEquals("ko", Sys.pick("ko", List.of("ko")));
        // A null list gives the same empty answer as a list with no match.
        assertEquals("", Sys.pick("ko", null));
    }
}
