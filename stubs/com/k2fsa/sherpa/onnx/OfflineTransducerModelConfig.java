// Stand-in for sherpa-onnx's OfflineTransducerModelConfig (not served by any registry).
package com.k2fsa.sherpa.onnx;

public class OfflineTransducerModelConfig {
    String encoder = "", decoder = "", joiner = "";

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private final OfflineTransducerModelConfig c = new OfflineTransducerModelConfig();
        public Builder setEncoder(String v) { c.encoder = v; return this; }
        public Builder setDecoder(String v) { c.decoder = v; return this; }
        public Builder setJoiner(String v) { c.joiner = v; return this; }
        public OfflineTransducerModelConfig build() { return c; }
    }
}
