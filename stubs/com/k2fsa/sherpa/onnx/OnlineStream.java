// Stand-in for sherpa-onnx's OnlineStream (not served by any registry): holds the audio given to it.
package com.k2fsa.sherpa.onnx;

public class OnlineStream {
    float[] samples = new float[0];
    int rate = 16000;

    public void acceptWaveform(float[] s, int sampleRate) {
        float[] all = java.util.Arrays.copyOf(samples, samples.length + s.length);
        System.arraycopy(s, 0, all, samples.length, s.length);
        samples = all;
        rate = sampleRate;
    }

    public void inputFinished() {}

    public void release() { samples = new float[0]; }
}
