package ru.selmevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {

    private MainActivity activity;
    private AsarAndroidBridge bridge;
    private final List<String> scripts = new ArrayList<String>();

    @Before
    public void setUp() {
        activity = StartTest.start();
        bridge = StartTest.bridge(activity);
        activity.webView = new WebView(activity) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
                scripts.add(script);
            }
        };
    }

    private static String voice(String id, String event, String message) {
        return "window.__asarVoiceCb(\"" + id + "\", \"" + event + "\", " + message + ")";
    }

    private static String rec(String id, String event, String text, boolean isFinal) {
        return "window.__asarRecCb(\"" + id + "\", \"" + event + "\", " + text + ", " + isFinal + ")";
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void speechGoesToTextToSpeechAndReportsStartAndEnd() {
        bridge.speakText(activity.bridgeNonce, "bad id!", "Привет.");
        bridge.speakText(activity.bridgeNonce, "v_1", "Привет. Как дела?");
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(Arrays.asList("Привет. Как дела?"), shadowOf(tts).getSpokenTextList());
        idle();
        assertEquals(Arrays.asList(voice("v_1", "start", "null"), voice("v_1", "end", "null")), scripts);

        bridge.speakText(activity.bridgeNonce, "v_2", " \u0000 ");
        assertEquals(voice("v_2", "error", "\"empty_text\""), scripts.get(2));
    }

    private static byte[] wav() {
        byte[] bytes = new byte[48];
        System.arraycopy("RIFF".getBytes(), 0, bytes, 0, 4);
        bytes[4] = 40;
        System.arraycopy("WAVEfmt ".getBytes(), 0, bytes, 8, 8);
        return bytes;
    }

    @Test
    public void wavPlaysToTheEndAndOtherBytesAreRefused() {
        File played = new File(activity.getCacheDir(), "asar-voice.wav");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(played.getPath()), new ShadowMediaPlayer.MediaInfo(200, 0));
        bridge.playAudioBase64(activity.bridgeNonce, "a_1", Base64.encodeToString(wav(), Base64.NO_WRAP), "audio/wav");
        idle();
        assertEquals(Arrays.asList(voice("a_1", "start", "null"), voice("a_1", "end", "null")), scripts);
        assertFalse(played.exists());

        byte[] text = "just some text, not audio".getBytes();
        bridge.playAudioBase64(activity.bridgeNonce, "a_2", Base64.encodeToString(text, Base64.NO_WRAP), "audio/wav");
        assertEquals(voice("a_2", "error", "\"invalid_audio\""), scripts.get(2));
    }

    private static Bundle results(String text) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList(text)));
        return bundle;
    }

    @Test
    public void recognitionSendsResultsErrorsAndEnd() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        bridge.startSpeechRecognition(activity.bridgeNonce, "r_1", "en-US", true);
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertEquals("en-US", recognizer.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        bridge.cancelSpeechRecognition(activity.bridgeNonce, "r_0");
        recognizer.triggerOnReadyForSpeech(new Bundle());
        recognizer.triggerOnPartialResults(results("при"));
        recognizer.triggerOnResults(results("привет\tмир"));
        assertEquals(Arrays.asList(rec("r_1", "start", "null", false), rec("r_1", "result", "\"при\"", false),
                rec("r_1", "result", "\"привет мир\"", true), rec("r_1", "end", "null", false)), scripts);

        scripts.clear();
        bridge.startSpeechRecognition(activity.bridgeNonce, "r_2", "ru-RU", false);
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals(Arrays.asList(rec("r_2", "error", "\"no-speech\"", false), rec("r_2", "end", "null", false)), scripts);
    }

    @Test
    public void recognitionWithoutPermissionIsNotAllowed() {
        assertFalse(bridge.isSpeechRecognitionAvailable("wrong"));
        bridge.startSpeechRecognition(activity.bridgeNonce, "r_3", "ru-RU", true);
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        activity.onRequestPermissionsResult(AsarVoice.REQUEST_RECORD_AUDIO,
                new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {-1});
        assertEquals(Arrays.asList(rec("r_3", "error", "\"not-allowed\"", false), rec("r_3", "end", "null", false)), scripts);
    }
}
