/*
 * Tests Stt against Wav's shadowed audio and packs. They cover the state report, installing packs
 * from a local stand.Server with resumed and verified downloads, removing packs, and runs that
 * emit seg, tick and done events or an error. run and install wrap the callback API in a queue so
 * each test reads events in order. After each test, down stops the server and puts Fetch.waitMs
 * back to 2000, since tests lower it.
 */
package net.ixvevan.zenith;

import static org.junit.Assert.*;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stand.Server;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Wav.class)
public class SttTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context c = Wav.app();

    @After public void down() { Server.stop(); Fetch.waitMs = 2000; }

    /**
     * Runs the pack on u with language ko and job j1, and returns the events Wav.until collects
     * from the queue.
     */
    private List<JSONObject> run(Uri u, String pack) throws Exception {
        LinkedBlockingQueue<JSONObject> q = new LinkedBlockingQueue<>();
        Stt.run(c, u, pack, "ko", "j1", q::add);
        return Wav.until(q);
    }

    // can, threads, installed packs.
    @Test public void state() throws Exception {
        // A fresh app has no packs. A pack written by Wav.pack counts as installed and is listed
        // by its kind.
        JSONObject s = new JSONObject(Stt.state(c));
        assertTrue(s.getBoolean("can"));
        assertTrue(s.getInt("threads") >= 1);
        assertEquals(0, s.getJSONObject("packs").length());
        assertFalse(Stt.has(c, "sv24"));
        Wav.pack("sv24", "{\"model\":\"m.onnx\",\"tokens\":\"tokens.txt\"}");
        assertTrue(Stt.has(c, "sv24"));
        assertEquals("sense", new JSONObject(Stt.state(c)).getJSONObject("packs").getString("sv24"));
    }

    /**
     * Sends a sense pack spec and returns the first event with done or err, skipping progress
     * events; it returns null after 30 s with no event.
     */
    private JSONObject install(String base, String id, JSONArray files) throws Exception {
        LinkedBlockingQueue<JSONObject> q = new LinkedBlockingQueue<>();
        Stt.get(c, base, new JSONObject().put("id", id).put("kind", "sense").put("files", files)
            .put("use", new JSONObject().put("model", "m.onnx").put("tokens", "tokens.txt")).toString(), q::add);
        for (JSONObject o; ; ) {
            o = q.poll(30, TimeUnit.SECONDS);
            if (o == null || o.has("done") || o.has("err")) return o;
        }
    }

    // a pack installs from the server, a download cut off earlier resuming from its .part;
    // a size or hash that does not match fails with no .ok; removing the pack deletes it.
    @Test public void installRemove() throws Exception {
        // The pack's files live in stt/<id> under the no-backup files dir.
        File srv = tmp.newFolder("srv"), d = new File(c.getNoBackupFilesDir(), "stt/sv24");
        new File(srv, "p").mkdir();
        byte[] model = new byte[200_000], tokens = "<blk> 0\n\u2581a 1\n".getBytes("UTF-8");
        new Random(5).nextBytes(model);
        Files.write(new File(srv, "p/m.onnx").toPath(), model);
        Files.write(new File(srv, "p/tokens.txt").toPath(), tokens);
        String base = Server.start(srv) + "/p";
        Fetch.waitMs = 1;
        d.mkdirs();
        // A leftover .part holds the first 80000 model bytes with byte 0 flipped. m.onnx has no
        // hash, so the flip survives only if the download resumes after those bytes.
        byte[] cut = Arrays.copyOf(model, 80_000);
        cut[0] ^= 1;
        Files.write(Fetch.part(new File(d, "m.onnx")).toPath(), cut);
        StringBuilder sha = new StringBuilder();
        // Lowercase hex SHA-256 of the token file, which the pack spec gives for checking.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(tokens)) sha.append(String.format("%02x", b));
        JSONObject tok = new JSONObject().put("n", "tokens.txt").put("s", tokens.length).put("sha", sha);
        JSONArray files = new JSONArray().put(new JSONObject().put("n", "m.onnx").put("s", model.length)).put(tok);

        assertTrue(install(base, "sv24", files).getBoolean("done"));
        assertTrue(Stt.has(c, "sv24"));
        byte[] got = Files.readAllBytes(new File(d, "m.onnx").toPath());
        // Byte 0 is still the flipped one and the rest matches the server, so the transfer resumed
        // rather than restarted.
        assertEquals(cut[0], got[0]);
        assertArrayEquals(Arrays.copyOfRange(model, 1, model.length), Arrays.copyOfRange(got, 1, got.length));
        assertEquals("sense", new JSONObject(Stt.state(c)).getJSONObject("packs").getString("sv24"));

        // tok is the same object held in files, so these edits change the spec sent next. A wrong
        // size and then a wrong hash each fail with the file named, and ko is never installed.
        tok.put("s", tokens.length + 1);
        assertEquals("size tokens.txt", install(base, "ko", files).getString("err"));
        tok.put("s", tokens.length).put("sha", "00");
        assertEquals("sha tokens.txt", install(base, "ko", files).getString("err"));
        assertFalse(Stt.has(c, "ko"));

        // drop answers with JSON and removes the pack directory.
        assertTrue(new JSONObject(Stt.drop(c, "sv24")).getBoolean("ok"));
        assertFalse(Stt.has(c, "sv24"));
        assertFalse(d.exists());
    }

    // two bursts in parts of the pack's 3 s cap give one seg each, then done; no pack: err; a cancel: err.
    @Test public void runSegsDoneErrCancel() throws Exception {
        // cap 3 sets a 3 s part length for this pack; the 6 s file holds two bursts.
        Wav.pack("sv24", "{\"model\":\"m.onnx\",\"tokens\":\"tokens.txt\",\"cap\":3}");
        Uri u = Wav.make("two.wav", 16000, 1, 6, 0.5, 0.6, 300, 4.0, 0.8, 700);
        List<JSONObject> ev = run(u, "sv24");
        List<JSONObject> segs = Wav.kind(ev, "seg");
        assertEquals(ev.toString(), 2, segs.size());
        // The first part starts at 0 and its text ends with its burst's 0.6. With cuts at 60–100%
        // of 3 s, the second part starts no earlier than 1.8 s.
        assertEquals(0, segs.get(0).getDouble("t"), 0);
        assertTrue(segs.get(0).getString("x").endsWith(":0.6"));
        double t = segs.get(1).getDouble("t");
        assertTrue(ev.toString(), t >= 1.8 && t <= 4.0);
        assertTrue(segs.get(1).getString("x").endsWith(":0.8"));
        assertFalse(Wav.kind(ev, "tick").isEmpty());
        JSONObject done = ev.get(ev.size() - 1);
        assertEquals("done", done.getString("k"));
        // done counts both segs and reports 6 s of audio.
        assertEquals(2, done.getInt("segs"));
        assertEquals(6.0, done.getDouble("audio"), 0.01);

        // A pack that is not installed fails at once with a single pack event.
        ev = run(u, "ko");
        assertEquals(1, ev.size());
        assertEquals("pack", ev.get(0).getString("e"));

        LinkedBlockingQueue<JSONObject> q = new LinkedBlockingQueue<>();
        // Cancelling from the first tick must end the run with e "cancel" before any seg is sent.
        Stt.run(c, u, "sv24", "ko", "j2", o -> { if ("tick".equals(o.optString("k"))) Stt.cancel(); q.add(o); });
        ev = Wav.until(q);
        assertEquals("cancel", ev.get(ev.size() - 1).getString("e"));
        assertTrue(Wav.kind(ev, "seg").isEmpty());
    }

    // Resample and channel mix: 48 kHz stereo gives the 16 kHz parts; under 0.3 s is noaudio; a missing model file errs.
    @Test public void resampleShortMissing() throws Exception {
        Wav.pack("sv24", "{\"model\":\"m.onnx\",\"tokens\":\"tokens.txt\",\"cap\":3}");
        // 48 kHz stereo, mixed and resampled, must give the same two parts and 6 s of audio.
        List<JSONObject> ev = run(Wav.make("st.wav", 48000, 2, 6, 0.5, 0.6, 300, 4.0, 0.8, 700), "sv24");
        List<JSONObject> segs = Wav.kind(ev, "seg");
        assertEquals(ev.toString(), 2, segs.size());
        assertTrue(segs.get(0).getString("x").endsWith(":0.6"));
        assertTrue(segs.get(1).getString("x").endsWith(":0.8"));
        assertEquals(6.0, ev.get(ev.size() - 1).getDouble("audio"), 0.01);

        // 0.2 s of audio is too short and ends with noaudio.
        ev = run(Wav.make("short.wav", 16000, 1, 0.2), "sv24");
        assertEquals("noaudio", ev.get(ev.size() - 1).getString("e"));

        // A pack whose model file is absent fails with a message naming that file.
        Wav.pack("ko", "{\"model\":\"gone.onnx\",\"tokens\":\"tokens.txt\"}");
        ev = run(Wav.make("one.wav", 16000, 1, 2, 0.5, 0.6, 300), "ko");
        assertTrue(ev.toString(), ev.get(ev.size() - 1).getString("e").contains("gone.onnx"));
    }
}
