// Stand-in for sherpa-onnx's SpokenLanguageIdentificationWhisperConfig (not served by any registry).
package com.k2fsa.sherpa.onnx;

public class SpokenLanguageIdentificationWhisperConfig {
    String encoder = "", decoder = "";

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private final SpokenLanguageIdentificationWhisperConfig c = new SpokenLanguageIdentificationWhisperConfig();
        public Builder setEncoder(String v) { c.encoder = v; return this; }
        public Builder setDecoder(String v) { c.decoder = v; return this; }
        public SpokenLanguageIdentificationWhisperConfig build() { return c; }
    }
}
