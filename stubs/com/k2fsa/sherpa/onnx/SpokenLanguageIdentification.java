// Stand-in for sherpa-onnx's SpokenLanguageIdentification (not served by any registry): reads the
// Whisper encoder and decoder files its config names; the language is picked by which of eight
// bands holds the most energy.
package com.k2fsa.sherpa.onnx;

public class SpokenLanguageIdentification {
    private static final String[] LANGS = {"en", "ko", "zh", "ja", "de", "fr", "es", "ru"};

    public SpokenLanguageIdentification(SpokenLanguageIdentificationConfig config) {
        Sig.need(config.whisper.encoder);
        Sig.need(config.whisper.decoder);
    }

    public OfflineStream createStream() { return new OfflineStream(); }

    public String compute(OfflineStream s) {
        float[] b = Sig.bands(s.samples, s.rate, LANGS.length);
        int top = 0;
        for (int i = 1; i < b.length; i++) if (b[i] > b[top]) top = i;
        return LANGS[top];
    }

    public void release() {}
}
