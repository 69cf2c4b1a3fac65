// Stand-in for sherpa-onnx's SpeakerEmbeddingExtractor (not served by any registry): reads the
// model file its config names; the embedding is the 64 log band energies of the audio, centred
// and scaled to unit length.
package com.k2fsa.sherpa.onnx;

public class SpeakerEmbeddingExtractor {
    private static final int DIM = 64;

    public SpeakerEmbeddingExtractor(SpeakerEmbeddingExtractorConfig config) {
        Sig.need(config.model);
    }

    public OnlineStream createStream() { return new OnlineStream(); }

    public float[] compute(OnlineStream s) {
        float[] b = Sig.bands(s.samples, s.rate, DIM);
        double mean = 0, norm = 0;
        for (float v : b) mean += v / DIM;
        for (int i = 0; i < DIM; i++) { b[i] -= (float) mean; norm += b[i] * (double) b[i]; }
        norm = Math.sqrt(norm) + 1e-9;
        for (int i = 0; i < DIM; i++) b[i] /= (float) norm;
        return b;
    }

    public void release() {}
}
