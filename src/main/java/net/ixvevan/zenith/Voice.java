/*
 * Listens to the microphone, cuts live speech into segments with a Silero VAD, and for each
 * segment computes a speaker embedding and a spoken-language label, sending one JSON line per
 * segment to a client callback. A thread started by start runs the capture loop, while measurement
 * and enrollment embeddings run on Stt.POOL and share the static model handles, which load lazily
 * from a pack directory whose ".ok" manifest names the model files. Enrollment averages three
 * embeddings into a vector kept in no-backup storage, and each later segment is scored against it
 * by cosine. The eight newest segments stay in memory so text can transcribe one on request
 * through a temporary WAV and Stt.run. Test helpers feed 16 kHz mono WAV files through the same
 * path or copy a pack in after size and SHA-256 checks.
 */
package net.ixvevan.zenith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.net.Uri;
import android.util.Log;

import com.k2fsa.sherpa.onnx.OfflineStream;
import com.k2fsa.sherpa.onnx.OnlineStream;
import com.k2fsa.sherpa.onnx.SileroVadModelConfig;
import com.k2fsa.sherpa.onnx.SpeakerEmbeddingExtractor;
import com.k2fsa.sherpa.onnx.SpeakerEmbeddingExtractorConfig;
import com.k2fsa.sherpa.onnx.SpeechSegment;
import com.k2fsa.sherpa.onnx.SpokenLanguageIdentification;
import com.k2fsa.sherpa.onnx.SpokenLanguageIdentificationConfig;
import com.k2fsa.sherpa.onnx.SpokenLanguageIdentificationWhisperConfig;
import com.k2fsa.sherpa.onnx.Vad;
import com.k2fsa.sherpa.onnx.VadModelConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Voice gate: speaker embedding + spoken-language verdict per speech segment.
 *
 * Silero VAD slices live speech into segments; for each segment a speaker
 * embedding is compared with the enrolled one ("is this me") and Whisper
 * gives a language verdict. The last segments stay in RAM so a client can
 * ask once for their text (vtext), which goes through the message
 * recognizer (Stt.run on a cached file).
 */
final class Voice {
    /**
     * Only static members; the class is never instantiated.
     */
    private Voice() {}

    /**
     * Used both as the subdirectory name under no-backup "stt" and as the id a sideloaded manifest
     * must carry.
     */
    static final String PACK = "vg1";
    private static final String TAG = "ZenithVoice";
    /**
     * One rate for the VAD, both models, the recorder and written WAV files, so a sample count
     * divided by it gives seconds.
     */
    private static final int RATE = 16_000;
    /**
     * Each AudioRecord read asks for exactly this many samples, and each block goes to the VAD
     * whole.
     */
    private static final int WIN = 512;                  // Silero frame, samples
    /**
     * 16000 * 6 / 10 = 9600 samples; shorter live segments are dropped without being measured.
     */
    private static final int MIN_SEG = RATE * 6 / 10;  // 0.6 s: shortest segment measured
    /**
     * 16000 * 12 / 10 = 19200 samples; shorter enrollment segments get a "short" reply instead of
     * an embedding.
     */
    private static final int MIN_ENROLL = RATE * 12 / 10; // 1.2 s enroll floor

    /**
     * Set by load and cleared by unload; measure, enrollSeg and probeEnroll use them from pool
     * tasks.
     */
    private static SpeakerEmbeddingExtractor spk;
    private static SpokenLanguageIdentification lid;
    /**
     * Empty means nothing is loaded, so the equality check in load fails and forces a build.
     */
    private static String key = "";               // thread count we loaded at

    /**
     * Read by the capture loop once per block; start clears it and stop() sets it.
     */
    private static volatile boolean stop;
    /**
     * While this is true, or until holdUntil passes, blocks are still read from the recorder but
     * discarded.
     */
    private static volatile boolean hold;         // pause listening
    private static volatile long holdUntil;       // tail guard after hold drops
    /**
     * Reported by state and in vstate; true only while an echo canceller is attached to the live
     * recorder.
     */
    private static volatile boolean aec;
    /**
     * Non-null while the capture thread runs; start uses it as the busy check and on() reports it.
     */
    private static volatile Thread loop;

    /**
     * Null means not enrolled; loadMe fills it lazily, saveMe replaces it, forget clears it.
     */
    private static volatile float[] me;           // enrolled speaker embedding
    /**
     * Insertion-ordered and capped at eight: putting "v9" evicts "v1". Every access locks on the
     * map itself because pool threads add while text reads.
     */
    private static final Map<String, float[]> keep = new LinkedHashMap<String, float[]>() {
        @Override protected boolean removeEldestEntry(Map.Entry<String, float[]> e) {
            return size() > 8;
        }
    };
    /**
     * Incremented under the keep lock before use, so the first id is "v1".
     */
    private static long seq;

    // ---------------------------------------------------------------- files

    private static File dir(Context c) {
        // Resolves to <no-backup>/stt/vg1, the folder holding the models and the ".ok" manifest.
        return new File(new File(c.getNoBackupFilesDir(), "stt"), PACK);
    }
    private static File meFile(Context c) {
        // The enrolled vector lives outside the pack folder, so it is kept when the pack folder is
        // replaced.
        return new File(c.getNoBackupFilesDir(), "voice-me.bin");
    }

    /**
     * Builds a status JSON string; if anything throws partway, the fields put so far are still
     * returned, which may be just "{}".
     */
    static String state(Context c) {
        JSONObject o = new JSONObject();
        try {
            loadMe(c);
            o.put("ok", Stt.can(c)).put("have", Stt.has(c, PACK))
             .put("enrolled", me != null).put("on", loop != null)
             .put("aec", aec).put("threads", Stt.threads());
        } catch (Exception ignored) {}
        return o.toString();
    }

    /**
     * Synchronized so concurrent callers read the file once; returns at once when already loaded
     * or when no file exists.
     */
    private static synchronized void loadMe(Context c) {
        if (me != null) return;
        File f = meFile(c);
        if (!f.isFile()) return;
        try {
            byte[] raw = readAll(f);
            // Layout is a little-endian int count n followed by n floats.
            ByteBuffer b = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
            int n = b.getInt();
            // Accepts 8 to 4096 entries and an exact length: n = 192 needs 4 + 768 = 772 bytes;
            // anything else leaves me null.
            if (n < 8 || n > 4096 || raw.length != 4 + n * 4) return;
            float[] v = new float[n];
            for (int i = 0; i < n; i++) v[i] = b.getFloat();
            me = v;
        } catch (Exception ignored) {}         // corrupt file reads as un-enrolled
    }

    /**
     * Writes the same layout as loadMe reads, first to a ".tmp" sibling and then renamed into
     * place.
     */
    private static void saveMe(Context c, float[] v) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(4 + v.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(v.length);
        for (float f : v) b.putFloat(f);
        File dst = meFile(c), tmp = new File(dst.getPath() + ".tmp");
        try (FileOutputStream os = new FileOutputStream(tmp)) { os.write(b.array()); }
        // The old file is removed before the rename; if that fails, the save stops with "replace"
        // and the temporary file remains.
        if (dst.exists() && !dst.delete()) throw new IOException("replace");
        if (!tmp.renameTo(dst)) throw new IOException("move");
        // The in-memory vector changes only after the rename succeeded, so a failed save leaves me
        // as it was.
        me = v;
    }

    /**
     * Clears memory and file; the delete result is ignored, so forgetting when nothing is enrolled
     * is harmless.
     */
    static void forget(Context c) {
        me = null;
        meFile(c).delete();
    }

    private static byte[] readAll(File f) throws IOException {
        // The buffer is sized from the file length up front; if the stream ends early, the loop
        // stops and the tail stays zero.
        byte[] out = new byte[(int) f.length()];
        int off = 0;
        try (FileInputStream fin = new FileInputStream(f)) {
            while (off < out.length) {
                int n = fin.read(out, off, out.length - off);
                if (n <= 0) break;
                off += n;
            }
        }
        return out;
    }

    // --------------------------------------------------------------- models

    private static String path(File d, JSONObject use, String k) throws Exception {
        // The name must be 1 to 80 letters, digits, dots, underscores or hyphens, so it cannot
        // contain a path separator and stays inside d.
        String name = use.getString(k);
        if (!name.matches("[A-Za-z0-9._-]{1,80}")) throw new IOException("name");
        return new File(d, name).getAbsolutePath();
    }

    /** Loads the speaker and language models; reloads when the thread count changed. */
    private static void load(Context c) throws Exception {
        // Failures surface to the client as the exception message: "cpu" when Stt.ok is false,
        // "pack" when the ".ok" marker is missing.
        if (!Stt.ok(c)) throw new IOException("cpu");
        File d = dir(c);
        File ok = new File(d, ".ok");
        if (!ok.isFile()) throw new IOException("pack");
        int t = Stt.threads();
        // Reuses the models only if both exist and were built for the current thread count; loaded
        // at 4 and now 2 means unload and rebuild.
        if (spk != null && lid != null && key.equals(String.valueOf(t))) return;
        unload();
        // The manifest's "use" object maps roles (spk, lide, lidd, and vad in run) to file names
        // in d.
        JSONObject m = new JSONObject(new String(readAll(ok), StandardCharsets.UTF_8));
        JSONObject use = m.getJSONObject("use");
        spk = new SpeakerEmbeddingExtractor(SpeakerEmbeddingExtractorConfig.builder()
                .setModel(path(d, use, "spk")).setNumThreads(t).setDebug(false)
                .setProvider("cpu").build());
        lid = new SpokenLanguageIdentification(SpokenLanguageIdentificationConfig.builder()
                .setWhisper(SpokenLanguageIdentificationWhisperConfig.builder()
                        .setEncoder(path(d, use, "lide"))
                        .setDecoder(path(d, use, "lidd")).build())
                .setNumThreads(t).setDebug(false).setProvider("cpu").build());
        // Set only after both models are built, so if either constructor throws, key stays empty
        // and the next call retries.
        key = String.valueOf(t);
    }

    private static void unload() {
        // Release errors are swallowed so both handles are always nulled and key reset, making the
        // next load rebuild.
        try { if (spk != null) spk.release(); } catch (Throwable ignored) {}
        try { if (lid != null) lid.release(); } catch (Throwable ignored) {}
        spk = null; lid = null; key = "";
    }

    // ---------------------------------------------------------------- infer

    /** Speaker embedding of one segment. */
    private static float[] embed(float[] pcm) {
        // A one-shot stream: the whole segment goes in, inputFinished lets the extractor compute
        // over all of it, then the native stream is released.
        OnlineStream s = spk.createStream();
        s.acceptWaveform(pcm, RATE);
        s.inputFinished();
        float[] e = spk.compute(s);
        s.release();
        return e;
    }

    private static String langOf(float[] pcm) {
        OfflineStream s = lid.createStream();
        s.acceptWaveform(pcm, RATE);
        String l = lid.compute(s);
        s.release();
        // A null result becomes an empty string, so the "lang" field is always a string.
        return l == null ? "" : l.trim();
    }

    /** Cosine similarity; -2 when the vectors are missing or differ in length. */
    static double cos(float[] a, float[] b) {
        if (a == null || b == null || a.length != b.length) return -2.0;
        double dot = 0, na = 0, nb = 0;
        for (int i = 0; i < a.length; i++) {
            dot += a[i] * (double) b[i];
            na += a[i] * (double) a[i];
            nb += b[i] * (double) b[i];
        }
        // The 1e-9 keeps an all-zero vector from dividing by zero, yielding 0; a = b = (1, 0)
        // gives dot 1 over norms 1, so about 1.0.
        return dot / (Math.sqrt(na) * Math.sqrt(nb) + 1e-9);
    }

    /**
     * Rounds to six decimals, e.g. 0.12345678 becomes 0.123457, to keep the JSON short.
     */
    private static double r6(double d) { return Math.round(d * 1e6) / 1e6; }

    /**
     * Loads models if needed, times the embedding and the language pass separately, stores the
     * samples in keep and sends one "vseg" line; any failure becomes a "verr" line instead.
     */
    private static void measure(Context c, Stt.Out out, float[] pcm,
                                long t, String job, String name) {
        try {
            load(c);
            long t0 = System.nanoTime();
            float[] emb = embed(pcm);
            long t1 = System.nanoTime();
            String lang = langOf(pcm);
            long t2 = System.nanoTime();
            double rms = 0;
            for (float f : pcm) rms += f * (double) f;
            // Root mean square; max(1, …) avoids dividing by zero on an empty segment. A constant
            // 0.1 signal gives rms 0.1 and db 20·log10(0.1) = -20.
            rms = Math.sqrt(rms / Math.max(1, pcm.length));
            // Kept so a client can ask for the segment's text later.
            String id;
            // Id creation and insertion share the lock so ids stay unique and the eight-entry cap
            // holds across pool threads.
            synchronized (keep) {
                id = "v" + (++seq);
                keep.put(id, pcm);
            }
            JSONArray emb6 = new JSONArray();
            for (float f : emb) emb6.put(r6(f));
            // len is in seconds (9600 samples gives 0.6), and cm uses cos's -2 sentinel when
            // nobody is enrolled.
            JSONObject o = new JSONObject().put("k", "vseg").put("id", id)
                    .put("t", t).put("len", pcm.length / (double) RATE)
                    .put("rms", r6(rms))
                    .put("db", r6(20 * Math.log10(rms + 1e-9)))
                    .put("lang", lang)
                    .put("cm", me == null ? -2.0 : r6(cos(emb, me)))
                    .put("emb", emb6);
            // te and tl are the embedding and language times in milliseconds, as fractional values
            // from nanoTime.
            o.put("te", (t1 - t0) / 1e6).put("tl", (t2 - t1) / 1e6);
            // Only probe passes a name; live segments carry neither name nor job.
            if (name != null) o.put("name", name).put("job", job);
            // The log uses integer seconds, so a 1.5 s segment shows as 1s.
            Log.i(TAG, "seg " + id + " len=" + pcm.length / RATE + "s emb="
                    + (t1 - t0) / 1_000_000 + "ms lid=" + (t2 - t1) / 1_000_000 + "ms");
            out.send(o);
        } catch (Throwable x) {
            // Out of memory drops the models; the next segment reloads them.
            if (x instanceof OutOfMemoryError) unload();
            Log.w(TAG, "measure failed: " + x);
            // The error code is "mem" for out of memory, otherwise the exception message, which
            // can be the string "null".
            try { out.send(new JSONObject().put("k", "verr")
                    .put("e", x instanceof OutOfMemoryError ? "mem" : String.valueOf(x.getMessage()))); }
            catch (Exception ignored) {}
        }
    }

    // --------------------------------------------------------------- listen

    static void hold(boolean h) {
        // Releasing the hold starts a 450 ms tail during which blocks are still discarded.
        hold = h;
        if (!h) holdUntil = System.currentTimeMillis() + 450;
    }
    static boolean on() { return loop != null; }
    /**
     * Only sets the flag; the loop sees it at its next read, ends, and sends "vstop" from its
     * finally block.
     */
    static void stop() { stop = true; }

    static void start(Context c, String route, boolean enroll, Stt.Out out) {
        // Refuses with "pack" when the pack is absent and "busy" when a capture or another audio
        // user is active.
        if (!Stt.has(c, PACK)) { err(out, "pack"); return; }
        if (loop != null || Mic.busy() || Talk.on()) { err(out, "busy"); return; }
        // Resets flags left over from an earlier run before the new thread can read them.
        stop = false; hold = false; holdUntil = 0;
        loadMe(c);                 // file read off the caller's thread, once
        // loop is assigned before the thread starts, so a second start call already sees it as
        // busy.
        loop = new Thread(() -> run(c, route, enroll, out), "zn-voice");
        loop.start();
    }

    private static void err(Stt.Out out, String e) {
        // Send failures are swallowed so error reporting never throws into callers.
        try { out.send(new JSONObject().put("k", "verr").put("e", e)); }
        catch (Exception ignored) {}
    }

    /**
     * Order matters: models, VAD, optional Bluetooth SCO, recorder, echo canceller, the "vstate"
     * line, then the read loop; the finally block releases everything created and always ends with
     * "vstop".
     */
    private static void run(Context c, String route, boolean enroll, Stt.Out out) {
        AudioRecord rec = null;
        AcousticEchoCanceler ech = null;
        Vad vad = null;
        BroadcastReceiver scoRx = null;
        AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        boolean sco = false;
        try {
            // Models load on the shared pool.
            Stt.POOL.submit(() -> { load(c); return null; })
                    .get(180, TimeUnit.SECONDS);
            // The manifest is read again here for the VAD file name and the optional "sil" silence
            // length, default 0.6 s.
            File d = dir(c);
            JSONObject ok = new JSONObject(new String(readAll(new File(d, ".ok")),
                    StandardCharsets.UTF_8));
            JSONObject use = ok.getJSONObject("use");
            // Speech must last 0.25 s to count, and segments are cut at 9 s, so one holds at most
            // 144000 samples.
            vad = new Vad(VadModelConfig.builder()
                    .setSileroVadModelConfig(SileroVadModelConfig.builder()
                            .setModel(path(d, use, "vad"))
                            .setThreshold(0.5f)
                            .setMinSilenceDuration((float) ok.optDouble("sil", 0.6))
                            .setMinSpeechDuration(0.25f)
                            .setWindowSize(WIN)
                            .setMaxSpeechDuration(9f).build())
                    .setSampleRate(RATE).setNumThreads(1).setDebug(false).build());
            int min = AudioRecord.getMinBufferSize(RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // A non-positive minimum buffer means the platform rejected this format; reported as
            // "e5".
            if (min <= 0) { err(out, "e5"); return; }
            // Bluetooth SCO mic when asked for and available.
            if ("sco".equals(route) && am != null && am.isBluetoothScoAvailableOffCall()) {
                // Released by the broadcast when the SCO audio state reaches connected.
                CountDownLatch up = new CountDownLatch(1);
                scoRx = new BroadcastReceiver() {
                    @Override public void onReceive(Context cc, Intent i) {
                        if (i.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1)
                                == AudioManager.SCO_AUDIO_STATE_CONNECTED) up.countDown();
                    }
                };
                c.registerReceiver(scoRx, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
                // Communication mode and SCO are switched on here; the timeout branch below undoes
                // all three calls.
                am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                am.startBluetoothSco();
                am.setBluetoothScoOn(true);
                // Wait up to 2.5 s for SCO to connect, else fall back to the phone mic.
                sco = up.await(2500, TimeUnit.MILLISECONDS);
                if (!sco) {
                    am.stopBluetoothSco(); am.setBluetoothScoOn(false);
                    am.setMode(AudioManager.MODE_NORMAL);
                }
            }
            // The voice-communication source is used only once SCO connected. The buffer is at
            // least RATE bytes, half a second of 16-bit mono, or the platform minimum if larger.
            rec = new AudioRecord(sco ? MediaRecorder.AudioSource.VOICE_COMMUNICATION
                            : MediaRecorder.AudioSource.MIC,
                    RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(min, RATE));
            // An uninitialized recorder is reported as "perm"; the finally block still releases
            // it.
            if (rec.getState() != AudioRecord.STATE_INITIALIZED) { err(out, "perm"); return; }
            // Echo canceller when the device has one.
            try {
                if (AcousticEchoCanceler.isAvailable()) {
                    ech = AcousticEchoCanceler.create(rec.getAudioSessionId());
                    // aec turns true only when create returned an instance that was enabled.
                    if (ech != null) { ech.setEnabled(true); aec = true; }
                }
            } catch (Throwable ignored) { aec = false; }
            rec.startRecording();
            // Tells the client which of echo cancelling and SCO are active before any segment
            // arrives.
            out.send(new JSONObject().put("k", "vstate").put("aec", aec).put("sco", sco));

            // Both buffers are reused for every block, so nothing is allocated per read.
            short[] raw = new short[WIN];
            float[] f32 = new float[WIN];
            long t0 = System.currentTimeMillis();
            List<float[]> clips = new ArrayList<>();
            // dry counts consecutive empty reads and ends the loop after 100; wiped makes the VAD
            // reset happen once per hold.
            int dry = 0; boolean wiped = false;
            while (!stop) {
                int n = rec.read(raw, 0, WIN);
                if (n <= 0) { if (++dry > 100) break; continue; }
                dry = 0;
                // Scales 16-bit samples into [-1, 1): -32768 becomes -1.0 and 16384 becomes 0.5. A
                // short read is zero-padded so the VAD always gets WIN samples.
                for (int i = 0; i < WIN; i++) f32[i] = i < n ? raw[i] / 32768f : 0f;
                if (hold || System.currentTimeMillis() < holdUntil) {
                    // Clear the VAD once when a hold begins.
                    if (!wiped) { vad.reset(); wiped = true; }
                    continue;
                }
                vad.acceptWaveform(f32);
                // Drains every segment the VAD finished with this block, oldest first.
                while (!vad.empty()) {
                    SpeechSegment seg = vad.front();
                    vad.pop();
                    float[] pcm = seg.getSamples();
                    long t = System.currentTimeMillis();
                    // Enrollment runs on this thread and blocks reading while its embedding is
                    // computed; other segments go to the pool with their own samples and
                    // timestamp.
                    if (enroll) {
                        enrollSeg(c, out, pcm, clips);
                    } else if (pcm.length >= MIN_SEG) {
                        Stt.POOL.execute(() -> measure(c, out, pcm, t, null, null));
                    }
                }
                // Enrollment ends after three accepted clips, or after 120000 ms with a "timeout"
                // error.
                if (enroll && clips.size() >= 3) break;
                if (enroll && System.currentTimeMillis() - t0 > 120_000) {
                    err(out, "timeout");
                    break;
                }
                // Reached only for processed blocks, so wiped stays true for the whole hold and
                // clears on the first block after it.
                wiped = false;
            }
        } catch (Throwable x) {
            Log.w(TAG, "listen stopped: " + x);
            // Unwraps ExecutionException from pool futures so the client sees the underlying
            // message, such as "pack" or "cpu".
            err(out, String.valueOf(x instanceof ExecutionException && x.getCause() != null
                    ? x.getCause().getMessage() : x.getMessage()));
        } finally {
            // Each release is attempted independently so one failure does not skip the rest.
            if (rec != null) try { rec.stop(); } catch (Exception ignored) {}
            if (rec != null) rec.release();
            if (ech != null) try { ech.release(); } catch (Exception ignored) {}
            if (vad != null) try { vad.release(); } catch (Throwable ignored) {}
            if (scoRx != null) try { c.unregisterReceiver(scoRx); } catch (Exception ignored) {}
            // SCO is undone here only when it connected; a timed-out attempt was already undone in
            // the try block.
            if (sco && am != null) {
                am.stopBluetoothSco(); am.setBluetoothScoOn(false);
                am.setMode(AudioManager.MODE_NORMAL);
            }
            // The models stay loaded across listen cycles.
            aec = false; loop = null;
            // loop is already null when "vstop" goes out, so a client reacting to it can call
            // start again.
            try { out.send(new JSONObject().put("k", "vstop")); }
            catch (Exception ignored) {}
        }
    }

    private static void enrollSeg(Context c, Stt.Out out, float[] pcm,
                                  List<float[]> clips) throws Exception {
        // Shorter clips are not counted; "n" tells the client how many valid clips it has so far.
        if (pcm.length < MIN_ENROLL) {
            // Too short to enroll: tell the client.
            out.send(new JSONObject().put("k", "venroll").put("short", true).put("n", clips.size()));
            return;
        }
        // The embedding runs on the pool but this thread waits up to 60 s for it.
        float[] e = Stt.POOL.submit(() -> { load(c); return embed(pcm); })
                .get(60, TimeUnit.SECONDS);
        clips.add(e);
        boolean done = clips.size() >= 3;
        // The third clip triggers saving the averaged vector, which then becomes me.
        if (done) saveMe(c, mean(clips));
        out.send(new JSONObject().put("k", "venroll").put("n", clips.size()).put("done", done));
    }

    /**
     * Averages element by element using the first vector's length; dividing each term by the count
     * means 2, 4 and 6 give 4.
     */
    private static float[] mean(List<float[]> es) {
        int d = es.get(0).length;
        float[] m = new float[d];
        for (float[] e : es) for (int i = 0; i < d; i++) m[i] += e[i] / es.size();
        return m;
    }

    // ----------------------------------------------------------------- text

    /** Transcription on demand for one kept segment, through the message ASR
     *  (written to a cached wav file). */
    static void text(Context c, String id, String lang, Stt.Out out) {
        float[] pcm;
        synchronized (keep) { pcm = keep.get(id); }
        // "en-US" becomes "en" and "EN" becomes "en"; a null lang falls back to "ko".
        String code = (lang == null ? "ko" : lang.split("-")[0]).toLowerCase();
        // A null pack from Mic.pack is answered with "nopack" below.
        String msgPack = Mic.pack(c, code);
        try {
            // "gone" means the id was evicted from keep or never existed.
            if (pcm == null) {
                out.send(new JSONObject().put("k", "vtext").put("id", id)
                        .put("err", "gone"));
                return;
            }
            if (msgPack == null) {
                out.send(new JSONObject().put("k", "vtext").put("id", id)
                        .put("err", "nopack"));
                return;
            }
            File d = new File(c.getCacheDir(), "in");
            d.mkdirs();
            // The id plus the current time keeps repeated requests for one segment from sharing a
            // file.
            File wav = new File(d, "vg-" + id + "-" + System.currentTimeMillis() + ".wav");
            writeWav(wav, pcm);
            StringBuilder sb = new StringBuilder();
            long t = System.currentTimeMillis();
            // Segment texts are joined with single spaces; both "done" and "err" delete the WAV
            // and send one "vtext" reply tagged with the id.
            Stt.run(c, Uri.fromFile(wav), msgPack, code, "vt" + id, o -> {
                String k = o.optString("k");
                try {
                    if ("seg".equals(k)) {
                        String x = o.optString("x").trim();
                        if (!x.isEmpty()) {
                            if (sb.length() > 0) sb.append(' ');
                            sb.append(x);
                        }
                    } else if ("done".equals(k)) {
                        wav.delete();
                        out.send(new JSONObject().put("k", "vtext").put("id", id)
                                .put("x", sb.toString())
                                .put("ms", System.currentTimeMillis() - t));
                    } else if ("err".equals(k)) {
                        wav.delete();
                        out.send(new JSONObject().put("k", "vtext").put("id", id)
                                .put("err", o.optString("e")));
                    }
                } catch (Exception ignored) {}
            });
        } catch (Exception e) { err(out, String.valueOf(e.getMessage())); }
    }

    /**
     * Writes a standard 44-byte PCM header followed by the samples.
     */
    private static void writeWav(File w, float[] pcm) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        // Clamps after scaling, since 1.0 · 32768 = 32768 would not fit a short and becomes 32767.
        for (float v : pcm) b.putShort((short) Math.max(-32768,
                Math.min(32767, Math.round(v * 32768f))));
        try (FileOutputStream os = new FileOutputStream(w)) {
            ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            int data = b.capacity();
            // Mono 16-bit at RATE: byte rate 32000, block align 2. For 9600 samples the data is
            // 19200 bytes and the RIFF size field 19236.
            h.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes())
             .putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE)
             .putInt(RATE * 2).putShort((short) 2).putShort((short) 16)
             .put("data".getBytes()).putInt(data);
            os.write(h.array());
            os.write(b.array(), 0, data);
        }
    }

    // ------------------------------------------------------ sideload / test

    private static float[] readTest(Context c, String name) throws Exception {
        // The name rule plus the canonical-path check keep the file inside the vgtest folder.
        if (!name.matches("[A-Za-z0-9._-]{1,80}\\.wav")) throw new IOException("name");
        File dir = c.getExternalFilesDir("vgtest");
        if (dir == null) throw new IOException("nodir");
        File f = new File(dir, name);
        if (!f.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)
                || !f.isFile()) throw new IOException("open");
        ByteBuffer b = ByteBuffer.wrap(readAll(f)).order(ByteOrder.LITTLE_ENDIAN);
        // Requires at least a 44-byte header and the RIFF tag at offset 0.
        if (b.limit() < 44 || b.getInt(0) != 0x46464952) throw new IOException("wav");
        // Walk the chunks: the data chunk does not always start at byte 44.
        int p = 12, rate = 0, ch = 1, fmt = 0, bits = 0;
        // Each chunk has an 8-byte id and length header; odd lengths carry a pad byte, so len 17
        // moves p ahead by 26.
        while (p + 8 <= b.limit()) {
            int id = b.getInt(p), len = b.getInt(p + 4);
            if (id == 0x20746d66) {             // "fmt "
                fmt = b.getShort(p + 8);
                ch = b.getShort(p + 10);
                rate = b.getInt(p + 12);
                bits = b.getShort(p + 22);
            } else if (id == 0x61746164) {      // "data"
                // The format is checked only when the data chunk is reached, so a fmt chunk must
                // come first or the defaults fail the check.
                if (rate != RATE || ch != 1 || fmt != 1 || bits != 16)
                    throw new IOException("format"); // 16 k mono PCM only
                // Bounded by the bytes actually present: a claimed len of 20000 with 10000 bytes
                // left gives 5000 samples.
                int n = Math.min(len, b.limit() - p - 8) / 2;
                float[] out = new float[n];
                for (int i = 0; i < n; i++)
                    out[i] = b.getShort(p + 8 + i * 2) / 32768f;
                return out;
            }
            p += 8 + len + (len & 1);
        }
        throw new IOException("nodata");
    }

    /** Copies a pack from the external test folder into place after checking
     *  each file's size and SHA-256, then writes the .ok manifest. */
    static void sideload(Context c, String jsonSpec, Stt.Out out) {
        // Runs on the pool. Names starting with a dot are refused, so an entry cannot overwrite
        // ".ok"; ".ok" is written last, so load accepts the pack only after every file was checked
        // and copied.
        Stt.POOL.execute(() -> {
            try {
                JSONObject mf = new JSONObject(jsonSpec);
                // The spec itself is written as the manifest, so its "use" map is what load and
                // run later read.
                if (!PACK.equals(mf.getString("id"))) throw new IOException("id");
                File ext = c.getExternalFilesDir("vgtest");
                File pack = new File(ext, "pack");
                File d = dir(c);
                d.mkdirs();
                JSONArray files = mf.getJSONArray("files");
                for (int i = 0; i < files.length(); i++) {
                    JSONObject f = files.getJSONObject(i);
                    String n = f.getString("n");
                    if (!n.matches("[A-Za-z0-9._-]{1,80}") || n.startsWith("."))
                        throw new IOException("name");
                    File src = new File(pack, n), dst = new File(d, n);
                    if (src.length() != f.getLong("s")) throw new IOException("size " + n);
                    MessageDigest md = MessageDigest.getInstance("SHA-256");
                    try (FileInputStream fin = new FileInputStream(src)) {
                        byte[] buf = new byte[65536]; int k;
                        while ((k = fin.read(buf)) > 0) md.update(buf, 0, k);
                    }
                    StringBuilder hex = new StringBuilder();
                    for (byte by : md.digest()) hex.append(String.format("%02x", by));
                    // A missing "sha" compares against an empty string and fails with "hash".
                    if (!hex.toString().equalsIgnoreCase(f.optString("sha", "")))
                        throw new IOException("hash " + n);
                    try (FileInputStream in = new FileInputStream(src);
                         FileOutputStream os = new FileOutputStream(dst)) {
                        byte[] buf = new byte[65536]; int k;
                        while ((k = in.read(buf)) > 0) os.write(buf, 0, k);
                    }
                }
                try (FileOutputStream os = new FileOutputStream(new File(d, ".ok"))) {
                    os.write(mf.toString().getBytes(StandardCharsets.UTF_8));
                }
                out.send(new JSONObject().put("k", "vstate").put("sideload", true));
            } catch (Throwable x) { err(out, String.valueOf(x.getMessage())); }
        });
    }

    /** Probe: one test file through the segment pipeline; `job` tags the
     *  resulting line. */
    static void probe(Context c, String name, String job, Stt.Out out) {
        // A null job becomes an empty string; the file name tags the result line, and measure
        // reports its own failures while readTest errors are caught here.
        Stt.POOL.execute(() -> {
            try { measure(c, out, readTest(c, name), System.currentTimeMillis(),
                        job == null ? "" : job, name); }
            catch (Throwable x) { err(out, String.valueOf(x.getMessage())); }
        });
    }

    /** Probe: speaker clips → enrolled centroid. */
    static void probeEnroll(Context c, String jsonList, Stt.Out out) {
        // Any number of clips is averaged, with no length floor; an empty list fails in mean and
        // is reported through err.
        Stt.POOL.execute(() -> {
            try {
                load(c);
                JSONArray arr = new JSONArray(jsonList);
                List<float[]> clips = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++)
                    clips.add(embed(readTest(c, arr.getString(i))));
                saveMe(c, mean(clips));
                out.send(new JSONObject().put("k", "venroll").put("n", clips.size()).put("done", true));
            } catch (Throwable x) { err(out, String.valueOf(x.getMessage())); }
        });
    }
}
