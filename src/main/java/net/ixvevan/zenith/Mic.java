package net.ixvevan.zenith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * 휴대폰/BT 마이크로 한 번 듣고 전사.
 * BT 라우팅(SCO) → 연결 실패하면 내장 마이크로 폴백. 침묵이면 녹음 종료.
 * 녹음 → WAV → Stt → 텍스트 콜백.
 */
final class Mic {

    private Mic() {}

    private static final int RATE = 16000;

    /** 마이크 레벨(0~1) 리스너. 녹음 스레드에서 호출되고, 발화 녹음이 끝나면 -1. */
    static volatile Lvl lvl;

    /** 레벨 콜백 — 녹음 스레드에서 호출됨. */
    interface Lvl { void on(float level); }

    /**
     * 사용할 STT 팩 이름. 한국어이고 ko 팩이 있으면 ko, 아니면 sv24.
     */
    static String pack(Context c, String lang) {
        if ("ko".equals(lang) && Stt.has(c, "ko")) return "ko";
        if (Stt.has(c, "sv24")) return "sv24";
        return null;  // 설치된 팩 없음
    }

    /** 지금 마이크로 듣는 중인지. */
    static boolean busy() { return busy; }

    private static volatile boolean busy;

    /** (전사, 오류코드). 오류: busy, nopack, e5, perm, e7, 또는 stt:&lt;코드&gt;. */
    interface Done { void end(String text, String err); }

    static void listen(Context c, String lan, String kind, Done d) {
        // "en-US" becomes "en"; a null language falls back to "ko".
        String lang = lan == null ? "ko" : lan.split("-")[0].toLowerCase();
        String pack = pack(c, lang);
        if (pack == null) { d.end("", "nopack"); return; }             // 설치된 팩 없음
        // 동시 녹음 방지.
        if (busy || Talk.on()) { d.end("", "busy"); return; }        // 이미 듣는 중이거나 Talk 진행 중 — skip
        // busy is set before the thread starts, so a later call returns "busy" until this one
        // clears it.
        busy = true;
        new Thread(() -> {
            AudioRecord rec = null;
            File pcm = null;
            try {
                int min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                if (min <= 0) { busy = false; d.end("", "e5"); return; }

                AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
                boolean sco = false;
                BroadcastReceiver sr = null;
                // BT 라우팅 시도 — 실패하면 내장으로 폴백.
                if ("sco".equals(kind) && am != null && am.isBluetoothScoAvailableOffCall()) {
                    final CountDownLatch up = new CountDownLatch(1);
                    sr = new BroadcastReceiver() {
                        @Override public void onReceive(Context ctx, Intent i) {
                            if (i.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1) == AudioManager.SCO_AUDIO_STATE_CONNECTED)
                                up.countDown();
                        }
                    };
                    c.registerReceiver(sr, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
                    am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    am.startBluetoothSco();
                    am.setBluetoothScoOn(true);
                    // Waits up to 2.5 s for the SCO connected broadcast. On timeout the routing
                    // and mode are undone here, and teardown later only unregisters the receiver.
                    sco = up.await(2500, TimeUnit.MILLISECONDS);
                    if (!sco) {
                        am.stopBluetoothSco();
                        am.setBluetoothScoOn(false);
                        am.setMode(AudioManager.MODE_NORMAL);
                    }
                }
                // SCO 연결되면 VOICE_COMMUNICATION, 아니면 MIC.
                final boolean scoOn = sco;
                final BroadcastReceiver fsr = sr;
                // Every exit path after this point runs teardown once, releasing the receiver and,
                // only if SCO connected, the routing.
                Runnable teardown = () -> {
                    if (fsr != null) try { c.unregisterReceiver(fsr); } catch (Exception ignored) {}
                    if (scoOn && am != null) {
                        am.stopBluetoothSco(); am.setBluetoothScoOn(false); am.setMode(AudioManager.MODE_NORMAL);
                    }
                };

                rec = new AudioRecord(scoOn ? MediaRecorder.AudioSource.VOICE_COMMUNICATION : MediaRecorder.AudioSource.MIC,
                        RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(min, RATE));
                if (rec.getState() != AudioRecord.STATE_INITIALIZED) {
                    rec.release();
                    teardown.run();
                    busy = false;
                    d.end("", "perm"); return;   // 초기화 실패 — 마이크 권한 없음으로 처리
                }

                File dir = new File(c.getCacheDir(), "in");
                dir.mkdirs();
                pcm = new File(dir, "mic-" + System.currentTimeMillis() + ".wav");

                // 1600 samples at 16 kHz is 100 ms per read.
                short[] buf = new short[1600];  // ~100ms
                // 16000 samples/s × 2 bytes × 12 = 384000 bytes, which is 12 s of audio.
                ByteBuffer bytes = ByteBuffer.allocate(RATE * 2 * 12).order(ByteOrder.LITTLE_ENDIAN);  // ~12s최대
                long start = System.currentTimeMillis(), last = start;
                boolean spoke = false;
                double floor = -1;  // 적응 잡음(음성x) 레벨
                rec.startRecording();
                try {
                    while (true) {
                        int n = rec.read(buf, 0, buf.length);
                        if (n <= 0) {  // 읽기 실패 — 1.5초가 지나도 모은 데이터가 없으면 중단.
                            // Failed reads are retried for up to 1.5 s while nothing is stored yet.
                            // Once audio is stored, a failed read (e.g. the headset dropped) ends
                            // recording, and what was stored goes on as below.
                            if (System.currentTimeMillis() - start > 1500 || bytes.position() > 0) break;
                            continue;
                        }
                        long now = System.currentTimeMillis();
                        double sum = 0;
                        for (int i = 0; i < n; i++) sum += (double) buf[i] * buf[i];
                        // RMS amplitude of this block.
                        double lvl = Math.sqrt(sum / n);
                        // 잡음 추적(말할 때 제외) → 동적 말하기 문턱.
                        if (floor < 0) floor = lvl;
                        else if (!spoke) floor = Math.min(floor * 1.02 + 1, Math.max(floor * 0.9 + lvl * 0.1, 1.0));
                        // A block counts as speech only if it is above three times the floor and
                        // also above 600.
                        boolean loud = lvl > Math.max(3.0 * floor, 600.0);
                        if (loud) { spoke = true; last = now; }
                        // 리스너가 있을 때만 레벨 전달.
                        Lvl ml = Mic.lvl;
                        // log10(level / floor) / 1.5, clamped to 0..1, with the floor taken as at
                        // least 30. A ratio of 1 or less gives 0, and about 31.6× gives 1.
                        if (ml != null) ml.on((float) Math.max(0.0, Math.min(1.0, Math.log10(lvl / Math.max(floor, 30.0)) / 1.5)));
                        // The check comes before the write, so the buffer never overflows and
                        // recording ends at the 12 s cap.
                        if (bytes.remaining() < n * 2) break;  // 캡 ~12s
                        for (int i = 0; i < n; i++) bytes.putShort(buf[i]);
                        // After speech, 1.1 s of quiet ends recording. Without speech, recording
                        // gives up after 7 s.
                        if (spoke ? (now - last > 1100) : (now - start > 7000)) break;  // 발화 후 침묵 1.1s 또는 7s간 발화 없음
                    }
                } catch (Throwable t) {
                    // 녹음 중 오류 — 장치와 SCO를 정리하고 넘김.
                    try { rec.stop(); } catch (Exception ignored) {}
                    rec.release();
                    teardown.run();
                    // Rethrown to the outer catch, which clears busy, deletes the file and reports
                    // the error.
                    throw t;
                }
                try { rec.stop(); } catch (Exception ignored) {}
                rec.release();
                teardown.run();
                if (!spoke) {   // 발화 없음 — 전사 생략.
                    busy = false;
                    pcm.delete();
                    d.end("", "e7"); return;
                }

                // PCM에 WAV 헤더를 붙여 저장.
                Lvl ml = Mic.lvl;
                if (ml != null) ml.on(-1f);  // 레벨 표시 종료
                ((Buffer) bytes).flip();
                try (FileOutputStream f = new FileOutputStream(pcm)) {
                    ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
                    int len = bytes.remaining();
                    // 44-byte header: PCM format 1, mono, 16 kHz, 32000 bytes/s, 2-byte frames, 16
                    // bits. The RIFF size is 36 + data length.
                    h.put("RIFF".getBytes()).putInt(36 + len).put("WAVEfmt ".getBytes()).putInt(16)
                     .putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2)
                     .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(len);
                    f.write(h.array());
                    f.write(bytes.array(), 0, len);
                }

                StringBuilder text = new StringBuilder();
                File wav = pcm;
                // busy stays true until Stt reports "done" or "err". Segments are joined with
                // single spaces.
                Stt.run(c, Uri.fromFile(pcm), pack, lang, "mic" + start, j -> {
                    String k = j.optString("k");
                    if ("seg".equals(k)) {
                        String x = j.optString("x").trim();
                        if (!x.isEmpty()) { if (text.length() > 0) text.append(' '); text.append(x); }
                    } else if ("done".equals(k)) {
                        busy = false;
                        wav.delete();
                        d.end(text.toString(), text.length() == 0 ? "e7" : "");
                    } else if ("err".equals(k)) {
                        busy = false;
                        wav.delete();
                        d.end("", "stt:" + j.optString("e"));
                    }
                });
            } catch (Throwable t) {
                Log.w("ZenithMic", "listen failed: " + t);
                busy = false;
                if (pcm != null) pcm.delete();
                // An exception whose message is exactly "perm" is reported as perm; anything else
                // is reported as e5.
                d.end("", "perm".equals(String.valueOf(t.getMessage())) ? "perm" : "e5");
            }
        }, "zn-mic").start();
    }
}
