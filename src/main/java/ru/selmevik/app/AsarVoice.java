/*
 * Plays the page's speech, either as TextToSpeech over text chunks or as MediaPlayer over a
 * decoded audio file, and runs one speech recognition session at a time. Playback is tracked by
 * currentId: starting something new stops the old one first. finishVoice reports only while its id
 * is still current, so late callbacks from stopped work stay silent. Recognition is tracked the
 * same way by recSessionId, with a SessionListener per session. When microphone permission is
 * missing, the request is parked until MainActivity passes the permission result to
 * onRecordAudioResult.
 */
package ru.selmevik.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Base64;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The page's speech output (TextToSpeech and MediaPlayer) and speech recognition
 * (SpeechRecognizer), answering through window.__asarVoiceCb and window.__asarRecCb.
 */
final class AsarVoice implements TextToSpeech.OnInitListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * MainActivity.onRequestPermissionsResult dispatches this code alongside its own codes 1, 2
     * and 4, so it must differ from them.
     */
    static final int REQUEST_RECORD_AUDIO = 3;

    private final MainActivity activity;
    private TextToSpeech tts;
    /**
     * Set in onInit. While it is false, speak only stores chunks for onInit to play.
     */
    private boolean ttsReady;
    private List<String> pendingChunks;
    /**
     * Id of the active utterance or clip; null means finishVoice and onAudioFocusChange stay
     * silent.
     */
    private String currentId;
    private MediaPlayer player;
    private File playerFile;
    private SpeechRecognizer recognizer;
    private String recSessionId;
    /**
     * Session id, language and interim flag as strings, kept while the RECORD_AUDIO request is
     * open; a later request replaces them.
     */
    private String[] pendingRecognition;

    AsarVoice(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Posted to the UI thread because TextToSpeech progress callbacks call this from another
     * thread.
     */
    private void voiceCallback(String id, String event, String message) {
        activity.runOnUiThread(() -> activity.webView.evaluateJavascript("window.__asarVoiceCb("
                + AsarSecurityUtils.jsStringLiteral(id) + ", " + AsarSecurityUtils.jsStringLiteral(event) + ", "
                + AsarSecurityUtils.jsStringLiteral(message) + ")", null));
    }

    /**
     * Not posted, since its callers already run on the main thread: recognizer listener callbacks,
     * the permission result and bridge posts.
     */
    private void recCallback(String id, String event, String textOrCode, boolean isFinal) {
        activity.webView.evaluateJavascript("window.__asarRecCb(" + AsarSecurityUtils.jsStringLiteral(id) + ", "
                + AsarSecurityUtils.jsStringLiteral(event) + ", " + AsarSecurityUtils.jsStringLiteral(textOrCode)
                + ", " + isFinal + ")", null);
    }

    void speak(String id, String text) {
        if (!AsarSecurityUtils.isValidUtteranceId(id)) {
            return;
        }
        List<String> chunks = AsarSecurityUtils.splitSpeechChunks(text, AsarSecurityUtils.DEFAULT_TTS_CHUNK_CHARS);
        // Blank or empty text yields no chunks and reports empty_text without touching the current
        // playback.
        if (chunks.isEmpty()) {
            voiceCallback(id, "error", "empty_text");
            return;
        }
        // Only the MediaPlayer stops here; a running utterance is replaced later when the first
        // new chunk is queued with QUEUE_FLUSH.
        stopPlayer();
        currentId = id;
        pendingChunks = chunks;
        // The engine is created on first use, and onInit then speaks. While it is still starting,
        // further calls only replace pendingChunks and currentId, so onInit plays the latest text.
        if (tts == null) {
            tts = new TextToSpeech(activity, this);
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                    // Utterance ids have the form id:index:count from speakPending, and start is
                    // reported for index 0 only.
                    String[] part = utteranceId.split(":");
                    if ("0".equals(part[1])) {
                        voiceCallback(part[0], "start", null);
                    }
                }

                @Override
                public void onDone(String utteranceId) {
                    String[] part = utteranceId.split(":");
                    // End is reported after the last chunk: with 3 chunks, the id u1:2:3 passes
                    // because 2 == 3 - 1.
                    if (Integer.parseInt(part[1]) == Integer.parseInt(part[2]) - 1) {
                        activity.runOnUiThread(() -> finishVoice(part[0], "end", null));
                    }
                }

                @Override
                public void onError(String utteranceId) {
                    // An error in any chunk ends the whole utterance, because finishVoice calls
                    // stopAll.
                    activity.runOnUiThread(() -> finishVoice(utteranceId.split(":")[0], "error", "tts_error"));
                }
            });
        } else if (ttsReady) {
            speakPending();
        }
    }

    @Override
    public void onInit(int status) {
        // On failure the engine is dropped so the next speak builds a new one, and a waiting
        // utterance gets tts_unavailable.
        ttsReady = status == TextToSpeech.SUCCESS;
        if (ttsReady) {
            speakPending();
            return;
        }
        tts.shutdown();
        tts = null;
        if (currentId != null) {
            finishVoice(currentId, "error", "tts_unavailable");
        }
    }

    private void speakPending() {
        if (pendingChunks == null) {
            return;
        }
        requestFocus();
        int count = pendingChunks.size();
        for (int i = 0; i < count; i++) {
            // The first chunk flushes anything still queued, and the rest are appended in order.
            tts.speak(pendingChunks.get(i), i == 0 ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, null,
                    currentId + ":" + i + ":" + count);
        }
        pendingChunks = null;
    }

    void playAudio(String id, String base64, String mimeType) {
        if (!AsarSecurityUtils.isValidUtteranceId(id)) {
            return;
        }
        byte[] bytes = null;
        // Missing or over-long input is rejected before decoding. Malformed Base64 throws
        // IllegalArgumentException and is treated the same way.
        if (base64 != null && base64.length() <= AsarSecurityUtils.MAX_AUDIO_BASE64_CHARS) {
            try {
                bytes = Base64.decode(base64, Base64.DEFAULT);
            } catch (IllegalArgumentException e) {
                bytes = null;
            }
        }
        // The detected format supplies the cache file's extension. Null reports invalid_audio and
        // leaves the current playback running.
        AsarSecurityUtils.AudioFormatInfo format = bytes == null ? null : AsarSecurityUtils.detectAudioFormat(bytes, mimeType);
        if (format == null) {
            voiceCallback(id, "error", "invalid_audio");
            return;
        }
        // Runs before currentId is set, because stopAll clears it; it also releases the previous
        // player and deletes its file.
        stopAll();
        currentId = id;
        // There is one cache name per extension, so each new clip overwrites the previous file.
        playerFile = new File(activity.getCacheDir(), "asar-voice" + format.extension);
        player = new MediaPlayer();
        try {
            try (FileOutputStream out = new FileOutputStream(playerFile)) {
                out.write(bytes);
            }
            player.setDataSource(playerFile.getPath());
        } catch (IOException | RuntimeException e) {
            // currentId equals id here, so finishVoice releases the player and deletes the file
            // before reporting player_error.
            finishVoice(id, "error", "player_error");
            return;
        }
        // Playback begins only when prepareAsync completes, and start is reported then rather than
        // at the call.
        player.setOnPreparedListener(mp -> {
            mp.start();
            voiceCallback(id, "start", null);
        });
        player.setOnCompletionListener(mp -> finishVoice(id, "end", null));
        player.setOnErrorListener((mp, what, extra) -> {
            finishVoice(id, "error", "player_error");
            // Returning true marks the error as handled, so the completion listener does not fire
            // as well.
            return true;
        });
        requestFocus();
        player.prepareAsync();
    }

    private void finishVoice(String id, String event, String message) {
        // Callbacks for an id that is no longer current are dropped, whether something newer
        // started or stopAll ran.
        if (id.equals(currentId)) {
            stopAll();
            voiceCallback(id, event, message);
        }
    }

    /** Stops speech and playback; no callback follows. */
    void stopAll() {
        currentId = null;
        pendingChunks = null;
        if (tts != null) {
            tts.stop();
        }
        stopPlayer();
        audioManager().abandonAudioFocus(this);
    }

    private void stopPlayer() {
        if (player != null) {
            player.release();
            player = null;
            // The file is deleted only together with a player, since playerFile is assigned
            // alongside it.
            playerFile.delete();
        }
    }

    private AudioManager audioManager() {
        return (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }

    private void requestFocus() {
        audioManager().requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Only focus changes accepted by shouldStopVoiceOnAudioFocusChange end playback, and they
        // report end, not error.
        if (AsarSecurityUtils.shouldStopVoiceOnAudioFocusChange(focusChange) && currentId != null) {
            finishVoice(currentId, "end", null);
        }
    }

    boolean isRecognitionAvailable() {
        return SpeechRecognizer.isRecognitionAvailable(activity);
    }

    void startRecognition(String sessionId, String lang, boolean interimResults) {
        if (!AsarSecurityUtils.isValidSessionId(sessionId)) {
            return;
        }
        // Any running session is cancelled first so its listener goes silent; a null recSessionId
        // makes this a no-op.
        cancelRecognition(recSessionId);
        if (!activity.hasPermission(Manifest.permission.RECORD_AUDIO)) {
            // The interim flag travels as text and is read back with Boolean.parseBoolean in
            // onRecordAudioResult.
            pendingRecognition = new String[] {sessionId, lang, String.valueOf(interimResults)};
            activity.requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
            return;
        }
        if (recognizer == null) {
            recognizer = SpeechRecognizer.createSpeechRecognizer(activity);
        }
        // Set before startListening, so the new SessionListener counts as current from its first
        // event.
        recSessionId = sessionId;
        recognizer.setRecognitionListener(new SessionListener(sessionId));
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, AsarSecurityUtils.sanitizeSpeechLang(lang));
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, interimResults);
        recognizer.startListening(intent);
    }

    void onRecordAudioResult() {
        String[] pending = pendingRecognition;
        // Cleared before use, so a repeated permission result cannot start the same session twice.
        pendingRecognition = null;
        if (pending == null) {
            return;
        }
        if (activity.hasPermission(Manifest.permission.RECORD_AUDIO)) {
            startRecognition(pending[0], pending[1], Boolean.parseBoolean(pending[2]));
        } else {
            // A denial is reported as error not-allowed followed by end, just like a failed
            // session.
            recCallback(pending[0], "error", "not-allowed", false);
            recCallback(pending[0], "end", null, false);
        }
    }

    void stopRecognition(String sessionId) {
        if (sessionId != null && sessionId.equals(recSessionId)) {
            // recSessionId is kept, so the final result and end still arrive. recognizer is
            // non-null whenever an id matches, since it is created before recSessionId is set.
            recognizer.stopListening();
        }
    }

    void cancelRecognition(String sessionId) {
        if (sessionId != null && sessionId.equals(recSessionId)) {
            recognizer.cancel();
            // Clearing the id silences this session's listener, so no end event follows a cancel.
            recSessionId = null;
        }
    }

    void release() {
        // Called from MainActivity.onDestroy. Playback stops first, then the TTS engine and the
        // recognizer are shut down.
        stopAll();
        if (tts != null) {
            tts.shutdown();
        }
        if (recognizer != null) {
            recognizer.destroy();
        }
    }

    /** Forwards one recognition session's events while it is the current one. */
    private final class SessionListener implements RecognitionListener {
        private final String sessionId;

        SessionListener(String sessionId) {
            this.sessionId = sessionId;
        }

        /**
         * Each listener belongs to one session; once recSessionId moves on or is cleared, its
         * events are ignored.
         */
        private boolean current() {
            return sessionId.equals(recSessionId);
        }

        private void result(Bundle results, boolean isFinal) {
            // Only the top candidate is sent, after sanitizeSpeechTranscript; a missing or empty
            // list sends nothing.
            ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (current() && texts != null && !texts.isEmpty()) {
                recCallback(sessionId, "result", AsarSecurityUtils.sanitizeSpeechTranscript(texts.get(0)), isFinal);
            }
        }

        @Override
        public void onReadyForSpeech(Bundle params) {
            if (current()) {
                recCallback(sessionId, "start", null, false);
            }
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
            result(partialResults, false);
        }

        @Override
        public void onResults(Bundle results) {
            // The final result goes out before the session is cleared, because result checks
            // current().
            result(results, true);
            if (current()) {
                recSessionId = null;
                recCallback(sessionId, "end", null, false);
            }
        }

        @Override
        public void onError(int error) {
            if (current()) {
                recSessionId = null;
                // The Android error code is mapped by mapSpeechErrorToWebCode, and an end event
                // always follows the error.
                recCallback(sessionId, "error", AsarSecurityUtils.mapSpeechErrorToWebCode(error), false);
                recCallback(sessionId, "end", null, false);
            }
        }

        @Override
        public void onBeginningOfSpeech() {
        }

        @Override
        public void onRmsChanged(float rmsdB) {
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }
    }
}
