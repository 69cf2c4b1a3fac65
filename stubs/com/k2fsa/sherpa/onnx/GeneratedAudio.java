// Stand-in for sherpa-onnx's GeneratedAudio (not served by any registry).
package com.k2fsa.sherpa.onnx;

public class GeneratedAudio {
    private final float[] samples;
    private final int sampleRate;

    GeneratedAudio(float[] samples, int sampleRate) { this.samples = samples; this.sampleRate = sampleRate; }

    public float[] getSamples() { return samples; }

    public int getSampleRate() { return sampleRate; }
}
