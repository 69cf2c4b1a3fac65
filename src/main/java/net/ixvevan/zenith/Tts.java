/*
 * Synthesizes speech on the device with a sherpa-onnx OfflineTts engine built from a Supertonic
 * model pack, and plays it through a streaming AudioTrack. Loading, warm-up, synthesis and
 * unloading all run on one single-threaded executor, so the shared engine fields are changed by
 * one worker at a time. Callers of say and stop raise a generation counter at once, which cancels
 * older requests. say parses a JSON body, loads the model if needed, synthesizes each chunk and
 * queues the samples to a Player thread, which writes them to the track and reports start and end
 * events through Out. A marker file is written around the native load, so if that load kills the
 * process, TTS stays off for the same install.
 */
package net.ixvevan.zenith;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

import com.k2fsa.sherpa.onnx.GenerationConfig;
import com.k2fsa.sherpa.onnx.OfflineTts;
import com.k2fsa.sherpa.onnx.OfflineTtsConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsSupertonicModelConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * sherpa-onnx Supertonic 모델로 기기 안에서 음성 합성.
 */
final class Tts {

    private Tts() {
    }

    /**
     * Names the pack directory under the no-backup files and forms part of the key of the loaded
     * engine.
     */
    static final String PACK = "tts1";
    /**
     * One worker thread runs every load, unload, warm-up and synthesis task, so the engine is
     * never released while another task is generating with it.
     */
    private static final ExecutorService POOL = Executors.newSingleThreadExecutor();
    private static final String TAG = "ZenithTts";
    /**
     * Language codes accepted per segment; make throws an IOException "lang" for any other code.
     */
    private static final Set<String> LANGS =
            new HashSet<>(Arrays.asList("en", "ko", "ja", "ar", "bg", "cs", "da", "de", "el", "es", "et",
                    "fi", "fr", "hi", "hr", "hu", "id", "it", "lt", "lv", "nl", "pl", "pt", "ro", "ru",
                    "sk", "sl", "sv", "tr", "uk", "vi"));

    /**
     * Null while no engine is loaded; changed only on the pool thread but read from other threads
     * by state, warm and say.
     */
    private static volatile OfflineTts tts;
    private static volatile Player player;
    private static volatile int sampleRate;
    /**
     * Generation counter: each say task keeps the value it was given and gives up once stop or a
     * newer say has raised it.
     */
    private static volatile int runId;
    /**
     * Pack name and thread count of the loaded engine, such as PACK followed by "|4"; load skips
     * reloading when this matches, and unload resets it to empty.
     */
    private static String key = "";
    /**
     * When true, new tracks and focus requests use the voice-communication usage instead of the
     * media usage.
     */
    static volatile boolean comm;

    /**
     * True only after a Player has started its track, and until that player is killed or finishes.
     */
    static boolean speaking() {
        Player p = player;
        return p != null && p.playing;
    }

    /**
     * Holds "warm" or "say" while that pool task runs and is empty otherwise; state reports it.
     */
    private static volatile String busy = "";

    // 이 설치본에서 지난 네이티브 로드가 도중에 죽었으면(표식이 남았으면) true.
    private static Boolean brokenFlag;

    /**
     * Directory holding the model files and the .ok manifest that load reads.
     */
    private static File dir(Context c) {
        return new File(new File(c.getNoBackupFilesDir(), "stt"), PACK);
    }

    /**
     * Marker written just before the native engine is constructed and deleted right after.
     */
    private static File mark(Context c) {
        return new File(c.getNoBackupFilesDir(), "tts-load");
    }

    /**
     * The package's last update time identifies the install, so a marker left by an earlier
     * install stops matching after an update; if the lookup fails the result is "0".
     */
    private static String stamp(Context c) {
        try {
            return String.valueOf(c.getPackageManager()
                    .getPackageInfo(c.getPackageName(), 0).lastUpdateTime);
        } catch (Exception e) {
            return "0";
        }
    }

    /**
     * Computed once per process and then cached. It is true only when the marker exists and holds
     * the current stamp, which means a load in this install never reached the delete. A failed
     * read counts as not broken.
     */
    private static synchronized boolean broken(Context c) {
        if (brokenFlag == null) {
            File m = mark(c);
            try { brokenFlag = m.isFile()
                    && stamp(c).equals(new String(readAll(m), StandardCharsets.UTF_8)); }
            catch (Exception e) { brokenFlag = false; }
        }
        return brokenFlag;
    }

    /**
     * Usable only when Stt.can allows it and no crashed load is recorded for this install.
     */
    static boolean can(Context c) {
        return Stt.can(c) && !broken(c);
    }

    /**
     * The "sr" key is added only after an engine has reported its sample rate; a JSON error keeps
     * the keys already added.
     */
    static String state(Context c) {
        JSONObject o = new JSONObject();
        try {
            o.put("ok", can(c))
             .put("have", Stt.has(c, PACK))
             .put("on", tts != null)
             .put("busy", busy)
             .put("threads", Stt.threads());
            if (sampleRate > 0) o.put("sr", sampleRate);
        } catch (Exception ignored) {
        }
        return o.toString();
    }

    /**
     * The manifest name must be 1 to 80 letters, digits, dots, underscores or hyphens, which rules
     * out path separators: "voc.onnx" passes, while "a/b" throws "name". A name that is not an
     * existing file throws "pack".
     */
    private static String path(File dir, JSONObject use, String key) throws Exception {
        String f = use.getString(key);
        if (!f.matches("[A-Za-z0-9._-]{1,80}")) throw new IOException("name");
        File x = new File(dir, f);
        if (!x.isFile()) throw new IOException("pack");
        return x.getAbsolutePath();
    }

    /**
     * Throws "cpu" when a crash is recorded or Stt.ok refuses, and "pack" when the manifest or a
     * file it lists is missing. The manifest's "use" object maps the keys dp, enc, vec, voc, cfg,
     * idx and style to file names.
     */
    private static void load(Context c) throws Exception {
        int nt = Stt.threads();
        String next = PACK + '|' + nt;
        // If the thread count changes from 4 to 2, the key differs and the engine is rebuilt with
        // 2 threads.
        if (tts != null && next.equals(key)) return;
        if (broken(c) || !Stt.ok(c)) throw new IOException("cpu");
        File dir = dir(c);
        File ok = new File(dir, ".ok");
        if (!ok.isFile()) throw new IOException("pack");
        JSONObject use = new JSONObject(new String(readAll(ok), StandardCharsets.UTF_8)).getJSONObject("use");
        // The old engine is released before the new one is built, so two models are never held at
        // once; any exception from here on leaves tts null.
        unload();

        OfflineTtsSupertonicModelConfig st = new OfflineTtsSupertonicModelConfig.Builder()
                .setDurationPredictor(path(dir, use, "dp"))
                .setTextEncoder(path(dir, use, "enc"))
                .setVectorEstimator(path(dir, use, "vec"))
                .setVocoder(path(dir, use, "voc"))
                .setTtsJson(path(dir, use, "cfg"))
                .setUnicodeIndexer(path(dir, use, "idx"))
                .setVoiceStyle(path(dir, use, "style"))
                .build();
        OfflineTtsConfig config = new OfflineTtsConfig.Builder()
                .setModel(new OfflineTtsModelConfig.Builder()
                        .setSupertonic(st).setNumThreads(nt).setDebug(false).setProvider("cpu").build())
                .build();
        // 로드 중에 네이티브가 죽으면 표식이 남아, 같은 설치본에서는 다음부터 TTS를 끈다.
        File pin = mark(c);
        // If the marker cannot be written, only crash detection is lost; the load still goes
        // ahead.
        try (FileOutputStream os = new FileOutputStream(pin)) {
            os.write(stamp(c).getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {
        }
        long t = System.currentTimeMillis();
        try {
            tts = new OfflineTts(config);
        } finally {
            // Deleting in finally means a Java exception from the constructor does not mark the
            // install broken; only a process death during construction leaves the file behind.
            pin.delete();
        }
        // key is set only after construction succeeds, so a failed load is tried again on the next
        // request.
        key = next;
        sampleRate = tts.getSampleRate();
        Log.i(TAG, "loaded sr=" + sampleRate + " voices=" + tts.getNumSpeakers()
                + " th=" + nt + " " + (System.currentTimeMillis() - t) + "ms");
    }

    /**
     * Clears the shared fields before freeing the native engine, so other threads see it gone;
     * errors from release are swallowed.
     */
    private static void unload() {
        OfflineTts t = tts;
        tts = null;
        key = "";
        sampleRate = 0;
        if (t != null) {
            try {
                t.release();
            } catch (Throwable ignored) {
            }
        }
    }

    // 모델 올리기 + 추론 한 바퀴.
    static void warm(Context c, Out out) {
        // Returns without queuing anything or sending a reply when TTS is disabled or the pack is
        // absent.
        if (!can(c) || !Stt.has(c, PACK)) return;
        POOL.execute(() -> {
            long t = System.currentTimeMillis();
            try {
                busy = "warm";
                // A test synthesis runs only after a fresh load: one short Korean word with
                // speaker 0, speed 1, two steps and no gap, and the samples are discarded.
                boolean was = tts != null;
                load(c);
                long loadMs = System.currentTimeMillis() - t;
                if (!was) make(seg("준비", "ko"), 0, 1f, 2, 0f);
                // The success reply carries the load time and the total time in ms; a failure
                // reply has ok false and "mem" or the exception message.
                out.send(new JSONObject().put("k", "warm").put("ok", true)
                        .put("load", loadMs).put("ms", System.currentTimeMillis() - t));
                busy = "";
            } catch (Throwable e) {
                try {
                    // Freeing the engine after running out of memory makes the next request reload
                    // from scratch.
                    if (e instanceof OutOfMemoryError) unload();
                    Log.w(TAG, "warm: " + e);
                    try {
                        out.send(new JSONObject().put("k", "warm").put("ok", false)
                                .put("e", e instanceof OutOfMemoryError ? "mem" : String.valueOf(e.getMessage())));
                    } catch (Exception ignore) {
                    }
                } finally {
                    busy = "";
                }
            }
        });
    }

    /**
     * Builds the segment array shape that make expects; a JSON error gives an empty array, which
     * produces no audio.
     */
    private static JSONArray seg(String t, String lang) {
        try {
            return new JSONArray().put(new JSONObject().put("t", t).put("lang", lang));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    // 세그먼트마다 합성해 gap초의 무음을 사이에 두고 잇는다.
    private static float[] make(JSONArray segs, int sid, float speed, int steps, float gap) throws Exception {
        List<float[]> parts = new ArrayList<>();
        // Gap length in samples: a 24000 Hz rate with a 0.08 s gap gives 1920.
        int gapN = Math.round(tts.getSampleRate() * gap);
        int total = 0;
        for (int i = 0; i < segs.length(); i++) {
            JSONObject s = segs.getJSONObject(i);
            String t = s.optString("t").trim();
            String lang = s.optString("lang", "ko");
            // Blank segments are skipped before the language check, so an unknown language on
            // empty text does not throw; a missing lang defaults to "ko".
            if (t.isEmpty()) continue;
            if (!LANGS.contains(lang)) throw new IOException("lang");
            GenerationConfig cfg = new GenerationConfig();
            cfg.setSid(sid);
            cfg.setSpeed(speed);
            cfg.setNumSteps(steps);
            Map<String, String> extra = new HashMap<>();
            extra.put("lang", lang);
            extra.put("speed", String.valueOf(speed));
            extra.put("num_steps", String.valueOf(steps));
            cfg.setExtra(extra);
            float[] pcm = tts.generateWithConfigAndCallback(t, cfg, samples -> 1).getSamples();
            if (pcm == null || pcm.length == 0) continue;
            parts.add(pcm);
            // Each kept part reserves a trailing gap, so the result also ends in silence: parts of
            // 1000 and 500 samples with gapN 100 give 1700 samples, and the second part starts at
            // 1100.
            total += pcm.length + gapN;
        }
        // The new array is zero-filled, so the gaps are silent without being written; if no
        // segment produced audio, the array is empty.
        float[] all = new float[total];
        int off = 0;
        for (float[] p : parts) {
            System.arraycopy(p, 0, all, off, p.length);
            off += p.length + gapN;
        }
        return all;
    }

    // 새 말은 세대를 올려 이전 말의 재생과 합성을 끊는다.
    static void say(Context c, String id, String body, Out out) {
        // The counter is raised on the caller's thread before queuing, so the previous request
        // sees the new generation at once; killing the old player cuts its audio immediately.
        final int gen = ++runId;
        Player old = player;
        if (old != null) old.kill();
        long t0 = System.currentTimeMillis();
        POOL.execute(() -> {
            // A request replaced while it waits in the pool queue exits without sending any event.
            if (gen != runId) return;
            Player p = null;
            int sent = 0;
            String err = null;
            boolean warm = false;
            try {
                busy = "say";
                JSONObject m = new JSONObject(body);
                JSONArray chunks = m.getJSONArray("chunks");
                // Parameters are clamped: sid to 0–9, speed to 0.7–2.0 (default 0.85), steps to
                // 1–16 (default 8), and gap to 0–0.5 s (default 0.08). For example, speed 3
                // becomes 2.0 and steps 0 becomes 1.
                int sid = Math.max(0, Math.min(9, m.optInt("sid", 0)));
                float speed = (float) Math.max(0.7, Math.min(2.0, m.optDouble("speed", 0.85)));
                int steps = Math.max(1, Math.min(16, m.optInt("steps", 8)));
                float gap = (float) Math.max(0, Math.min(0.5, m.optDouble("gap", 0.08)));
                // Records whether the engine was already loaded; the start event reports it.
                warm = tts != null;
                load(c);
                // 로드 중에 새 말이나 stop이 들어왔으면 그만둔다.
                if (gen != runId) return;
                // The player is created only after loading, so it gets the engine's sample rate.
                // It is stored in player so that stop and the next say can kill it.
                p = new Player(c, id, sampleRate, out, t0, warm);
                player = p;
                p.start();
                // Each chunk is itself a segment array; the loop ends as soon as the generation
                // changes.
                for (int i = 0; i < chunks.length() && gen == runId; i++) {
                    long ts = System.currentTimeMillis();
                    float[] pcm = make(chunks.getJSONArray(i), sid, speed, steps, gap);
                    // Returning here still runs the finally block, which ends the player with the
                    // number of chunks sent so far.
                    if (gen != runId) return;
                    // Only the first chunk's synthesis time and sample count are kept, for the
                    // start event.
                    if (i == 0) p.first(System.currentTimeMillis() - ts, pcm.length);
                    // The queue is unbounded, so put does not block and synthesis can run ahead of
                    // playback.
                    p.queue.put(pcm);
                    sent = i + 1;
                }
            } catch (Throwable e) {
                if (e instanceof OutOfMemoryError) {
                    unload();
                    err = "mem";
                } else err = String.valueOf(e.getMessage());
                Log.w(TAG, "say stopped at " + sent + ": " + e);
            } finally {
                busy = "";
                // When no player was created, an end event with n 0 and the error is sent
                // directly, unless a newer request has taken over.
                if (p == null) {
                    if (gen == runId)
                        try {
                            out.send(new JSONObject().put("k", "end").put("id", id).put("n", 0)
                                    .put("err", err == null ? "none" : err));
                        } catch (Exception ignored) {}
                } else p.end(sent, err);
            }
        });
    }

    /**
     * Makes running and queued say tasks give up, and silences the current player without waiting
     * for it.
     */
    static void stop() {
        runId++;
        Player p = player;
        if (p != null) p.kill();
    }

    /**
     * Unloading is queued behind the current pool task, so it never runs during a synthesis.
     */
    static void close() {
        stop();
        POOL.execute(Tts::unload);
    }

    /**
     * Receives JSON events whose k is "warm", "start" or "end"; start and end events also carry
     * the request id.
     */
    interface Out {
        void send(JSONObject h);
    }

    // 구간들을 AudioTrack 하나로 잇는다.
    private static final class Player extends Thread {
        /**
         * Sentinel compared by identity; an empty chunk from make is a different array, and the
         * length check skips it.
         */
        private static final float[] END = new float[0];
        final LinkedBlockingQueue<float[]> queue = new LinkedBlockingQueue<>();
        private final Context context;
        private final String id;
        private final int sampleRate;
        private final Out out;
        private final long startTime;
        private final boolean warm;
        private volatile boolean dead;
        volatile boolean playing;
        private AudioTrack track;
        private AudioFocusRequest focusRequest;
        /**
         * Chunk count handed over by end; it stays -1 until then and is reported as at least 0.
         */
        private volatile int count = -1;
        private volatile long synthMillis = -1;
        private volatile long sampleCount;
        private volatile String error; // null이면 정상 마감

        Player(Context context, String id, int sampleRate, Out out, long startTime, boolean warm) {
            super("zn-say");
            this.context = context;
            this.id = id;
            this.sampleRate = sampleRate;
            this.out = out;
            this.startTime = startTime;
            this.warm = warm;
            // A daemon thread does not keep the JVM alive.
            setDaemon(true);
        }

        void first(long synthMs, int samples) {
            synthMillis = synthMs;
            sampleCount = samples;
        }

        /**
         * Stores the count and error before queuing END, so run reads them after it takes END.
         */
        void end(int n, String err) {
            count = n;
            error = err;
            queue.offer(END);
        }

        /**
         * dead is set before the interrupt so the woken take or sleep exits. Pausing and flushing
         * drops audio already buffered so the sound stops at once, and run's finally releases the
         * track.
         */
        void kill() {
            dead = true;
            playing = false;
            interrupt();
            AudioTrack t = track;
            if (t != null) {
                try {
                    t.pause();
                    t.flush();
                } catch (Throwable ignored) {
                }
            }
        }

        /**
         * Requests transient focus that lets other audio duck, using AudioFocusRequest on API 26
         * and later and the stream-based call before that. Releasing focus reuses the stored
         * request; failures are ignored.
         */
        private void focus(boolean on) {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return;
            try {
                if (Build.VERSION.SDK_INT >= 26) {
                    if (on) {
                        focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                                .setAudioAttributes(attrs())
                                .build();
                        am.requestAudioFocus(focusRequest);
                    } else if (focusRequest != null) am.abandonAudioFocusRequest(focusRequest);
                } else {
                    if (on) am.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
                            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
                    else am.abandonAudioFocus(null);
                }
            } catch (Throwable ignored) {
            }
        }

        private static AudioAttributes attrs() {
            return new AudioAttributes.Builder()
                    .setUsage(comm ? AudioAttributes.USAGE_VOICE_COMMUNICATION : AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
        }

        @Override
        public void run() {
            AudioTrack t = null;
            boolean opened = false;
            int sent = 0;
            try {
                // The buffer is the larger of the minimum size and sampleRate bytes; with 4-byte
                // float mono samples that is a quarter second of audio.
                int minimum = AudioTrack.getMinBufferSize(sampleRate,
                        AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_FLOAT);
                t = new AudioTrack.Builder()
                        .setAudioAttributes(attrs())
                        .setAudioFormat(new AudioFormat.Builder()
                                .setSampleRate(sampleRate)
                                .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                .build())
                        .setBufferSizeInBytes(Math.max(minimum, sampleRate))
                        .setTransferMode(AudioTrack.MODE_STREAM)
                        .build();
                track = t;
                long written = 0;
                float[] pcm;
                // Ends on END or once killed; an interrupt during take lands in the
                // InterruptedException catch, which sends no event.
                while ((pcm = queue.take()) != END && !dead) {
                    if (pcm.length == 0) continue;
                    // Playback starts, focus is taken and the start event is sent only on the
                    // first non-empty chunk, so a request that produces no audio never plays or
                    // takes focus.
                    if (!opened) {
                        opened = true;
                        focus(true);
                        t.play();
                        playing = !dead;
                        // ms counts from the say call, syn is the first chunk's synthesis time,
                        // and audio is the first chunk's length in ms: 48000 samples at 24000 Hz
                        // give 2000.
                        out.send(new JSONObject().put("k", "start").put("id", id)
                                .put("ms", System.currentTimeMillis() - startTime)
                                .put("syn", synthMillis)
                                .put("audio", Math.round(sampleCount * 1000.0 / sampleRate))
                                .put("warm", warm));
                    }
                    for (int at = 0; at < pcm.length && !dead; ) {
                        // Blocks of at most 4096 samples let a kill be noticed between writes; a
                        // negative result is an AudioTrack error and ends playback with "play".
                        int r = t.write(pcm, at, Math.min(4096, pcm.length - at), AudioTrack.WRITE_BLOCKING);
                        if (r < 0) throw new IOException("write" + r);
                        at += r;
                    }
                    written += pcm.length;
                    sent++;
                }
                // 쓴 만큼 재생될 때까지 기다린다(길이 + 1.5초까지).
                long cap = System.currentTimeMillis() + written * 1000 / sampleRate + 1500;
                // Blocking writes return once the data is buffered, so this polls the playback
                // head every 20 ms until all written samples are heard. It waits at most their
                // length plus 1.5 s: 48000 samples at 24000 Hz cap the wait at 3.5 s. The mask
                // reads the head as an unsigned 32-bit count.
                while (!dead && opened && (t.getPlaybackHeadPosition() & 0xFFFFFFFFL) < written
                        && System.currentTimeMillis() < cap) {
                    Thread.sleep(20);
                }
                // A killed player sends nothing, because stop or the newer request now decides the
                // outcome.
                if (!dead) out.send(new JSONObject().put("k", "end").put("id", id)
                        .put("n", Math.max(0, count))
                        .put("ms", System.currentTimeMillis() - startTime)
                        .put("err", error)); // null이면 빠진다
            } catch (InterruptedException ignored) {
            } catch (Throwable e) {
                Log.w(TAG, "play: " + e);
                // The error case reports only the chunks fully written, not the count from say.
                if (!dead) try {
                    out.send(new JSONObject().put("k", "end").put("id", id)
                            .put("n", sent).put("err", "play"));
                } catch (Exception ignored2) {
                }
            } finally {
                playing = false;
                try {
                    if (t != null) {
                        t.pause();
                        t.flush();
                        t.release();
                    }
                } catch (Throwable ignored) {
                }
                track = null;
                if (opened) focus(false);
                // Clears the shared reference only if no newer player has replaced it.
                if (Tts.player == this) Tts.player = null;
            }
        }
    }

    private static byte[] readAll(File f) throws IOException {
        // The buffer size is the file's length when it is read, and a short read leaves trailing
        // zeros.
        byte[] b = new byte[(int) f.length()];
        int off = 0;
        try (FileInputStream in = new FileInputStream(f)) {
            while (off < b.length) {
                int n = in.read(b, off, b.length - off);
                if (n <= 0) break;
                off += n;
            }
        }
        return b;
    }
}
