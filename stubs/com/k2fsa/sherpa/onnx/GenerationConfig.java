// Stand-in for sherpa-onnx's GenerationConfig (not served by any registry).
package com.k2fsa.sherpa.onnx;

import java.util.HashMap;
import java.util.Map;

public class GenerationConfig {
    int sid, numSteps = 8;
    float speed = 1f;
    Map<String, String> extra = new HashMap<>();

    public void setSid(int v) { sid = v; }
    public void setSpeed(float v) { speed = v; }
    public void setNumSteps(int v) { numSteps = v; }
    public void setExtra(Map<String, String> v) { extra = v; }
}
