// Stand-in for sherpa-onnx's OfflineTtsConfig (not served by any registry).
package com.k2fsa.sherpa.onnx;

public class OfflineTtsConfig {
    OfflineTtsModelConfig model = OfflineTtsModelConfig.builder().build();

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private final OfflineTtsConfig c = new OfflineTtsConfig();
        public Builder setModel(OfflineTtsModelConfig v) { c.model = v; return this; }
        public OfflineTtsConfig build() { return c; }
    }
}
