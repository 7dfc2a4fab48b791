/*
 * Robolectric checks of the bridge's print call through the activity. A call with a wrong nonce
 * leaves `printWebView` unset. With the activity's own nonce, the HTML is sanitized and loaded
 * into a separate print WebView. A blank document shows a toast instead of creating that view.
 */
package ru.selmevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PrintTest {

    @Test
    public void documentIsSanitizedIntoThePrintWebView() {
        // A fresh activity per test, so `printWebView` starts null and only this test's calls can
        // set it.
        MainActivity activity = StartTest.start();
        StartTest.bridge(activity).printHtmlDocument("wrong", "<p>x</p>", "ASAR");
        // The wrong nonce is refused before any WebView is made.
        assertNull(activity.printWebView);

        StartTest.bridge(activity).printHtmlDocument(activity.bridgeNonce, "<html><head><title>Отчёт</title>"
                + "<script>alert(1)</script></head><body><a href=\"javascript:alert(1)\">x</a></body></html>", "ASAR");
        // The shadow records the last `loadDataWithBaseURL` call, so the fields below show exactly
        // what the print view received.
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(activity.printWebView).getLastLoadDataWithBaseURL();
        // The configured server root is the base URL, so relative links in the document resolve
        // against it.
        assertEquals("https://cloud-primary.example/", loaded.baseUrl);
        assertEquals("text/html", loaded.mimeType);
        assertFalse(loaded.data.contains("<script"));
        assertTrue(loaded.data.contains("<a href=\"#\">x</a>"));
        assertTrue(loaded.data.contains("<title>Отчёт</title>"));
    }

    @Test
    public void blankDocumentPrintsNothing() {
        MainActivity activity = StartTest.start();
        // Whitespace only is treated like an empty or oversized document: nothing to load.
        StartTest.bridge(activity).printHtmlDocument(activity.bridgeNonce, " \n ", "ASAR");
        assertNull(activity.printWebView);
        assertEquals("Нечего печатать: документ пустой или слишком большой", ShadowToast.getTextOfLatestToast());
    }
}
