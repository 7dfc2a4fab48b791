package ru.selmevik.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Rules behind downloads, file upload and the page's camera and microphone. */
public class PageServicesRulesTest {

    @Test
    public void acceptTypesBecomeMimeTypesOrEverything() {
        assertArrayEquals(new String[] {"application/pdf", "image/*"},
                AsarSecurityUtils.normalizeAcceptTypes(new String[] {" .PDF , image/*", null, ".pdf"}));
        assertArrayEquals(new String[] {"*/*"}, AsarSecurityUtils.normalizeAcceptTypes(new String[] {".pdf", ".xyz"}));
        assertArrayEquals(new String[] {"*/*"}, AsarSecurityUtils.normalizeAcceptTypes(new String[] {"text/csv", "*/*"}));
        assertArrayEquals(new String[] {"*/*"}, AsarSecurityUtils.normalizeAcceptTypes(new String[] {" ", "pdf"}));
        assertArrayEquals(new String[] {"*/*"}, AsarSecurityUtils.normalizeAcceptTypes(null));
    }

    @Test
    public void cameraIsOfferedForImagesOrAnything() {
        assertTrue(AsarSecurityUtils.acceptsCameraCapture(new String[] {".pdf, .JPG"}));
        assertTrue(AsarSecurityUtils.acceptsCameraCapture(new String[] {""}));
        assertTrue(AsarSecurityUtils.acceptsCameraCapture(null));
        assertFalse(AsarSecurityUtils.acceptsCameraCapture(new String[] {"application/pdf", "image/gif"}));
    }

    @Test
    public void onlyAllowedCaptureResourcesAreGranted() {
        String[] requested = {"video", "audio", "protected-media", "video", null};
        assertArrayEquals(new String[] {"video", "audio"},
                AsarSecurityUtils.filterAllowedWebResources(requested, "video", "audio", true, true));
        assertArrayEquals(new String[] {"audio"},
                AsarSecurityUtils.filterAllowedWebResources(requested, "video", "audio", false, true));
        assertEquals(0, AsarSecurityUtils.filterAllowedWebResources(null, "video", "audio", true, true).length);
    }

    @Test
    public void cookiesGoOnlyToInternalHttpsOrLocalHttp() {
        assertTrue(AsarSecurityUtils.shouldAttachCookiesForDownload("https://my.host/f", "my.host"));
        assertTrue(AsarSecurityUtils.shouldAttachCookiesForDownload("http://192.168.1.10/f", null));
        assertTrue(AsarSecurityUtils.isTrustedInternalUrl("https://a.cloud-primary.example/f", null));
        assertFalse(AsarSecurityUtils.shouldAttachCookiesForDownload("http://my.host/f", "my.host"));
        assertFalse(AsarSecurityUtils.shouldAttachCookiesForDownload("https://files.example/f", "my.host"));
        assertFalse(AsarSecurityUtils.shouldAttachCookiesForDownload("https://u@my.host/f", "my.host"));
    }

    @Test
    public void jsLiteralsCannotBreakOutOfTheScript() {
        assertEquals("\"a\\\"b\\\\c\\'d\\n\\u003c/script\\u003e\\u0001\\u2028\"",
                AsarSecurityUtils.jsStringLiteral("a\"b\\c'd\n</script>\u0001\u2028"));
        assertEquals("null", AsarSecurityUtils.jsStringLiteral(null));
    }
}
