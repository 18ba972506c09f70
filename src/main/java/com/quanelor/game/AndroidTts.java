/*
 * Wraps a TextToSpeech engine whose setup finishes asynchronously; until onInit runs, state stays
 * "init" and speak refuses to play. onInit selects Korean and records "ready", "nolang" or
 * "error". It also applies game speech audio attributes and routes every finished, failed or
 * stopped utterance to the Callback through fire. All access to tts and state goes through one
 * lock. shutdown nulls tts, so a late onInit returns without touching a released engine.
 */
package com.quanelor.game;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.webkit.JavascriptInterface;

import com.quanelor.game.net.NetLog;

import java.util.Locale;

/**
 * WebView의 JavaScript에 노출되는 안드로이드 TTS 브리지.
 *
 * 자바스크립트에서 window.AndroidTts 로 접근한다 (@JavascriptInterface).
 *
 * JS API
 *  - state()                            "init"|"ready"|"nolang"|"error"
 *  - speak(text, utteranceId, rate, pitch, flush) -> boolean
 *      flush=true  : 큐 비우고 즉시 재생 (현재 문구 중단 후 새 문구)
 *      flush=false : 큐 끝에 추가 (연속 재생)
 *  - stop()                             즉시 중단
 * 문장 재생이 끝나거나 오류/중단되면 Callback.done(utteranceId) 가 호출된다.
 */
public final class AndroidTts {

    /** 문장 재생 완료/오류/중단 시 통지. 백그라운드 스레드에서 호출될 수 있다. */
    public interface Callback {
        void done(String utteranceId);
    }

    /**
     * May be null, in which case fire drops every notification.
     */
    private final Callback callback;
    /** tts 와 state 를 함께 보호한다. */
    private final Object lock = new Object();
    private TextToSpeech tts;
    /**
     * Moves from "init" to "ready", "nolang" or "error". shutdown always leaves it at "error".
     */
    private String state = "init";

    AndroidTts(Context context, Callback callback) {
        this.callback = callback;
        final Context app = context.getApplicationContext();
        try {
            tts = new TextToSpeech(app, new TextToSpeech.OnInitListener() {
                @Override public void onInit(int status) {
                    synchronized (lock) {
                        if (status != TextToSpeech.SUCCESS) {
                            state = "error";
                            NetLog.w("TTS init failed: " + status);
                            return;
                        }
                        if (tts == null) return; // shutdown()이 먼저 실행됨
                        int r = tts.setLanguage(Locale.KOREAN);
                        // Missing voice data or an unsupported language gives "nolang", but speak
                        // still accepts that state.
                        state = (r == TextToSpeech.LANG_MISSING_DATA
                                || r == TextToSpeech.LANG_NOT_SUPPORTED) ? "nolang" : "ready";
                        tts.setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_GAME)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build());
                        // onStart is ignored. Done, error and stop all report through fire with
                        // the same id, so JS receives one kind of completion signal for all three
                        // outcomes.
                        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                            @Override public void onStart(String id) {}
                            @Override public void onDone(String id) { fire(id); }
                            @Override public void onError(String id) { fire(id); }
                            @Override public void onStop(String id, boolean interrupted) { fire(id); }
                        });
                        NetLog.i("TTS ready, korean=" + state);
                    }
                }
            });
        } catch (Throwable e) {
            // If construction throws, tts stays null and state becomes "error", so every later
            // speak returns false.
            state = "error";
            NetLog.e("TTS create failed", e);
        }
    }

    /**
     * Skips null ids. Exceptions thrown by the callback are logged and swallowed so they do not
     * propagate into the engine's listener.
     */
    private void fire(String id) {
        try {
            if (callback != null && id != null) callback.done(id);
        } catch (Throwable e) {
            NetLog.w("TTS callback failed", e);
        }
    }

    // 게임 노출 API

    @JavascriptInterface
    public String state() {
        synchronized (lock) { return state; }
    }

    @JavascriptInterface
    public boolean speak(String text, String utteranceId, float rate, float pitch, boolean flush) {
        synchronized (lock) {
            // Rejects calls before init completes, after an init failure, and after shutdown.
            if (tts == null || (!"ready".equals(state) && !"nolang".equals(state))) return false;
            try {
                // Clamps rate to 0.5..2.5 and pitch to 0.5..2.0; for example, rate 3.0 becomes 2.5
                // and pitch 0.1 becomes 0.5. Both are engine-wide settings, reapplied before each
                // utterance.
                tts.setSpeechRate(Math.max(0.5f, Math.min(rate, 2.5f)));
                tts.setPitch(Math.max(0.5f, Math.min(pitch, 2.0f)));
                Bundle params = new Bundle();
                params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1.0f);
                int r = tts.speak(text,
                        flush ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD,
                        params, utteranceId);
                // True only when the engine accepted the utterance. Completion arrives later
                // through Callback.done with the same utteranceId.
                return r == TextToSpeech.SUCCESS;
            } catch (Throwable e) {
                NetLog.w("TTS speak failed", e);
                return false;
            }
        }
    }

    @JavascriptInterface
    public void stop() {
        synchronized (lock) {
            try {
                if (tts != null) tts.stop();
            } catch (Throwable e) {
                NetLog.w("TTS stop failed", e);
            }
        }
    }

    /** Activity 종료 시. */
    void shutdown() {
        synchronized (lock) {
            try {
                if (tts != null) { tts.stop(); tts.shutdown(); }
            } catch (Throwable e) {
                NetLog.w("TTS shutdown failed", e);
            }
            // Cleared even if stop or shutdown threw, so later calls and a late onInit all see a
            // shut-down instance.
            tts = null;
            state = "error";
        }
    }
}
