// Stand-in for sherpa-onnx's SileroVadModelConfig (not served by any registry).
package com.k2fsa.sherpa.onnx;

public class SileroVadModelConfig {
    String model = "";
    float threshold = 0.5f, minSilenceDuration = 0.25f, minSpeechDuration = 0.25f, maxSpeechDuration = 5f;
    int windowSize = 512;

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private final SileroVadModelConfig c = new SileroVadModelConfig();
        public Builder setModel(String v) { c.model = v; return this; }
        public Builder setThreshold(float v) { c.threshold = v; return this; }
        public Builder setMinSilenceDuration(float v) { c.minSilenceDuration = v; return this; }
        public Builder setMinSpeechDuration(float v) { c.minSpeechDuration = v; return this; }
        public Builder setWindowSize(int v) { c.windowSize = v; return this; }
        public Builder setMaxSpeechDuration(float v) { c.maxSpeechDuration = v; return this; }
        public SileroVadModelConfig build() { return c; }
    }
}
