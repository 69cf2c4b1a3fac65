// Stand-in for sherpa-onnx's SpokenLanguageIdentificationConfig (not served by any registry).
package com.k2fsa.sherpa.onnx;

public class SpokenLanguageIdentificationConfig {
    SpokenLanguageIdentificationWhisperConfig whisper = SpokenLanguageIdentificationWhisperConfig.builder().build();
    String provider = "cpu";
    int numThreads = 1;
    boolean debug;

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private final SpokenLanguageIdentificationConfig c = new SpokenLanguageIdentificationConfig();
        public Builder setWhisper(SpokenLanguageIdentificationWhisperConfig v) { c.whisper = v; return this; }
        public Builder setNumThreads(int v) { c.numThreads = v; return this; }
        public Builder setDebug(boolean v) { c.debug = v; return this; }
        public Builder setProvider(String v) { c.provider = v; return this; }
        public SpokenLanguageIdentificationConfig build() { return c; }
    }
}
