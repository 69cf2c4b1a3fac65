/*
 * Tests Mic.listen against a scripted microphone, with Wav as the shadow. Each result reaches a
 * callback that queues a (text, error) pair, and next() takes pairs in order. The pairs checked
 * are: no pack installed, a listen refused while another is running, a transcript of 0.6 s of
 * voice, a transcript after the input fails partway, and silence.
 */
package net.ixvevan.zenith;

import static org.junit.Assert.*;

import android.content.Context;
import android.media.AudioRecord;

import java.io.File;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Wav.class)
public class MicTest {
    private final LinkedBlockingQueue<String[]> q = new LinkedBlockingQueue<>();
    /**
     * The callback queues {text, error}, so calls made on other threads are read in the order they
     * arrive.
     */
    private final Mic.Done done = (t, e) -> q.add(new String[]{t, e});

    /** The microphone hears faint noise, and a 300 Hz voice from `from` to `to` seconds; reads fail from `gone` seconds. */
    private static void hears(double from, double to, double gone) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private final Random r = new Random(3);
            private int at;
            @Override public int readInShortArray(short[] a, int off, int n, boolean blocking) {
                // Once `at` reaches `gone` seconds at 16,000 samples per second, every later read
                // fails, as when a headset disconnects.
                if (at >= gone * 16000) return AudioRecord.ERROR_DEAD_OBJECT;
                for (int i = 0; i < n; i++, at++) {
                    double t = at / 16000.0;
                    // Gaussian noise with a standard deviation of 50 stays quiet, while the sine
                    // wave with amplitude 8000 inside [from, to) is loud enough to count as voice.
                    a[off + i] = (short) (r.nextGaussian() * 50 + (t >= from && t < to ? 8000 * Math.sin(2 * Math.PI * 300 * t) : 0));
                }
                return n;
            }
        });
    }

    private String[] next() throws Exception {
        // Waits at most 30 seconds, and a missing result fails the test.
        String[] r = q.poll(30, TimeUnit.SECONDS);
        assertNotNull(r);
        return r;
    }

    // no pack: nopack; speech: its text (a listen meanwhile is busy) and the recording is gone; silence: e7.
    @Test public void listen() throws Exception {
        Context c = Wav.app();
        Mic.listen(c, "en-US", "mic", done);
        assertArrayEquals(new String[]{"", "nopack"}, next());

        // Installs a pack under the key "sv24", naming its model and token files.
        Wav.pack("sv24", "{\"model\":\"m.onnx\",\"tokens\":\"tokens.txt\"}");
        hears(0.5, 1.1, 99);
        Mic.listen(c, "ko-KR", "mic", done);
        // The second listen comes while the first is still recording, so its "busy" answer is
        // queued first.
        Mic.listen(c, "ko", "mic", done);
        assertArrayEquals(new String[]{"", "busy"}, next());
        String[] r = next();
        assertEquals("", r[1]);
        // The text must end in ":0.6", which matches the 0.6 seconds of voice between 0.5 and 1.1
        // s.
        assertTrue(r[0], r[0].matches("\\S+:0\\.6"));
        // After transcribing, cache/in holds no files, so the recording has been deleted.
        assertEquals(0, new File(c.getCacheDir(), "in").list().length);

        hears(0.5, 1.1, 1.5);   // the headset drops: what was heard is still transcribed
        Mic.listen(c, "ko", "mic", done);
        r = next();
        assertEquals("", r[1]);
        assertTrue(r[0], r[0].matches("\\S+:0\\.6"));

        // Only noise is heard, so the listen ends with error "e7" and empty text.
        hears(0, 0, 99);
        Mic.listen(c, "ko", "mic", done);
        assertArrayEquals(new String[]{"", "e7"}, next());
    }
}
