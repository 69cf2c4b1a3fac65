/*
 * Shared helpers for the Sys and Voice tests. make writes WAV files into the cache folder, and the
 * shadowed setDataSource reads them back as raw PCM. pack writes a speech-to-text pack directory
 * whose .ok marker records its id, kind and use map. until and kind pick apart event lists by
 * their k field: until collects up to the first done or err, and kind keeps one event type.
 */
package net.ixvevan.zenith;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/** Test helper: the phone's extractor reads a 44-byte-header WAV file as one raw PCM track;
 *  WAV files and installed STT packs as the tests need them. */
@Implements(MediaExtractor.class)
public class Wav extends ShadowMediaExtractor {
    /**
     * Reads the sample rate at byte 24, the channel count at byte 22, and everything from byte 44
     * on as samples. These offsets fit the layout make writes.
     */
    @Implementation
    protected void setDataSource(Context c, Uri u, Map<String, String> h) {
        ByteBuffer b;
        // A failed read is rethrown as IllegalArgumentException.
        try { b = ByteBuffer.wrap(Files.readAllBytes(new File(u.getPath()).toPath())).order(ByteOrder.LITTLE_ENDIAN); }
        catch (IOException e) { throw new IllegalArgumentException(e); }
        // Clears earlier tracks so each source has exactly one.
        reset();
        addTrack(DataSource.toDataSource(c, u, h),
            MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, b.getInt(24), b.getShort(22)),
            Arrays.copyOfRange(b.array(), 44, b.limit()));
        // The stock shadow still records the data source after the track is added.
        super.setDataSource(c, u, h);
    }

    static Context app() { return RuntimeEnvironment.getApplication(); }

    /** secs of faint noise at rate Hz over ch channels, with tone bursts {start s, length s, Hz}. */
    static Uri make(String name, int rate, int ch, double secs, double... bursts) throws IOException {
        // n is frames and len is bytes. For example, 8 s at 16 kHz mono gives n = 128000 and len =
        // 256000.
        int n = (int) (rate * secs), len = n * ch * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + len).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is 36 + len, the file length minus its first 8 bytes.
        b.put("RIFF".getBytes()).putInt(36 + len).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
            .putShort((short) ch).putInt(rate).putInt(rate * ch * 2).putShort((short) (ch * 2))
            .putShort((short) 16).put("data".getBytes()).putInt(len);
        // A fixed seed makes the noise identical on every run.
        Random r = new Random(1);
        for (int i = 0; i < n; i++) {
            // The noise has a standard deviation of 0.002 of full scale, about 66 counts.
            double t = i / (double) rate, v = r.nextGaussian() * 0.002;
            for (int k = 0; k + 2 < bursts.length; k += 3)
                if (t >= bursts[k] && t < bursts[k] + bursts[k + 1]) v += 0.5 * Math.sin(2 * Math.PI * bursts[k + 2] * t);
            // Every channel gets the same sample.
            for (int c = 0; c < ch; c++) b.putShort((short) (v * 32767));
        }
        File f = new File(app().getCacheDir(), name);
        Files.write(f.toPath(), b.array());
        return Uri.fromFile(f);
    }

    /** A SenseVoice-kind pack as an install leaves it. */
    static void pack(String id, String use) throws Exception {
        // The pack directory is noBackupFilesDir/stt/<id>.
        File d = new File(new File(app().getNoBackupFilesDir(), "stt"), id);
        d.mkdirs();
        Files.write(new File(d, "m.onnx").toPath(), new byte[]{1, 2, 3});
        Files.write(new File(d, "tokens.txt").toPath(), "<blk> 0\n\u2581a 1\n\u2581ka 2\n\u2581ne 3\n\u2581so 4\n".getBytes(UTF_8));
        // The .ok marker comes last. It gives the kind "sense" and the use map passed in as JSON
        // text.
        Files.write(new File(d, ".ok").toPath(), new JSONObject().put("id", id).put("kind", "sense")
            .put("use", new JSONObject(use)).toString().getBytes(UTF_8));
    }

    /** A job's events up to its done or err. */
    static List<JSONObject> until(BlockingQueue<JSONObject> q) throws Exception {
        List<JSONObject> got = new ArrayList<>();
        while (true) {
            JSONObject o = q.poll(30, TimeUnit.SECONDS);
            // After 30 s with no event, the test fails and lists what did arrive.
            if (o == null) throw new AssertionError("no end: " + got);
            got.add(o);
            if (o.optString("k").matches("done|err")) return got;
        }
    }

    static List<JSONObject> kind(List<JSONObject> ev, String k) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : ev) if (k.equals(o.optString("k"))) out.add(o);
        return out;
    }
}
