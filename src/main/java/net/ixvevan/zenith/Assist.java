package net.ixvevan.zenith;

import android.content.Intent;
import android.os.Bundle;
import android.service.voice.VoiceInteractionService;
import android.service.voice.VoiceInteractionSession;
import android.service.voice.VoiceInteractionSessionService;

// 기기 어시스턴트 진입점(R.xml.voice_interaction) — 어시스트 동작은 MainActivity를 연다.
public class Assist extends VoiceInteractionService {

    public static class Session extends VoiceInteractionSessionService {
        @Override public VoiceInteractionSession onNewSession(Bundle args) {
            return new VoiceInteractionSession(this) {
                @Override public void onShow(Bundle a, int flags) {
                    super.onShow(a, flags);
                    startAssistantActivity(new Intent(getContext(), MainActivity.class));
                }
            };
        }
    }
}
