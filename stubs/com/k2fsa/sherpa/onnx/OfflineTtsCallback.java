// Stand-in for sherpa-onnx's OfflineTtsCallback (not served by any registry): gets each piece of
// audio as it is made; 0 stops the synthesis.
package com.k2fsa.sherpa.onnx;

public interface OfflineTtsCallback {
    int invoke(float[] samples);
}
