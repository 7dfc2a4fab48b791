/*
 * Robolectric checks of the bridge's save and share calls on a started activity. Saves decode
 * base64 into the app's external Downloads folder. A taken name gets a numbered variant, and
 * folders are stripped from names. Bad payloads or a wrong nonce write nothing. With the share
 * flag, the saved file is offered through a chooser as a content URI. That URI must stay readable
 * through the app's provider, while the provider refuses paths outside its folder. Text sharing
 * trims the text and starts no chooser when it is blank.
 */
package ru.selmevik.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SaveShareTest {

    private MainActivity activity;
    private AsarAndroidBridge bridge;
    private File downloads;

    @Before
    public void setUp() {
        // Each test starts its own activity, so the bridge, nonce and toasts belong to this test
        // only.
        activity = StartTest.start();
        bridge = StartTest.bridge(activity);
        // The app-specific external Downloads directory, where every save below is expected to
        // land.
        downloads = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }

    private static String b64(String text) {
        // `NO_WRAP` keeps the payload on one line, matching what a page would send.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    private static byte[] read(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void sameNameTwiceKeepsBothFilesInsideTheFolder() throws Exception {
        bridge.saveBase64File(activity.bridgeNonce, "report.csv", "text/csv", b64("a;b"), false);
        // Same name and type a second time: the first file must stay intact and the new one takes
        // a "-1" suffix before the extension.
        bridge.saveBase64File(activity.bridgeNonce, "report.csv", "text/csv", b64("c;d"), false);
        assertEquals("a;b", new String(read(new File(downloads, "report.csv")), StandardCharsets.UTF_8));
        assertEquals("c;d", new String(read(new File(downloads, "report-1.csv")), StandardCharsets.UTF_8));
        // The toast names the file actually written, here the renamed one.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("report-1.csv"));

        // The `../` segments are dropped and the extension comes from the MIME type, giving
        // "x.pdf". The `data:` prefix is stripped before decoding.
        bridge.saveBase64File(activity.bridgeNonce, "../../x", "application/pdf", "data:application/pdf;base64," + b64("%PDF"), false);
        assertArrayEquals("%PDF".getBytes(StandardCharsets.UTF_8), read(new File(downloads, "x.pdf")));
    }

    @Test
    public void oversizeUndecodableOrWrongNoncePayloadWritesNothing() {
        char[] big = new char[AsarSecurityUtils.MAX_BASE64_PAYLOAD_CHARS + 1];
        Arrays.fill(big, 'A');
        for (String payload : new String[] {new String(big), "@@@@", "QQ=Q", "data:text/plain,abc"}) {
            // Cleared on each pass so the toast checked is the one from this payload, not an
            // earlier one.
            ShadowToast.reset();
            bridge.saveBase64File(activity.bridgeNonce, "bad.txt", "text/plain", payload, false);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Не удалось сохранить файл"));
        }
        bridge.saveBase64File("wrong", "bad.txt", "text/plain", b64("x"), false);
        // An empty folder proves that none of the four bad payloads and the wrong-nonce call wrote
        // even a partial file.
        assertEquals(0, downloads.list().length);
    }

    @Test
    public void shareAfterOffersTheFileThroughTheProvider() throws Exception {
        // No extension is given, so ".md" is derived from "text/markdown". Passing true makes the
        // save also start a share.
        bridge.saveBase64File(activity.bridgeNonce, "notes", "text/markdown", b64("# hi"), true);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/markdown", send.getType());
        // Without the read grant, the receiving app could not open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://ru.selmevik.app.files/downloads/notes.md", stream.toString());
        // Reading back through the content resolver shows that the provider maps the URI to the
        // saved bytes.
        try (InputStream in = activity.getContentResolver().openInputStream(stream)) {
            assertEquals("# hi", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // A name with Cyrillic letters and spaces must still produce a URI that the provider can
        // open.
        bridge.saveBase64File(activity.bridgeNonce, "Отчёт за май.pdf", "application/pdf", b64("%PDF"), true);
        stream = shadowOf(activity).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT)
                .getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream in = activity.getContentResolver().openInputStream(stream)) {
            assertEquals("%PDF", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // An encoded `..`, an unknown root and a dot-prefixed name must each fail to open.
        for (String outside : new String[] {"downloads/..%2FDownload%2Fnotes.md", "other/notes.md", "downloads/.hidden"}) {
            try {
                activity.getContentResolver().openInputStream(Uri.parse("content://ru.selmevik.app.files/" + outside));
                // Reached only if the open succeeded, which fails the test and names the path.
                throw new AssertionError(outside);
            } catch (FileNotFoundException expected) {
                // refused
            }
        }
    }

    @Test
    public void shareTextStartsTheChooserUnlessEmpty() {
        bridge.shareText(activity.bridgeNonce, "Заголовок", "  текст  ");
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        // Surrounding spaces are trimmed from the shared text, while the title goes in as the
        // subject.
        assertEquals("текст", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Заголовок", send.getStringExtra(Intent.EXTRA_SUBJECT));

        bridge.shareText(activity.bridgeNonce, "Заголовок", "   ");
        // Blank text starts no chooser at all.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
