package ru.selmevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/** Rules behind speech output and speech recognition. */
public class VoiceRulesTest {

    @Test
    public void speechIsSplitAtSentencesWithoutBreakingSurrogates() {
        assertEquals(Arrays.asList("Один. Два."), AsarSecurityUtils.splitSpeechChunks(" Один.\u0000 Два. ", 100));
        assertEquals(Arrays.asList("aaaa. bbbb.", "cccc"), AsarSecurityUtils.splitSpeechChunks("aaaa. bbbb. cccc", 12));
        assertEquals(Arrays.asList("aa, bb", "cc"), AsarSecurityUtils.splitSpeechChunks("aa, bb cc", 7));
        List<String> emoji = AsarSecurityUtils.splitSpeechChunks("abc\uD83D\uDE00def", 4);
        assertEquals(Arrays.asList("abc", "\uD83D\uDE00de", "f"), emoji);
        assertEquals(AsarSecurityUtils.MAX_LONG_SPEECH_CHARS, String.join("", AsarSecurityUtils.splitSpeechChunks(
                new String(new char[40000]).replace('\0', 'x'), 0)).length());
        assertTrue(AsarSecurityUtils.splitSpeechChunks("\u0001 \n", 10).isEmpty());
    }

    @Test
    public void idsAndLanguagesAreChecked() {
        assertTrue(AsarSecurityUtils.isValidUtteranceId("v_1-A"));
        assertFalse(AsarSecurityUtils.isValidUtteranceId("v:1"));
        assertFalse(AsarSecurityUtils.isValidSessionId(new String(new char[41]).replace('\0', 'r')));
        assertEquals("en-US", AsarSecurityUtils.sanitizeSpeechLang(" en-US "));
        assertEquals("zh-Hant-TW", AsarSecurityUtils.sanitizeSpeechLang("zh-Hant-TW"));
        assertEquals("ru-RU", AsarSecurityUtils.sanitizeSpeechLang("en_US"));
        assertEquals("ru-RU", AsarSecurityUtils.sanitizeSpeechLang(null));
    }

    @Test
    public void recognizerErrorsAndTranscriptsBecomeWebValues() {
        assertEquals("network", AsarSecurityUtils.mapSpeechErrorToWebCode(2));
        assertEquals("no-speech", AsarSecurityUtils.mapSpeechErrorToWebCode(6));
        assertEquals("not-allowed", AsarSecurityUtils.mapSpeechErrorToWebCode(9));
        assertEquals("service-not-allowed", AsarSecurityUtils.mapSpeechErrorToWebCode(11));
        assertEquals("aborted", AsarSecurityUtils.mapSpeechErrorToWebCode(5));
        assertEquals("language-not-supported", AsarSecurityUtils.mapSpeechErrorToWebCode(12));
        assertEquals("audio-capture", AsarSecurityUtils.mapSpeechErrorToWebCode(99));
        assertEquals("a b", AsarSecurityUtils.sanitizeSpeechTranscript(" a\nb\u0007 "));
        assertEquals("", AsarSecurityUtils.sanitizeSpeechTranscript(null));
        assertTrue(AsarSecurityUtils.shouldStopVoiceOnAudioFocusChange(-2));
        assertFalse(AsarSecurityUtils.shouldStopVoiceOnAudioFocusChange(-3));
    }

    private static byte[] bytes(int... values) {
        byte[] out = new byte[Math.max(12, values.length)];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    @Test
    public void audioIsWavOrMp3ByItsBytesAndDeclaredType() {
        byte[] wav = bytes('R', 'I', 'F', 'F', 4, 0, 0, 0, 'W', 'A', 'V', 'E');
        assertEquals(".wav", AsarSecurityUtils.detectAudioFormat(wav, null).extension);
        assertNull(AsarSecurityUtils.detectAudioFormat(wav, "audio/mpeg"));
        assertNull(AsarSecurityUtils.detectAudioFormat(bytes('R', 'I', 'F', 'F', 9, 0, 0, 0, 'W', 'A', 'V', 'E'), ""));
        byte[] mp3 = bytes(0xFF, 0xFB, 0x90, 0x00);
        assertEquals("audio/mpeg", AsarSecurityUtils.detectAudioFormat(mp3, "audio/mp3; rate=1").mime);
        assertEquals(".mp3", AsarSecurityUtils.detectAudioFormat(mp3, "audio/wav").extension);
        assertNull(AsarSecurityUtils.detectAudioFormat(mp3, "audio/ogg"));
        assertNull(AsarSecurityUtils.detectAudioFormat(bytes(0xFF, 0xFB, 0xF0, 0x00), "audio/mpeg"));
        byte[] id3 = bytes('I', 'D', '3', 3, 0, 0, 0, 0, 0, 2, 0, 0, 0xFF, 0xF3, 0x10, 0x00);
        assertEquals(".mp3", AsarSecurityUtils.detectAudioFormat(id3, "audio/mpeg").extension);
        assertNull(AsarSecurityUtils.detectAudioFormat(bytes('I', 'D', '3', 5, 0, 0, 0, 0, 0, 2, 0, 0, 0xFF, 0xF3, 0x10, 0), null));
        assertNull(AsarSecurityUtils.detectAudioFormat(new byte[8], null));
    }
}
