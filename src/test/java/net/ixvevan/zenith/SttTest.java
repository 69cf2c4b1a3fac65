package net.ixvevan.zenith;

import static org.junit.Assert.*;

import android.content.Context;
import android.net.Uri;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Wav.class)
public class SttTest {
    private final Context c = Wav.app();

    private List<JSONObject> run(Uri u, String pack) throws Exception {
        LinkedBlockingQueue<JSONObject> q = new LinkedBlockingQueue<>();
        Stt.run(c, u, pack, "ko", "j1", q::add);
        return Wav.until(q);
    }

    // S1: can, threads, installed packs.
    @Test public void state() throws Exception {
        JSONObject s = new JSONObject(Stt.state(c));
        assertTrue(s.getBoolean("can"));
        assertTrue(s.getInt("threads") >= 1);
        assertEquals(0, s.getJSONObject("packs").length());
        assertFalse(Stt.has(c, "sv24"));
        Wav.pack("sv24", "{\"model\":\"m.onnx\",\"tokens\":\"tokens.txt\"}");
        assertTrue(Stt.has(c, "sv24"));
        assertEquals("sense", new JSONObject(Stt.state(c)).getJSONObject("packs").getString("sv24"));
    }

    // S3: two bursts in parts of the pack's 3 s cap give one seg each, then done; no pack: err; a cancel: err.
    @Test public void runSegsDoneErrCancel() throws Exception {
        Wav.pack("sv24", "{\"model\":\"m.onnx\",\"tokens\":\"tokens.txt\",\"cap\":3}");
        Uri u = Wav.make("two.wav", 16000, 1, 6, 0.5, 0.6, 300, 4.0, 0.8, 700);
        List<JSONObject> ev = run(u, "sv24");
        List<JSONObject> segs = Wav.kind(ev, "seg");
        assertEquals(ev.toString(), 2, segs.size());
        assertEquals(0, segs.get(0).getDouble("t"), 0);
        assertTrue(segs.get(0).getString("x").endsWith(":0.6"));
        double t = segs.get(1).getDouble("t");
        assertTrue(ev.toString(), t >= 1.8 && t <= 4.0);
        assertTrue(segs.get(1).getString("x").endsWith(":0.8"));
        assertFalse(Wav.kind(ev, "tick").isEmpty());
        JSONObject done = ev.get(ev.size() - 1);
        assertEquals("done", done.getString("k"));
        assertEquals(2, done.getInt("segs"));
        assertEquals(6.0, done.getDouble("audio"), 0.01);

        ev = run(u, "ko");
        assertEquals(1, ev.size());
        assertEquals("pack", ev.get(0).getString("e"));

        LinkedBlockingQueue<JSONObject> q = new LinkedBlockingQueue<>();
        Stt.run(c, u, "sv24", "ko", "j2", o -> { if ("tick".equals(o.optString("k"))) Stt.cancel(); q.add(o); });
        ev = Wav.until(q);
        assertEquals("cancel", ev.get(ev.size() - 1).getString("e"));
        assertTrue(Wav.kind(ev, "seg").isEmpty());
    }

    // Resample and channel mix: 48 kHz stereo gives the 16 kHz parts; under 0.3 s is noaudio; a missing model file errs.
    @Test public void resampleShortMissing() throws Exception {
        Wav.pack("sv24", "{\"model\":\"m.onnx\",\"tokens\":\"tokens.txt\",\"cap\":3}");
        List<JSONObject> ev = run(Wav.make("st.wav", 48000, 2, 6, 0.5, 0.6, 300, 4.0, 0.8, 700), "sv24");
        List<JSONObject> segs = Wav.kind(ev, "seg");
        assertEquals(ev.toString(), 2, segs.size());
        assertTrue(segs.get(0).getString("x").endsWith(":0.6"));
        assertTrue(segs.get(1).getString("x").endsWith(":0.8"));
        assertEquals(6.0, ev.get(ev.size() - 1).getDouble("audio"), 0.01);

        ev = run(Wav.make("short.wav", 16000, 1, 0.2), "sv24");
        assertEquals("noaudio", ev.get(ev.size() - 1).getString("e"));

        Wav.pack("ko", "{\"model\":\"gone.onnx\",\"tokens\":\"tokens.txt\"}");
        ev = run(Wav.make("one.wav", 16000, 1, 2, 0.5, 0.6, 300), "ko");
        assertTrue(ev.toString(), ev.get(ev.size() - 1).getString("e").contains("gone.onnx"));
    }
}
