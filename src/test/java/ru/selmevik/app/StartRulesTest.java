package ru.selmevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Rules behind the start, the nonce and the theme bars. */
public class StartRulesTest {

    private static final String FALLBACK = "https://cloud-primary.example/";

    @Test
    public void serverAddressIsNormalizedOrFallsBack() {
        assertEquals("https://panel.example.org/", AsarSecurityUtils.normalizeServerUrl(" panel.example.org ", FALLBACK));
        assertEquals("http://localhost:8080/", AsarSecurityUtils.normalizeServerUrl("http://localhost:8080", FALLBACK));
        assertEquals("https://localhost:8080/", AsarSecurityUtils.normalizeServerUrl("localhost:8080", FALLBACK));
        assertEquals(FALLBACK, AsarSecurityUtils.normalizeServerUrl("ftp://panel.example.org", FALLBACK));
        assertEquals(FALLBACK, AsarSecurityUtils.normalizeServerUrl("javascript:alert(1)", FALLBACK));
        assertEquals(FALLBACK, AsarSecurityUtils.normalizeServerUrl("https://user@panel.example.org", FALLBACK));
        assertEquals(FALLBACK, AsarSecurityUtils.normalizeServerUrl("https://", FALLBACK));
        assertEquals(FALLBACK, AsarSecurityUtils.normalizeServerUrl("   ", FALLBACK));
    }

    @Test
    public void embedParamGoesOnlyOnInternalPagesWithoutOne() {
        assertEquals("https://cloud-primary.example/chat?x=1&embed=1#top",
                AsarSecurityUtils.appendEmbedParam("https://cloud-primary.example/chat?x=1#top", null));
        assertEquals("https://my.host/?embed=1", AsarSecurityUtils.appendEmbedParam("https://my.host/?", "my.host"));
        assertEquals("https://cloud-primary.example/?EMBED=0",
                AsarSecurityUtils.appendEmbedParam("https://cloud-primary.example/?EMBED=0", null));
        assertEquals("https://other.example/", AsarSecurityUtils.appendEmbedParam("https://other.example/", null));
        assertEquals("http://192.168.1.5/?embed=1", AsarSecurityUtils.appendEmbedParam("http://192.168.1.5/", null));
        assertEquals("ftp://cloud-primary.example/", AsarSecurityUtils.appendEmbedParam("ftp://cloud-primary.example/", null));
    }

    @Test
    public void internalHostsAreTheConfiguredCloudLocalAndPrivateOnes() {
        assertTrue(AsarSecurityUtils.isInternalHost("App.Cloud-Secondary.Example.", null));
        assertTrue(AsarSecurityUtils.isInternalHost("my.host", "MY.HOST"));
        assertTrue(AsarSecurityUtils.isInternalHost("172.31.0.1", null));
        assertFalse(AsarSecurityUtils.isInternalHost("172.32.0.1", null));
        assertFalse(AsarSecurityUtils.isInternalHost("evilcloud-primary.example", null));
        assertFalse(AsarSecurityUtils.isInternalHost("10.0.0.256", null));
        assertFalse(AsarSecurityUtils.isInternalHost("", null));
    }

    @Test
    public void nonceIsRandomHexAndComparedWhole() {
        String nonce = AsarSecurityUtils.generateBridgeNonce();
        assertTrue(nonce.matches("[0-9a-f]{64}"));
        assertFalse(nonce.equals(AsarSecurityUtils.generateBridgeNonce()));
        assertTrue(AsarSecurityUtils.constantTimeEquals(nonce, new String(nonce)));
        assertFalse(AsarSecurityUtils.constantTimeEquals(nonce, nonce.substring(1)));
        assertFalse(AsarSecurityUtils.constantTimeEquals("", ""));
        assertFalse(AsarSecurityUtils.constantTimeEquals(null, nonce));
    }

    @Test
    public void themeColorsParseOrFallBack() {
        int fb = 0xFF123456;
        assertEquals(0xFFFFFFFF, AsarSecurityUtils.parseHexColor(" #FFF ", fb));
        assertEquals(0xFF0B0B0F, AsarSecurityUtils.parseHexColor("#0b0b0f", fb));
        assertEquals(0x80FF0000, AsarSecurityUtils.parseHexColor("#80ff0000", fb));
        assertEquals(0xFF0A141E, AsarSecurityUtils.parseHexColor("rgb(10, 20, 30)", fb));
        assertEquals(0x80FF00FF, AsarSecurityUtils.parseHexColor("rgba(300,-5,255,0.5)", fb));
        assertEquals(fb, AsarSecurityUtils.parseHexColor("rgba(0,0,0,0)", fb));
        assertEquals(fb, AsarSecurityUtils.parseHexColor("#0fff", fb));
        assertEquals(fb, AsarSecurityUtils.parseHexColor("#00ffffff", fb));
        assertEquals(fb, AsarSecurityUtils.parseHexColor("#ggg", fb));
        assertEquals(fb, AsarSecurityUtils.parseHexColor("transparent", fb));
        assertEquals(fb, AsarSecurityUtils.parseHexColor("var(--bg)", fb));
    }

    @Test
    public void persistedThemeIsLightOrDark() {
        assertEquals("light", AsarSecurityUtils.normalizePersistedTheme(" LIGHT "));
        assertEquals("dark", AsarSecurityUtils.normalizePersistedTheme("sepia"));
        assertEquals(AsarSecurityUtils.LIGHT_BG_COLOR, AsarSecurityUtils.themeBgColorForName("light"));
        assertEquals(AsarSecurityUtils.DARK_BG_COLOR, AsarSecurityUtils.themeBgColorForName(null));
    }

    @Test
    public void dialogTextDropsControlsAndKeepsLines() {
        assertEquals("a\nb\nc", AsarSecurityUtils.sanitizeJsDialogText("a\r\nb\rc\u0007", 100));
        assertEquals("abc", AsarSecurityUtils.sanitizeJsDialogText("abcdef", 3));
        assertEquals("ab", AsarSecurityUtils.sanitizeJsDialogText("ab\uD83D\uDE00", 3));
        assertEquals("", AsarSecurityUtils.sanitizeJsDialogText(null, 10));
    }
}
