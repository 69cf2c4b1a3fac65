// Stand-in for sherpa-onnx's SpeakerEmbeddingExtractorConfig (not served by any registry).
package com.k2fsa.sherpa.onnx;

public class SpeakerEmbeddingExtractorConfig {
    String model = "", provider = "cpu";
    int numThreads = 1;
    boolean debug;

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private final SpeakerEmbeddingExtractorConfig c = new SpeakerEmbeddingExtractorConfig();
        public Builder setModel(String v) { c.model = v; return this; }
        public Builder setNumThreads(int v) { c.numThreads = v; return this; }
        public Builder setDebug(boolean v) { c.debug = v; return this; }
        public Builder setProvider(String v) { c.provider = v; return this; }
        public SpeakerEmbeddingExtractorConfig build() { return c; }
    }
}
