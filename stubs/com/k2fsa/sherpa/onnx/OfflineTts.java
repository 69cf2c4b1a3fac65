// Stand-in for sherpa-onnx's OfflineTts (not served by any registry): reads the Supertonic files
// its config names (sample rate from the tts json, voices from the style file); speech is a short
// tone per character, its pitch from the character and voice, its length from the speed.
package com.k2fsa.sherpa.onnx;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.json.JSONArray;
import org.json.JSONObject;

public class OfflineTts {
    private final int rate, voices;

    public OfflineTts(OfflineTtsConfig config) {
        OfflineTtsSupertonicModelConfig m = config.model.supertonic;
        if (m == null) throw new IllegalArgumentException("Please specify a TTS model");
        for (String p : new String[]{m.durationPredictor, m.textEncoder, m.vectorEstimator, m.vocoder, m.unicodeIndexer})
            Sig.need(p);
        int r;
        try { r = new JSONObject(new String(Sig.need(m.ttsJson), StandardCharsets.UTF_8)).optInt("sample_rate", 44100); }
        catch (org.json.JSONException e) { throw new IllegalArgumentException("bad " + m.ttsJson, e); }
        rate = r;
        int v;
        try { v = new JSONArray(new String(Sig.need(m.voiceStyle), StandardCharsets.UTF_8)).length(); }
        catch (org.json.JSONException e) { v = 1; }
        voices = Math.max(1, v);
    }

    public int getSampleRate() { return rate; }

    public int getNumSpeakers() { return voices; }

    public GeneratedAudio generateWithConfigAndCallback(String text, GenerationConfig cfg, OfflineTtsCallback cb) {
        float speed = cfg.speed > 0 ? cfg.speed : 1f;
        int harmonics = Math.max(1, Math.min(4, cfg.numSteps / 2));
        float[] all = new float[0];
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            boolean gap = Character.isWhitespace(cp) || !Character.isLetterOrDigit(cp);
            int n = Math.round(rate * (gap ? 0.06f : 0.09f) / speed);
            float[] tone = new float[n];
            if (!gap) {
                double f = 150 + (cp % 48) * 12.5 + (cfg.sid % voices) * 10;
                int fade = Math.max(1, Math.min(n / 2, rate / 200));
                for (int k = 0; k < n; k++) {
                    double s = 0;
                    for (int h = 1; h <= harmonics; h++) s += Math.sin(2 * Math.PI * f * h * k / rate) / h;
                    tone[k] = (float) (0.3 * s * Math.min(1.0, Math.min(k, n - 1 - k) / (double) fade));
                }
            }
            all = Arrays.copyOf(all, all.length + n);
            System.arraycopy(tone, 0, all, all.length - n, n);
            if (cb != null && cb.invoke(tone) == 0) break;
        }
        return new GeneratedAudio(all, rate);
    }

    public void release() {}
}
