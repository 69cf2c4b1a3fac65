package net.ixvevan.zenith;

import org.json.JSONObject;

// 메시지 음성 인식(sherpa-onnx 오프라인 인식기)과 STT 팩 보관소.
final class Stt {

    private Stt() {}

    /** Events of a job, one JSON object each. */
    interface Out { void send(JSONObject o); }
}
