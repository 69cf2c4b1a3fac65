// Stand-in for sherpa-onnx's Vad (not served by any registry): reads the Silero model file its
// config names; a window is speech when its energy, as rms / (rms + 0.02), passes the threshold;
// segments open after the shortest speech, close after the shortest silence or at the longest speech.
package com.k2fsa.sherpa.onnx;

import java.util.ArrayDeque;
import java.util.Arrays;

public class Vad {
    private final SileroVadModelConfig c;
    private final int rate;
    private final ArrayDeque<SpeechSegment> done = new ArrayDeque<>();
    private float[] pend = new float[0], cur = new float[0];
    private long at;            // samples seen
    private int start, speech, quiet;
    private boolean on;

    public Vad(VadModelConfig config) {
        c = config.silero;
        rate = config.sampleRate;
        Sig.need(c.model);
    }

    public void acceptWaveform(float[] s) {
        float[] all = Arrays.copyOf(pend, pend.length + s.length);
        System.arraycopy(s, 0, all, pend.length, s.length);
        int w = c.windowSize, p = 0;
        for (; p + w <= all.length; p += w, at += w) {
            double r = Sig.rms(all, p, p + w);
            boolean loud = r / (r + 0.02) > c.threshold;
            if (!on && !loud) { cur = new float[0]; speech = 0; continue; }
            if (cur.length == 0) start = (int) at;
            cur = Arrays.copyOf(cur, cur.length + w);
            System.arraycopy(all, p, cur, cur.length - w, w);
            if (loud) { speech++; quiet = 0; } else quiet++;
            if (!on && speech * w >= c.minSpeechDuration * rate) on = true;
            if (on && (quiet * w >= c.minSilenceDuration * rate || cur.length >= c.maxSpeechDuration * rate)) {
                done.add(new SpeechSegment(start, Arrays.copyOf(cur, cur.length - quiet * w)));
                cur = new float[0]; speech = 0; quiet = 0; on = false;
            }
        }
        pend = Arrays.copyOfRange(all, p, all.length);
    }

    public boolean empty() { return done.isEmpty(); }

    public SpeechSegment front() { return done.peekFirst(); }

    public void pop() { done.pollFirst(); }

    public void reset() {
        done.clear();
        pend = new float[0]; cur = new float[0];
        speech = 0; quiet = 0; on = false;
    }

    public void release() { reset(); }
}
