/*
 * Exposes a fixed set of page-callable methods and relays each one to MainActivity, with the
 * speech methods going to its voice field. The nonce is fixed when MainActivity builds the bridge.
 * MainActivity injects the same value into its page script after every page load, so calls without
 * that value go nowhere. JavascriptInterface methods are called on a WebView background thread,
 * which is why most bodies hop to the UI thread. saveBase64File and the recognition availability
 * check stay on the calling thread.
 */
package ru.selmevik.app;

import android.webkit.JavascriptInterface;

/**
 * The native object that the injected script sees as window.AsarAndroid. Every call first checks
 * the nonce and does nothing on a mismatch; UI work runs on the UI thread.
 */
final class AsarAndroidBridge {

    /**
     * Receives every accepted call; the voice methods use its voice field.
     */
    private final MainActivity activity;
    /**
     * Set once per bridge instance, and compared with the first argument of every public method.
     */
    private final String nonce;

    AsarAndroidBridge(MainActivity activity, String nonce) {
        this.activity = activity;
        this.nonce = nonce;
    }

    /**
     * True only when AsarSecurityUtils.constantTimeEquals accepts the stored nonce and the
     * caller's value. Otherwise the calling method returns without any effect or reply.
     */
    private boolean allowed(String callerNonce) {
        return AsarSecurityUtils.constantTimeEquals(nonce, callerNonce);
    }

    @JavascriptInterface
    public void syncTheme(String callerNonce, final String bg, final boolean isLight) {
        if (allowed(callerNonce)) {
            activity.runOnUiThread(() -> activity.syncTheme(bg, isLight));
        }
    }

    @JavascriptInterface
    public void notifyError(String callerNonce, final String message) {
        if (allowed(callerNonce)) {
            activity.runOnUiThread(() -> activity.notifyError(message));
        }
    }

    @JavascriptInterface
    public void saveBase64File(String callerNonce, final String fileName, final String mimeType,
            final String base64, final boolean shareAfter) {
        // Not posted to the UI thread: MainActivity.saveBase64File decodes and writes on this
        // thread, then posts its own toast and share chooser.
        if (allowed(callerNonce)) {
            activity.saveBase64File(fileName, mimeType, base64, shareAfter);
        }
    }

    @JavascriptInterface
    public void shareText(String callerNonce, final String title, final String body) {
        if (allowed(callerNonce)) {
            activity.runOnUiThread(() -> activity.shareText(title, body));
        }
    }

    @JavascriptInterface
    public void postBridgeEvent(String callerNonce, String type, String payloadJson) {
        if (allowed(callerNonce)) {
            // Parsed on the calling thread. A null result drops the event, so onBridgeEvent only
            // ever sees payloads that the parser accepted.
            final AsarSecurityUtils.BridgePayload event = AsarSecurityUtils.parseBridgePayload(type, payloadJson);
            if (event != null) {
                activity.runOnUiThread(() -> activity.onBridgeEvent(event));
            }
        }
    }

    @JavascriptInterface
    public void printHtmlDocument(String callerNonce, final String html, final String fallbackTitle) {
        if (allowed(callerNonce)) {
            activity.runOnUiThread(() -> activity.printHtmlDocument(html, fallbackTitle));
        }
    }

    @JavascriptInterface
    public void speakText(String callerNonce, final String utteranceId, final String text) {
        if (allowed(callerNonce)) {
            // AsarVoice.speak checks the utterance id itself and drops an invalid one without any
            // callback.
            activity.runOnUiThread(() -> activity.voice.speak(utteranceId, text));
        }
    }

    @JavascriptInterface
    public void playAudioBase64(String callerNonce, final String utteranceId, final String base64,
            final String mimeType) {
        if (allowed(callerNonce)) {
            activity.runOnUiThread(() -> activity.voice.playAudio(utteranceId, base64, mimeType));
        }
    }

    @JavascriptInterface
    public void cancelSpeech(String callerNonce) {
        if (allowed(callerNonce)) {
            activity.runOnUiThread(() -> activity.voice.stopAll());
        }
    }

    @JavascriptInterface
    public boolean isSpeechRecognitionAvailable(String callerNonce) {
        // Answered synchronously to the page. False covers both a wrong nonce and a missing
        // recognition service, and the && skips the service query when the nonce fails.
        return allowed(callerNonce) && activity.voice.isRecognitionAvailable();
    }

    @JavascriptInterface
    public void startSpeechRecognition(String callerNonce, final String sessionId, final String lang,
            final boolean interimResults) {
        if (allowed(callerNonce)) {
            activity.runOnUiThread(() -> activity.voice.startRecognition(sessionId, lang, interimResults));
        }
    }

    @JavascriptInterface
    public void stopSpeechRecognition(String callerNonce, final String sessionId) {
        if (allowed(callerNonce)) {
            activity.runOnUiThread(() -> activity.voice.stopRecognition(sessionId));
        }
    }

    @JavascriptInterface
    public void cancelSpeechRecognition(String callerNonce, final String sessionId) {
        if (allowed(callerNonce)) {
            activity.runOnUiThread(() -> activity.voice.cancelRecognition(sessionId));
        }
    }
}
