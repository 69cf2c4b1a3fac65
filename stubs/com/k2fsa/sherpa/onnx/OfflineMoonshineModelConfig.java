// Stand-in for sherpa-onnx's OfflineMoonshineModelConfig (not served by any registry).
package com.k2fsa.sherpa.onnx;

public class OfflineMoonshineModelConfig {
    String preprocessor = "", encoder = "", uncachedDecoder = "", cachedDecoder = "";

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private final OfflineMoonshineModelConfig c = new OfflineMoonshineModelConfig();
        public Builder setPreprocessor(String v) { c.preprocessor = v; return this; }
        public Builder setEncoder(String v) { c.encoder = v; return this; }
        public Builder setUncachedDecoder(String v) { c.uncachedDecoder = v; return this; }
        public Builder setCachedDecoder(String v) { c.cachedDecoder = v; return this; }
        public OfflineMoonshineModelConfig build() { return c; }
    }
}
