/*
 * Drives the real MainActivity under Robolectric and checks its WebView hooks end to end: in-page
 * navigation, popup windows, the back key, the network error view with its automatic retries, deep
 * links and memory trimming. Each test gets a fresh activity from StartTest.start(), calls the
 * WebViewClient or WebChromeClient callbacks directly as the framework would, then reads the
 * effect back through ShadowWebView (last loaded URL, last evaluated JavaScript, reload and goBack
 * counts) and through the next started Intent. The expected values mirror the rules of
 * AsarSecurityUtils, seen here through the activity's wiring.
 */
package ru.selmevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewHooksTest {

    /**
     * Rebuilt in setUp before every test, so counters such as reload invocations start at zero in
     * each test.
     */
    private MainActivity activity;
    private ShadowWebView web;
    private WebViewClient client;

    @Before
    public void setUp() {
        activity = StartTest.start();
        web = shadowOf(activity.webView);
        client = web.getWebViewClient();
    }

    /**
     * Builds a top-level GET with a user gesture and no headers, so the hooks treat it as
     * main-frame navigation rather than a subresource.
     */
    static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.<String, String>emptyMap(); }
        };
    }

    /**
     * Removes the Intent from the shadow's queue and returns null when nothing was started, so a
     * null here proves a URL was handled without launching anything.
     */
    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void navigationStaysOpensOutsideOrIsBlocked() {
        // Returning false keeps the primary host inside the WebView; returning true consumes the
        // URL, and the blocked schemes must also start no Intent, while a foreign https page or a
        // tel: link is passed on through an Intent carrying the exact URL.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://cloud-primary.example/chat")));
        for (String blocked : new String[] {"file:///etc/hosts", "intent://x#Intent;end", "javascript:alert(1)"}) {
            assertTrue(client.shouldOverrideUrlLoading(activity.webView, request(blocked)));
            assertNull(blocked, nextStarted());
        }
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://news.example/a")));
        assertEquals("https://news.example/a", nextStarted().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("tel:+79990000000")));
        assertEquals("tel:+79990000000", nextStarted().getDataString());
    }

    /**
     * Mimics the framework: the chrome client must accept the request and place a popup WebView
     * into the transport; that popup's client is then handed the target URL and must override it,
     * so the popup never loads anything itself.
     */
    private void openWindow(String url) {
        Message msg = Message.obtain(new Handler(Looper.getMainLooper()), 0, activity.webView.new WebViewTransport());
        assertTrue(web.getWebChromeClient().onCreateWindow(activity.webView, false, true, msg));
        WebView popup = ((WebView.WebViewTransport) msg.obj).getWebView();
        assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, request(url)));
    }

    @Test
    public void newWindowsAreClassified() {
        // The injected script runs in a bare page: a blank window whose location is set later opens that address.
        client.onPageFinished(activity.webView, web.getLastLoadedUrl());
        // Rhino runs the script the activity injected on page finish; optimization level -1
        // selects the interpreter instead of generated classes.
        Context js = Context.enter();
        try {
            js.setOptimizationLevel(-1);
            Scriptable page = js.initStandardObjects();
            // Stubs only what the injected script touches: window.open records its argument in
            // opened, document listeners are no-ops and the bridge has a no-op print method; the
            // injected script is appended after these stubs.
            js.evaluateString(page, "var window = this, opened = [], document = {addEventListener: function () {}};"
                    + "window.open = function (url) { opened.push(url); };"
                    + "window.AsarAndroid = {printHtmlDocument: function () {}};"
                    + web.getLastEvaluatedJavascript(), "page", 1, null);
            openWindow(Context.toString(js.evaluateString(page, "var w = window.open('', '_blank');"
                    + "w.location.href = 'https://cloud-primary.example/p/my-site'; opened[0]", "page", 1, null)));
        } finally {
            Context.exit();
        }
        // Site pages under /p/ go to an outside app, file raw URLs load unchanged in the main
        // WebView, other internal pages load there with embed=1, and plain http to a foreign host
        // starts nothing and leaves the main page as it was.
        assertEquals("https://cloud-primary.example/p/my-site", nextStarted().getDataString());
        openWindow("https://cloud-primary.example/api/v1/files/42/raw");
        assertEquals("https://cloud-primary.example/api/v1/files/42/raw", web.getLastLoadedUrl());
        openWindow("https://cloud-primary.example/settings");
        assertEquals("https://cloud-primary.example/settings?embed=1", web.getLastLoadedUrl());
        openWindow("http://news.example/");
        assertNull(nextStarted());
        assertEquals("https://cloud-primary.example/settings?embed=1", web.getLastLoadedUrl());
    }

    @Test
    public void backAsksThePageThenHistoryThenFinishes() {
        // The page answers first: "true" means it handled back, "false" with history triggers
        // goBack, and "null" with no history finishes the activity; all three answers reuse the
        // one callback captured from this call.
        activity.onBackPressed();
        assertEquals("window.__asarAndroidBack()", web.getLastEvaluatedJavascript());
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(0, web.getGoBackInvocations());
        web.setCanGoBack(true);
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        web.setCanGoBack(false);
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(activity.isFinishing());
    }

    private static WebResourceError error(final int code, final String description) {
        return new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return description; }
        };
    }

    @Test
    public void networkErrorsShowTheRetryViewUnlessAborted() {
        WebResourceRequest main = request("https://cloud-primary.example/?embed=1");
        client.onReceivedError(activity.webView, main, error(-1, "net::ERR_ABORTED"));
        assertNull(activity.errorView);
        client.onReceivedError(activity.webView, main, error(-2, "net::ERR_NAME_NOT_RESOLVED"));
        assertEquals(View.VISIBLE, activity.errorView.getVisibility());
        assertEquals(AsarSecurityUtils.classifyNetworkError(-2, ""), activity.errorText.getText().toString());
        activity.errorView.getChildAt(1).performClick();
        assertEquals(View.GONE, activity.errorView.getVisibility());
        assertEquals(1, web.getReloadInvocations());
    }

    @Test
    public void gatewayErrorsRetryThreeTimesThenGiveUp() {
        WebResourceRequest main = request("https://cloud-primary.example/?embed=1");
        WebResourceResponse unavailable = new WebResourceResponse("text/html", "utf-8", 503, "Service Unavailable",
                Collections.<String, String>emptyMap(), null);
        client.onPageFinished(activity.webView, main.getUrl().toString());
        for (int attempt = 1; attempt <= 3; attempt++) {
            client.onReceivedHttpError(activity.webView, main, unavailable);
            client.onPageFinished(activity.webView, main.getUrl().toString());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertEquals(attempt, web.getReloadInvocations());
            assertNull(activity.errorView);
        }
        client.onReceivedHttpError(activity.webView, main, unavailable);
        assertEquals(View.VISIBLE, activity.errorView.getVisibility());
        assertEquals(3, web.getReloadInvocations());
    }

    /**
     * Starts a separate activity whose launch Intent carries the deep link, exercising the
     * onCreate path instead of onNewIntent.
     */
    private MainActivity startWith(String link) {
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
    }

    @Test
    public void deepLinksOpenInternalPagesOnly() {
        MainActivity opened = startWith("asar://open?path=/chat/7");
        assertEquals("https://cloud-primary.example/chat/7?embed=1", shadowOf(opened.webView).getLastLoadedUrl());

        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("asar://connect?url=https%3A%2F%2Fevil.example%2F")));
        assertEquals("Ссылка не открыта: она ведёт не на сервер ASAR", ShadowToast.getTextOfLatestToast());
        assertEquals("https://cloud-primary.example/?embed=1", web.getLastLoadedUrl());

        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("asar://connect?url=https://eu.cloud-secondary.example/a")));
        assertEquals("https://eu.cloud-secondary.example/a?embed=1", web.getLastLoadedUrl());
        assertEquals("https://eu.cloud-secondary.example/?embed=1", shadowOf(StartTest.start().webView).getLastLoadedUrl());
    }

    @Test
    public void trimMemoryPrunesBlobsFromRunningLow() {
        activity.onTrimMemory(5);
        assertNull(web.getLastEvaluatedJavascript());
        activity.onTrimMemory(10);
        assertEquals("window.__asarAndroidPruneExpiredBlobs()", web.getLastEvaluatedJavascript());
    }
}
