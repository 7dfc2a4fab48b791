package ru.selmevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

/** Rules behind saving and sharing files and text. */
public class SaveShareRulesTest {

    @Test
    public void fileNamesLoseFoldersControlsAndDots() {
        assertEquals("x.pdf", AsarSecurityUtils.sanitizeFileName("../../x", "application/pdf"));
        assertEquals("a_b_c.txt", AsarSecurityUtils.sanitizeFileName("a:b*c.txt\u0001", null));
        assertEquals("a.b", AsarSecurityUtils.sanitizeFileName(" ..a...b.. ", "text/csv; charset=utf-8"));
        assertEquals("asar_file", AsarSecurityUtils.sanitizeFileName("...", "application/x-unknown"));
        assertEquals("report.csv", AsarSecurityUtils.sanitizeFileName("report.csv", "application/pdf"));
        String longName = AsarSecurityUtils.sanitizeFileName(new String(new char[200]).replace('\0', 'a') + ".docx", null);
        assertEquals(120, longName.length());
        assertTrue(longName.endsWith("a.docx"));
    }

    @Test
    public void base64PayloadsAreMeasuredBeforeDecoding() {
        assertEquals("QUJD", AsarSecurityUtils.stripDataUrlPrefix(" DATA:text/plain;base64,QUJD "));
        assertNull(AsarSecurityUtils.stripDataUrlPrefix("data:text/plain,ABC"));
        assertNull(AsarSecurityUtils.stripDataUrlPrefix("data:;base64"));
        assertEquals(3, AsarSecurityUtils.estimateBase64DecodedBytes("QU\nJD"));
        assertEquals(1, AsarSecurityUtils.estimateBase64DecodedBytes("QQ=="));
        assertEquals(-1, AsarSecurityUtils.estimateBase64DecodedBytes(" \n "));
        assertEquals(-1, AsarSecurityUtils.estimateBase64DecodedBytes(null));
        assertTrue(AsarSecurityUtils.isBase64PayloadTooLarge(new String(new char[AsarSecurityUtils.MAX_BASE64_PAYLOAD_CHARS + 1])));
    }

    @Test
    public void mimeTypesAreNormalizedOrGuessedFromTheName() {
        assertEquals("text/csv", AsarSecurityUtils.normalizeMimeType(" Text/CSV; charset=utf-8"));
        assertNull(AsarSecurityUtils.normalizeMimeType("text"));
        assertNull(AsarSecurityUtils.normalizeMimeType("text/html/x"));
        assertNull(AsarSecurityUtils.normalizeMimeType("text/ht ml"));
        assertEquals("application/pdf", AsarSecurityUtils.mimeTypeForFilename("dir/Report.PDF"));
        assertEquals("application/octet-stream", AsarSecurityUtils.mimeTypeForFilename(".bashrc"));
        assertEquals("application/octet-stream", AsarSecurityUtils.mimeTypeForFilename("archive.rar"));
    }

    @Test
    public void providerNamesStayInsideTheirFolder() throws Exception {
        File dir = Files.createTempDirectory("captures").toFile();
        assertEquals(new File(dir, "photo-1.jpg").getCanonicalFile(),
                AsarSecurityUtils.resolveSafeCaptureFile(dir, "photo-1.jpg"));
        for (String bad : new String[] {"..", ".hidden", "a/b.jpg", "a\\b.jpg", "фото.jpg", "a b.jpg", ""}) {
            assertNull(bad, AsarSecurityUtils.resolveSafeCaptureFile(dir, bad));
        }
        File other = Files.createTempFile("photo", ".jpg").toFile();
        assertNull(AsarSecurityUtils.verifyFileInsideCapturesDir(dir, other));
        assertEquals(new File(dir, "p.jpg").getCanonicalFile(),
                AsarSecurityUtils.verifyFileInsideCapturesDir(dir, new File(dir, "p.jpg")));
    }

    @Test
    public void shareTextIsTrimmedCappedOrNothing() {
        assertEquals("hi", AsarSecurityUtils.validateShareText("  hi \n"));
        assertNull(AsarSecurityUtils.validateShareText(" \t "));
        String longText = new String(new char[AsarSecurityUtils.MAX_SHARE_TEXT_CHARS + 5]).replace('\0', 'x');
        assertEquals(AsarSecurityUtils.MAX_SHARE_TEXT_CHARS, AsarSecurityUtils.validateShareText(longText).length());
    }
}
