// Stand-in for sherpa-onnx's OfflineTtsModelConfig (not served by any registry).
package com.k2fsa.sherpa.onnx;

public class OfflineTtsModelConfig {
    OfflineTtsSupertonicModelConfig supertonic;
    String provider = "cpu";
    int numThreads = 1;
    boolean debug;

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private final OfflineTtsModelConfig c = new OfflineTtsModelConfig();
        public Builder setSupertonic(OfflineTtsSupertonicModelConfig v) { c.supertonic = v; return this; }
        public Builder setNumThreads(int v) { c.numThreads = v; return this; }
        public Builder setDebug(boolean v) { c.debug = v; return this; }
        public Builder setProvider(String v) { c.provider = v; return this; }
        public OfflineTtsModelConfig build() { return c; }
    }
}
