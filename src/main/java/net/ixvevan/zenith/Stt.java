/*
 * Runs offline speech recognition of an audio Uri and manages downloadable speech packs under
 * no-backup storage. An install (get) claims the getting slot under a lock, downloads each listed
 * file on the GET thread, checks its size and optional SHA-256, and writes .ok last, so has() and
 * state() treat a pack as installed only once every file is in place. A recognition (run) goes on
 * the single POOL thread: decode pulls audio through MediaExtractor or MediaCodec, hand passes
 * whole frames to Pcm, which mixes to mono and resamples to 16 kHz, then load returns a cached or
 * new recognizer and each part from Cut.parts is recognised in its own stream. The volatile flags
 * stop and halt are polled between steps so cancel() can end either kind of work, while rec and
 * recKey are read and written from POOL tasks.
 */
package net.ixvevan.zenith;

import android.app.ActivityManager;
import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.k2fsa.sherpa.onnx.OfflineModelConfig;
import com.k2fsa.sherpa.onnx.OfflineMoonshineModelConfig;
import com.k2fsa.sherpa.onnx.OfflineRecognizer;
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig;
import com.k2fsa.sherpa.onnx.OfflineSenseVoiceModelConfig;
import com.k2fsa.sherpa.onnx.OfflineStream;
import com.k2fsa.sherpa.onnx.OfflineTransducerModelConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

// 메시지 음성 인식(sherpa-onnx 오프라인 인식기)과 STT 팩 보관소(noBackupFilesDir/stt/<팩>/, .ok는 마지막에).
final class Stt {

    /**
     * Every member is static; the class holds process-wide state and has no instances.
     */
    private Stt() {}

    private static final String TAG = "ZenithStt";
    /**
     * The sample rate every sample array is held at; it also turns sample counts into seconds, so
     * 48000 samples are 3.0 s.
     */
    private static final int RATE = 16000;
    /**
     * Pack ids become directory names under stt/, so the pattern allows only lowercase letters,
     * digits and hyphens, with no dots or slashes.
     */
    private static final String ID = "[a-z0-9-]{1,24}";

    /** Events of a job, one JSON object each. */
    interface Out { void send(JSONObject o); }

    /** Decoded PCM in whole frames, with how far the decode has come (0..1). */
    interface Sink {
        void put(ByteBuffer chunk, int sampleRate, int channels, int encoding, double fraction) throws Exception;
    }

    /** One worker: recognitions and speech-model work run one at a time. */
    static final ExecutorService POOL = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "zn-stt");
        t.setDaemon(true);
        return t;
    });
    /**
     * Installs run on their own thread, so a long download does not hold up recognitions on POOL.
     */
    private static final ExecutorService GET = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "zn-get");
        t.setDaemon(true);
        return t;
    });

    private static volatile String busy = "";
    private static volatile boolean stop, halt;   // cancel: the running job, the running install
    private static volatile String getting = "";  // pack being installed
    /**
     * Sum of the declared sizes of the pack being installed; state() reports it as all next to the
     * bytes already on disk.
     */
    private static volatile long getAll;
    private static OfflineRecognizer rec;          // POOL only
    /**
     * Key of the loaded recognizer as "pack|threads|lang", or empty when none is loaded; drop()
     * matches its pack prefix.
     */
    private static String recKey = "";

    /**
     * Clearing stop here means a cancel aimed at an earlier job does not end this one.
     */
    static void begin(String what) { busy = what; stop = false; }
    static void idle() { busy = ""; }
    static boolean cancelled() { return stop; }

    /** Cancels the running job and the running install. */
    static void cancel() { stop = true; halt = true; }

    /** The native engine runs on this CPU: an ABI sherpa-onnx ships for. */
    static boolean ok(Context c) {
        for (String abi : Build.SUPPORTED_ABIS)
            if (abi.matches("arm64-v8a|armeabi-v7a|x86_64|x86")) return true;
        return false;
    }

    /** ok, and not a low-RAM device. */
    static boolean can(Context c) {
        ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        // When the ActivityManager is unavailable the device counts as not low-RAM.
        return ok(c) && (am == null || !am.isLowRamDevice());
    }

    static int threads() {
        // Half the cores, clamped to 1..4: 8 cores give 4, 3 cores give 1, and 1 core gives 0,
        // raised to 1.
        return Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() / 2));
    }

    private static File root(Context c) { return new File(c.getNoBackupFilesDir(), "stt"); }

    static boolean has(Context c, String pack) {
        // The id is checked before any path is built, and only .ok marks a pack as complete.
        return pack != null && pack.matches(ID) && new File(new File(root(c), pack), ".ok").isFile();
    }

    /** {can, ok, threads, busy, packs {id: kind}} and, while installing, {get, got, all}. */
    static String state(Context c) {
        JSONObject o = new JSONObject();
        try {
            JSONObject packs = new JSONObject();
            File[] ds = root(c).listFiles();
            if (ds != null) for (File d : ds) {
                File ok = new File(d, ".ok");
                // A pack whose .ok cannot be read or parsed is left out of packs rather than
                // failing the whole state.
                if (ok.isFile()) try { packs.put(d.getName(), new JSONObject(read(ok)).optString("kind")); }
                catch (Exception ignored) {}
            }
            o.put("can", can(c)).put("ok", ok(c)).put("threads", threads()).put("busy", busy).put("packs", packs);
            // The volatile is read once, so the check and the later use see the same pack.
            String g = getting;
            if (!g.isEmpty()) {
                long got = 0;
                File[] fs = new File(root(c), g).listFiles();
                // got counts the bytes of every file now in the pack folder, including a file
                // still downloading.
                if (fs != null) for (File f : fs) got += f.length();
                o.put("get", g).put("got", got).put("all", getAll);
            }
        } catch (Exception ignored) {}
        return o.toString();
    }

    // ------------------------------------------------------------ pack store

    private static String name(String n) throws IOException {
        // Rejecting a leading dot keeps ".ok", ".ok.tmp" and ".." out, and the character set
        // allows no path separators.
        if (!n.matches("[A-Za-z0-9._-]{1,80}") || n.startsWith(".")) throw new IOException("name");
        return n;
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static void tell(Out out, String id, String k, Object v) {
        // A failing listener is ignored, so reporting never breaks the install or the caller.
        try { out.send(new JSONObject().put("k", "pack").put("id", id).put(k, v)); } catch (Exception ignored) {}
    }

    /**
     * Installs a pack (its JSON: id, files [{n, s, sha}], use, kind, ...): each file from
     * base/n into stt/id/ with Fetch.to, its size and SHA-256 checked, then .ok holding the JSON.
     * Sends pack {i, n} per file, then pack {done} or pack {err}.
     */
    static void get(Context c, String base, String json, Out out) {
        String id;
        // Unparsable JSON gives an empty id, which then fails the ID check and is reported as err
        // id.
        try { id = new JSONObject(json).getString("id"); } catch (Exception e) { id = ""; }
        final String pid = id;
        // The lock makes the check and claim of getting one step, so two concurrent calls cannot
        // both start; halt is reset here so an earlier cancel does not stop this install.
        synchronized (Stt.class) {
            if (!getting.isEmpty()) { tell(out, pid, "err", "busy"); return; }
            if (!pid.matches(ID)) { tell(out, pid, "err", "id"); return; }
            getting = pid;
            halt = false;
        }
        GET.execute(() -> {
            try {
                JSONObject p = new JSONObject(json);
                File d = new File(root(c), pid);
                d.mkdirs();
                // .ok goes first, so during a reinstall the pack reads as not installed.
                new File(d, ".ok").delete();
                JSONArray fs = p.getJSONArray("files");
                long all = 0;
                // Sizes are summed before any download so progress has a total; files of 100 and
                // 250 bytes give 350.
                for (int i = 0; i < fs.length(); i++) all += fs.getJSONObject(i).getLong("s");
                getAll = all;
                for (int i = 0; i < fs.length(); i++) {
                    // Cancel is checked before each file; the file in progress finishes its fetch
                    // first.
                    if (halt) throw new IOException("cancel");
                    JSONObject f = fs.getJSONObject(i);
                    String n = name(f.getString("n"));
                    long s = f.getLong("s");
                    File dst = new File(d, n);
                    // A file already complete from an earlier try is kept.
                    if (dst.length() != s) Fetch.to(base + (base.endsWith("/") ? "" : "/") + n, dst, "Zenith");
                    // A file of the wrong size is deleted, so the next attempt downloads it again
                    // instead of keeping it.
                    if (dst.length() != s) { dst.delete(); throw new IOException("size " + n); }
                    String sha = f.optString("sha");
                    // An empty sha skips the check; the comparison ignores case against the
                    // lowercase hex from sha().
                    if (!sha.isEmpty() && !sha.equalsIgnoreCase(sha(dst))) { dst.delete(); throw new IOException("sha " + n); }
                    try { out.send(new JSONObject().put("k", "pack").put("id", pid).put("i", i + 1).put("n", fs.length())); }
                    catch (Exception ignored) {}
                }
                // The JSON goes to a temporary file and is renamed, so .ok never exists half
                // written.
                File tmp = new File(d, ".ok.tmp");
                try (FileOutputStream os = new FileOutputStream(tmp)) { os.write(json.getBytes(StandardCharsets.UTF_8)); }
                if (!tmp.renameTo(new File(d, ".ok"))) throw new IOException("move");
                getting = "";   // free before the last event, so its listener may install again
                tell(out, pid, "done", true);
            } catch (Throwable e) {
                Log.w(TAG, "get " + pid + ": " + e);
                // Already verified files stay in place, so a retry skips them through the size
                // check.
                getting = "";
                tell(out, pid, "err", String.valueOf(e.getMessage()));
            }
        });
    }

    private static String sha(File f) throws Exception {
        // Reads in 64 KB blocks, so a large model file is never held in memory at once.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (FileInputStream in = new FileInputStream(f)) {
            byte[] b = new byte[65536]; int k;
            while ((k = in.read(b)) > 0) md.update(b, 0, k);
        }
        StringBuilder hex = new StringBuilder();
        // Two lowercase hex digits per byte, 64 characters for SHA-256.
        for (byte x : md.digest()) hex.append(String.format("%02x", x));
        return hex.toString();
    }

    /** Removes a pack: .ok first, so it reads as gone, then its files; an lm pack is unloaded by LiteLm. */
    static String drop(Context c, String id) {
        JSONObject o = new JSONObject();
        try {
            if (id == null || !id.matches(ID)) throw new IOException("id");
            // A pack still being installed cannot be removed.
            if (id.equals(getting)) throw new IOException("busy");
            File d = new File(root(c), id), ok = new File(d, ".ok");
            // The kind is read before .ok is deleted, since .ok is the only record of it.
            if (ok.isFile() && "lm".equals(new JSONObject(read(ok)).optString("kind"))) LiteLm.drop(c, id);
            ok.delete();
            // The unload goes to POOL because rec belongs to that thread, and it runs after any
            // job already running; the trailing "|" keeps pack "ab" from matching id "a".
            POOL.execute(() -> { if (recKey.startsWith(id + "|")) unload(); });
            File[] fs = d.listFiles();
            if (fs != null) for (File f : fs) f.delete();
            // ok is true when the folder was deleted or is already gone; anything left inside
            // makes it false.
            o.put("ok", d.delete() || !d.exists());
        } catch (Exception e) {
            try { o.put("ok", false).put("e", String.valueOf(e.getMessage())); } catch (Exception ignored) {}
        }
        return o.toString();
    }

    // ------------------------------------------------------------ recognizer

    private static String path(File d, JSONObject use, String k) throws Exception {
        // Each model file name passes the same name check as an install, so use cannot point
        // outside the pack folder.
        return new File(d, name(use.getString(k))).getAbsolutePath();
    }

    /** The pack's recognizer, by its kind: sense (SenseVoice), moonshine or transducer. */
    private static OfflineRecognizer load(File d, String pack, String kind, JSONObject use, String lang) throws Exception {
        int t = threads();
        // Any language outside the list becomes auto; only SenseVoice is given it, but it still
        // forms part of the cache key.
        String l = lang != null && lang.matches("zh|en|ja|ko|yue") ? lang : "auto";
        String k = pack + "|" + t + "|" + l;
        // Same pack, thread count and language reuse the loaded recognizer and skip the model
        // load.
        if (rec != null && k.equals(recKey)) return rec;
        // The old recognizer is released before the new one is built, so two are never loaded at
        // once.
        unload();
        OfflineModelConfig.Builder m = OfflineModelConfig.builder().setTokens(path(d, use, "tokens"))
            .setNumThreads(t).setDebug(false).setProvider("cpu");
        if ("sense".equals(kind)) {
            m.setSenseVoice(OfflineSenseVoiceModelConfig.builder().setModel(path(d, use, "model"))
                .setLanguage(l).setInverseTextNormalization(true).build());
        } else if ("moonshine".equals(kind)) {
            m.setMoonshine(OfflineMoonshineModelConfig.builder().setPreprocessor(path(d, use, "pre"))
                .setEncoder(path(d, use, "enc")).setUncachedDecoder(path(d, use, "udec"))
                .setCachedDecoder(path(d, use, "cdec")).build());
        } else if ("transducer".equals(kind)) {
            m.setTransducer(OfflineTransducerModelConfig.builder().setEncoder(path(d, use, "enc"))
                .setDecoder(path(d, use, "dec")).setJoiner(path(d, use, "join")).build());
        } else throw new IOException("kind");
        rec = new OfflineRecognizer(OfflineRecognizerConfig.builder()
            .setOfflineModelConfig(m.build()).setDecodingMethod("greedy_search").build());
        // The key is set only after construction succeeds; if it throws, rec stays null and recKey
        // empty from unload.
        recKey = k;
        return rec;
    }

    private static void unload() {
        OfflineRecognizer r = rec;
        rec = null;
        recKey = "";
        if (r != null) try { r.release(); } catch (Throwable ignored) {}
    }

    /** Collects decoded audio as 16 kHz mono floats; decode progress is the first 10%. */
    private static final class Pcm implements Sink {
        private final String job;
        private final Out out;
        private Resample resampler;
        /**
         * Starts with room for 30 s (480000 samples) and doubles when full.
         */
        private float[] a = new float[RATE * 30];
        private int n;
        /**
         * Time of the last progress tick, limiting ticks to one every 700 ms.
         */
        private long lastTick;

        Pcm(String job, Out out) { this.job = job; this.out = out; }

        @Override
        public void put(ByteBuffer chunk, int sampleRate, int channels, int encoding, double fraction) throws Exception {
            // The resampler is made from the rate of the first chunk it receives.
            if (resampler == null) resampler = new Resample(sampleRate, RATE, this::add);
            boolean fl = encoding == AudioFormat.ENCODING_PCM_FLOAT;
            // Bytes per frame: 2 per sample for 16-bit, 4 for float, so 16-bit stereo gives 4.
            int frame = channels * (fl ? 4 : 2);
            while (chunk.remaining() >= frame) {
                float mixed = 0f;
                // Channels are summed and averaged to mono; 16-bit samples divided by 32768 fall
                // in -1..1.
                for (int i = 0; i < channels; i++) mixed += fl ? chunk.getFloat() : chunk.getShort() / 32768f;
                resampler.feed(mixed / channels);
            }
            long now = System.currentTimeMillis();
            if (now - lastTick > 700) {
                lastTick = now;
                // Decoding counts as the first tenth of the job, so a fraction of 0.5 reports
                // 0.05.
                out.send(new JSONObject().put("k", "tick").put("id", job).put("pct", Math.min(0.10, fraction * 0.10)));
            }
        }

        private void add(float s) {
            if (n == a.length) a = Arrays.copyOf(a, n * 2);
            a[n++] = s;
        }

        float[] end() throws Exception {
            // The resampler finishes first, then the array is trimmed to the n samples actually
            // written.
            if (resampler != null) resampler.end();
            return Arrays.copyOf(a, n);
        }
    }

    /**
     * Transcribes a file with the pack's recognizer: decode, resample to 16 kHz, cut at quiet
     * points (Cut.parts, parts of Cut.cap(kind, use.cap) seconds), recognise each part. Sends
     * tick, seg {t, d, x} and one final done or err {e}. The caller deletes its file.
     */
    static void run(Context c, Uri uri, String pack, String lang, String jobId, Out out) {
        POOL.execute(() -> {
            // Marks the job busy and clears stop before any work.
            begin("stt:" + jobId);
            long wall = SystemClock.elapsedRealtime();
            try {
                if (!has(c, pack)) throw new IOException("pack");
                if (!ok(c)) throw new IOException("cpu");
                File d = new File(root(c), pack);
                JSONObject m = new JSONObject(read(new File(d, ".ok")));
                String kind = m.optString("kind");
                JSONObject use = m.getJSONObject("use");
                Pcm sink = new Pcm(jobId, out);
                decode(c, uri, sink);
                float[] a = sink.end();
                // A cancel during decoding ends the job here, before the model is loaded.
                if (stop) throw new IOException("cancel");
                // Less than 0.3 s of audio (4800 samples) is reported as noaudio.
                if (a.length < RATE * 3 / 10) throw new IOException("noaudio");
                long t0 = SystemClock.elapsedRealtime();
                OfflineRecognizer r = load(d, pack, kind, use, lang);
                long t1 = SystemClock.elapsedRealtime();
                // The cap in seconds times RATE gives the longest part in samples: a cap of 20
                // allows 320000 samples.
                int[] ends = Cut.parts(a, (int) (Cut.cap(kind, use.optDouble("cap", 0)) * RATE), RATE);
                int sent = 0, from = 0;
                for (int i = 0; i < ends.length; i++) {
                    if (stop) throw new IOException("cancel");
                    // A new stream per part, released in finally even when decoding throws, so
                    // native streams do not pile up.
                    OfflineStream s = r.createStream();
                    try {
                        s.acceptWaveform(Arrays.copyOfRange(a, from, ends[i]), RATE);
                        r.decode(s);
                        String x = r.getResult(s).getText().trim();
                        if (!x.isEmpty()) {
                            sent++;
                            // t and d are seconds: a part from sample 160000 to 240000 gives t
                            // 10.0 and d 5.0.
                            out.send(new JSONObject().put("k", "seg").put("id", jobId).put("t", from / (double) RATE)
                                .put("d", (ends[i] - from) / (double) RATE).put("x", x));
                        }
                    } finally {
                        s.release();
                    }
                    from = ends[i];
                    out.send(new JSONObject().put("k", "tick").put("id", jobId)
                        .put("pct", Math.min(0.99, 0.1 + 0.9 * (i + 1) / ends.length)));
                }
                long all = SystemClock.elapsedRealtime() - wall;
                // ms is the whole job, load the model load, dec everything after it.
                out.send(new JSONObject().put("k", "done").put("id", jobId).put("pack", pack).put("eng", kind)
                    .put("audio", a.length / (double) RATE).put("ms", all).put("load", t1 - t0)
                    .put("dec", SystemClock.elapsedRealtime() - t1).put("segs", sent).put("threads", threads()));
            } catch (Throwable fail) {
                Log.w(TAG, "run stopped: " + fail);
                // After running out of memory the cached recognizer is dropped, so the next job
                // loads it again.
                if (fail instanceof OutOfMemoryError) unload();
                try {
                    out.send(new JSONObject().put("k", "err").put("id", jobId).put("eng", "stt")
                        .put("e", fail instanceof OutOfMemoryError ? "mem" : String.valueOf(fail.getMessage())));
                } catch (Exception ignored) {}
            } finally {
                // busy is cleared however the job ends.
                idle();
            }
        });
    }

    // ---------------------------------------------------------------- decode

    /**
     * Decodes the first audio track of any Uri: raw PCM straight from MediaExtractor, anything
     * else through MediaCodec. The sink gets whole frames with the decode fraction.
     */
    static void decode(Context c, Uri uri, Sink sink) throws Exception {
        MediaExtractor ex = new MediaExtractor();
        MediaCodec codec = null;
        try {
            ex.setDataSource(c, uri, null);
            MediaFormat f = null;
            // The first audio track is selected and the rest are ignored.
            for (int i = 0; i < ex.getTrackCount() && f == null; i++) {
                MediaFormat g = ex.getTrackFormat(i);
                String mime = g.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) { f = g; ex.selectTrack(i); }
            }
            if (f == null) throw new IOException("notrack");
            String mime = f.getString(MediaFormat.KEY_MIME);
            // Duration in microseconds; when absent it is 0 and the reported fraction stays 0.
            long dur = f.containsKey(MediaFormat.KEY_DURATION) ? f.getLong(MediaFormat.KEY_DURATION) : 0;
            int rate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE), ch = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            // Without a PCM encoding key the data is taken as 16-bit.
            int enc = f.containsKey(MediaFormat.KEY_PCM_ENCODING)
                ? f.getInteger(MediaFormat.KEY_PCM_ENCODING) : AudioFormat.ENCODING_PCM_16BIT;
            // Holds bytes of a frame split across two buffers until the rest arrives.
            ByteBuffer pend = ByteBuffer.allocate(1 << 16);
            if (MediaFormat.MIMETYPE_AUDIO_RAW.equals(mime)) {
                ByteBuffer in = ByteBuffer.allocate(1 << 16);
                long bytes = 0;
                int frame = ch * (enc == AudioFormat.ENCODING_PCM_FLOAT ? 4 : 2);
                while (true) {
                    if (stop) throw new IOException("cancel");
                    in.clear();
                    int n = ex.readSampleData(in, 0);
                    if (n < 0) break;
                    bytes += n;
                    pend = hand(sink, pend, in.array(), n, rate, ch, enc,
                        dur > 0 ? bytes / frame * 1e6 / rate / dur : 0);
                    ex.advance();
                }
                return;
            }
            codec = MediaCodec.createDecoderByType(mime);
            codec.configure(f, null, null, 0);
            codec.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean fed = false;
            while (true) {
                if (stop) throw new IOException("cancel");
                // Once end of stream is queued, no more input is read, but output keeps draining.
                if (!fed) {
                    // 10 ms waits keep the loop checking stop while the codec is busy.
                    int i = codec.dequeueInputBuffer(10_000);
                    if (i >= 0) {
                        int n = ex.readSampleData(codec.getInputBuffer(i), 0);
                        if (n < 0) {
                            codec.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            fed = true;
                        } else {
                            codec.queueInputBuffer(i, 0, n, ex.getSampleTime(), 0);
                            ex.advance();
                        }
                    }
                }
                int o = codec.dequeueOutputBuffer(info, 10_000);
                if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The codec can report rate, channels or encoding different from the
                    // container; later buffers use these.
                    MediaFormat of = codec.getOutputFormat();
                    rate = of.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    ch = of.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    enc = of.containsKey(MediaFormat.KEY_PCM_ENCODING)
                        ? of.getInteger(MediaFormat.KEY_PCM_ENCODING) : AudioFormat.ENCODING_PCM_16BIT;
                } else if (o >= 0) {
                    if (info.size > 0) {
                        ByteBuffer b = codec.getOutputBuffer(o);
                        // Copied out because the codec reclaims the buffer at releaseOutputBuffer.
                        byte[] data = new byte[info.size];
                        b.position(info.offset);
                        b.get(data);
                        pend = hand(sink, pend, data, info.size, rate, ch, enc,
                            dur > 0 ? info.presentationTimeUs / (double) dur : 0);
                    }
                    codec.releaseOutputBuffer(o, false);
                    // The end-of-stream flag on output, not input, ends decoding, so the last
                    // samples are handed over.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
                }
            }
        } finally {
            // Errors from stop are ignored, so release always runs.
            if (codec != null) { try { codec.stop(); } catch (Throwable ignored) {} codec.release(); }
            ex.release();
        }
    }

    /** Appends bytes to what is pending, hands the whole frames to the sink and keeps the rest. */
    private static ByteBuffer hand(Sink sink, ByteBuffer pend, byte[] data, int n, int rate, int ch, int enc,
                                   double fraction) throws Exception {
        // With too little room left, pending bytes are flipped for reading and copied into a
        // buffer big enough for them plus n.
        if (pend.remaining() < n) {
            pend.flip();
            pend = ByteBuffer.allocate(pend.remaining() + n).put(pend);
        }
        pend.put(data, 0, n).flip();
        int frame = ch * (enc == AudioFormat.ENCODING_PCM_FLOAT ? 4 : 2);
        ByteBuffer whole = pend.slice().order(ByteOrder.LITTLE_ENDIAN);
        // Only whole frames go to the sink: 10 bytes of 16-bit stereo (4-byte frames) give 8.
        whole.limit(pend.remaining() / frame * frame);
        sink.put(whole, rate, ch, enc, Math.min(1, fraction));
        // pend moves past what the sink read, then compact moves the remainder to the front, ready
        // for the next put.
        pend.position(pend.position() + whole.position());
        pend.compact();
        return pend;
    }
}
