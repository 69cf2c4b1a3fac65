// Stand-in for sherpa-onnx's VadModelConfig (not served by any registry).
package com.k2fsa.sherpa.onnx;

public class VadModelConfig {
    SileroVadModelConfig silero = SileroVadModelConfig.builder().build();
    int sampleRate = 16000, numThreads = 1;
    boolean debug;

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private final VadModelConfig c = new VadModelConfig();
        public Builder setSileroVadModelConfig(SileroVadModelConfig v) { c.silero = v; return this; }
        public Builder setSampleRate(int v) { c.sampleRate = v; return this; }
        public Builder setNumThreads(int v) { c.numThreads = v; return this; }
        public Builder setDebug(boolean v) { c.debug = v; return this; }
        public VadModelConfig build() { return c; }
    }
}
