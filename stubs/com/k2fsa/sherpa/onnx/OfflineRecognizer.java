// Stand-in for sherpa-onnx's OfflineRecognizer (not served by any registry): reads the model and
// token files its config names; the transcript has one token per voiced stretch of the audio,
// picked by the stretch's pitch and length, with the stretch's length in seconds.
package com.k2fsa.sherpa.onnx;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class OfflineRecognizer {
    private final List<String> tokens = new ArrayList<>();

    public OfflineRecognizer(OfflineRecognizerConfig config) {
        OfflineModelConfig m = config.model;
        if (m.senseVoice != null) Sig.need(m.senseVoice.model);
        else if (m.moonshine != null) {
            Sig.need(m.moonshine.preprocessor); Sig.need(m.moonshine.encoder);
            Sig.need(m.moonshine.uncachedDecoder); Sig.need(m.moonshine.cachedDecoder);
        } else if (m.transducer != null) {
            Sig.need(m.transducer.encoder); Sig.need(m.transducer.decoder); Sig.need(m.transducer.joiner);
        } else throw new IllegalArgumentException("Please specify at least one model");
        for (String line : new String(Sig.need(m.tokens), StandardCharsets.UTF_8).split("\n")) {
            String t = line.trim().split("\\s+")[0].replace("\u2581", "");
            if (!t.isEmpty() && !t.startsWith("<")) tokens.add(t);
        }
        if (tokens.isEmpty()) throw new IllegalArgumentException("no tokens in " + m.tokens);
    }

    public OfflineStream createStream() { return new OfflineStream(); }

    public void decode(OfflineStream s) {
        StringBuilder b = new StringBuilder();
        for (int[] v : Sig.voiced(s.samples, s.rate)) {
            double sec = (v[1] - v[0]) / (double) s.rate;
            int pick = (int) (Sig.zcr(s.samples, v[0], v[1], s.rate) / 50 + sec * 10);
            if (b.length() > 0) b.append(' ');
            b.append(tokens.get(pick % tokens.size())).append(String.format(Locale.ROOT, ":%.1f", sec));
        }
        s.text = b.toString();
    }

    public OfflineRecognizerResult getResult(OfflineStream s) { return new OfflineRecognizerResult(s.text); }

    public void release() { tokens.clear(); }
}
