// Stand-in for sherpa-onnx's OfflineRecognizerConfig (not served by any registry).
package com.k2fsa.sherpa.onnx;

public class OfflineRecognizerConfig {
    OfflineModelConfig model = OfflineModelConfig.builder().build();
    String decodingMethod = "greedy_search";

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private final OfflineRecognizerConfig c = new OfflineRecognizerConfig();
        public Builder setOfflineModelConfig(OfflineModelConfig v) { c.model = v; return this; }
        public Builder setDecodingMethod(String v) { c.decodingMethod = v; return this; }
        public OfflineRecognizerConfig build() { return c; }
    }
}
