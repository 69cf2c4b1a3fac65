// Stand-in for sherpa-onnx's OfflineModelConfig (not served by any registry).
package com.k2fsa.sherpa.onnx;

public class OfflineModelConfig {
    OfflineSenseVoiceModelConfig senseVoice;
    OfflineMoonshineModelConfig moonshine;
    OfflineTransducerModelConfig transducer;
    String tokens = "", provider = "cpu";
    int numThreads = 1;
    boolean debug;

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private final OfflineModelConfig c = new OfflineModelConfig();
        public Builder setSenseVoice(OfflineSenseVoiceModelConfig v) { c.senseVoice = v; return this; }
        public Builder setMoonshine(OfflineMoonshineModelConfig v) { c.moonshine = v; return this; }
        public Builder setTransducer(OfflineTransducerModelConfig v) { c.transducer = v; return this; }
        public Builder setTokens(String v) { c.tokens = v; return this; }
        public Builder setNumThreads(int v) { c.numThreads = v; return this; }
        public Builder setDebug(boolean v) { c.debug = v; return this; }
        public Builder setProvider(String v) { c.provider = v; return this; }
        public OfflineModelConfig build() { return c; }
    }
}
