/*
 * Lets the app stand in as the device assistant and as a speech recognizer. A shown session opens
 * MainActivity, and each recognition request becomes one Mic.listen call whose text or error code
 * is sent back through the platform callback.
 */
package net.ixvevan.zenith;

import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.service.voice.VoiceInteractionService;
import android.service.voice.VoiceInteractionSession;
import android.service.voice.VoiceInteractionSessionService;

import java.util.ArrayList;

// 기기 어시스턴트 진입점(R.xml.voice_interaction) — 어시스트 동작은 MainActivity를 연다.
public class Assist extends VoiceInteractionService {

    public static class Session extends VoiceInteractionSessionService {
        @Override public VoiceInteractionSession onNewSession(Bundle args) {
            return new VoiceInteractionSession(this) {
                @Override public void onShow(Bundle a, int flags) {
                    super.onShow(a, flags);
                    // Opens the activity each time a session is shown, after the base class has
                    // handled the show.
                    startAssistantActivity(new Intent(getContext(), MainActivity.class));
                }
            };
        }
    }

    // 플랫폼 인식 요청에 Mic.listen으로 한 번 듣고 답한다.
    public static class Rec extends RecognitionService {
        @Override protected void onStartListening(Intent i, Callback cb) {
            // The language comes from the request's EXTRA_LANGUAGE and may be absent; the listen
            // kind is always "mic".
            Mic.listen(this, i.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE), "mic", (text, err) -> {
                try {
                    // An empty error string means success; the result list then holds exactly the
                    // one recognized text.
                    if (err.isEmpty()) {
                        Bundle b = new Bundle();
                        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(java.util.List.of(text)));
                        cb.results(b);
                    } else cb.error(err.equals("busy") ? SpeechRecognizer.ERROR_RECOGNIZER_BUSY
                            : err.equals("perm") ? SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS
                            : err.equals("nopack") ? SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE
                            : err.equals("e7") ? SpeechRecognizer.ERROR_NO_MATCH : SpeechRecognizer.ERROR_CLIENT);
                } catch (Exception ignored) {}
            });
        }
        /**
         * Stop and cancel do nothing, so a started listen still runs to its end and answers.
         */
        @Override protected void onStopListening(Callback cb) {}
        @Override protected void onCancel(Callback cb) {}
    }
}
