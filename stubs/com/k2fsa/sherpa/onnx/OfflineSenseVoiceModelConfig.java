// Stand-in for sherpa-onnx's OfflineSenseVoiceModelConfig (not served by any registry).
package com.k2fsa.sherpa.onnx;

public class OfflineSenseVoiceModelConfig {
    String model = "", language = "";
    boolean itn;

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private final OfflineSenseVoiceModelConfig c = new OfflineSenseVoiceModelConfig();
        public Builder setModel(String v) { c.model = v; return this; }
        public Builder setLanguage(String v) { c.language = v; return this; }
        public Builder setInverseTextNormalization(boolean v) { c.itn = v; return this; }
        public OfflineSenseVoiceModelConfig build() { return c; }
    }
}
