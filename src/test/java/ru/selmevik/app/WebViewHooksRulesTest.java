package ru.selmevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import ru.selmevik.app.AsarSecurityUtils.CreateWindowAction;
import ru.selmevik.app.AsarSecurityUtils.NavigationDecision;

/** Rules behind navigation, new windows, network errors, deep links and memory. */
public class WebViewHooksRulesTest {

    private static NavigationDecision nav(String url, boolean allowExternal) {
        return AsarSecurityUtils.classifyNavigationUrl(url, allowExternal, "my.host");
    }

    @Test
    public void navigationIsInternalExternalOrBlocked() {
        assertEquals(NavigationDecision.ALLOW_INTERNAL, nav("https://my.host/a", false));
        assertEquals(NavigationDecision.ALLOW_INTERNAL, nav("http://192.168.0.2:8080/", false));
        assertEquals(NavigationDecision.ALLOW_EXTERNAL, nav("mailto:a@b.example", true));
        assertEquals(NavigationDecision.BLOCK, nav("mailto:a@b.example", false));
        assertEquals(NavigationDecision.ALLOW_EXTERNAL, nav("https://other.example/", true));
        assertEquals(NavigationDecision.BLOCK, nav("https://other.example/", false));
        for (String blocked : new String[] {"http://other.example/", "https://u@other.example/", "data:text/html,x",
            "blob:https://my.host/1", "content://x/y", "market://details", "https://my.host/a\u0000b", "not a url"}) {
            assertEquals(blocked, NavigationDecision.BLOCK, nav(blocked, true));
        }
        assertTrue(AsarSecurityUtils.isBlockedNavigationScheme(null));
        assertTrue(AsarSecurityUtils.isBlockedNavigationScheme(" JavaScript "));
    }

    private static CreateWindowAction window(String url) {
        return AsarSecurityUtils.classifyCreateWindowTarget(url, "my.host");
    }

    @Test
    public void newWindowTargetsFollowThePath() {
        assertEquals(CreateWindowAction.OPEN_EXTERNAL, window("https://my.host/p/Site-1/"));
        assertEquals(CreateWindowAction.LOAD_INTERNAL_EMBED, window("https://my.host/p/a..b"));
        assertEquals(CreateWindowAction.LOAD_INTERNAL_EMBED, window("https://my.host/p/a%2fb"));
        String[] raw = {"https://my.host/download", "https://my.host/downloads/x.zip", "https://my.host/api/v1/chats/9/export",
            "https://my.host/api/v1/reports/q1", "https://my.host/api/v1/studio/workspaces/w1/download.zip",
            "https://my.host/api/v1/studio/workspaces/w1/preview/index.html", "http://localhost/download"};
        for (String url : raw) {
            assertEquals(url, CreateWindowAction.LOAD_INTERNAL_RAW, window(url));
        }
        String[] embed = {"https://my.host/api/v1/chats/a%2e%2e/export", "https://my.host/api/v1/reports/a/b",
            "https://my.host/api/v1/studio/workspaces/w1/preview/../x", "https://my.host/api/v1/studio/workspaces/w1/preview/"};
        for (String url : embed) {
            assertEquals(url, CreateWindowAction.LOAD_INTERNAL_EMBED, window(url));
        }
        assertEquals(CreateWindowAction.OPEN_EXTERNAL, window("https://other.example/download"));
        assertEquals(CreateWindowAction.BLOCK, window("http://my.host/a"));
        assertEquals(CreateWindowAction.BLOCK, window("javascript:open()"));
    }

    @Test
    public void networkErrorsAreNamedInRussianAndRetriedWithinLimits() {
        assertTrue(AsarSecurityUtils.isIgnorableMainFrameError(-1, "net::ERR_ABORTED"));
        assertFalse(AsarSecurityUtils.isIgnorableMainFrameError(-6, "net::ERR_CONNECTION_REFUSED"));
        assertTrue(AsarSecurityUtils.classifyNetworkError(-8, null).contains("слишком долго"));
        assertTrue(AsarSecurityUtils.classifyNetworkError(-1, "net::ERR_INTERNET_DISCONNECTED").startsWith("Нет подключения"));
        assertTrue(AsarSecurityUtils.classifyNetworkError(-1, "net::ERR_CONNECTION_RESET").contains("пару секунд"));
        assertTrue(AsarSecurityUtils.classifyNetworkError(503, "Service Unavailable").contains("«Повторить»"));
        assertTrue(AsarSecurityUtils.isTransientGatewayError(502));
        assertFalse(AsarSecurityUtils.isTransientGatewayError(500));
        assertTrue(AsarSecurityUtils.shouldAutoRetryNetwork(true, false, true, 2, 3));
        assertFalse(AsarSecurityUtils.shouldAutoRetryNetwork(true, false, true, 3, 3));
        assertFalse(AsarSecurityUtils.shouldAutoRetryNetwork(false, false, true, 0, 3));
        assertFalse(AsarSecurityUtils.shouldAutoRetryNetwork(true, true, true, 0, 3));
        assertFalse(AsarSecurityUtils.shouldAutoRetryNetwork(true, false, false, 0, 3));
    }

    private static String link(String deepLink) {
        return AsarSecurityUtils.resolveDeepLinkUrl(deepLink, "https://my.host:8443/", "my.host");
    }

    @Test
    public void deepLinksResolveToInternalHttpsPages() {
        assertEquals("https://my.host:8443/chat/1?x=2&embed=1", link("asar://open?path=%2Fchat%2F1%3Fx%3D2"));
        assertEquals("https://my.host:8443/?embed=1", link("ASAR://open"));
        assertEquals("https://10.0.0.5/?embed=1", link("asar://connect?url=https://10.0.0.5/"));
        String[] refused = {"asar://connect?url=https://evil.example/", "asar://connect?url=http://my.host/",
            "asar://connect?url=https://u@my.host/", "asar://connect", "asar://open?path=//evil.example/",
            "asar://open?path=/a/../b", "asar://open?path=chat", "asar://open?path=/a%20b", "asar://other?path=/",
            "https://my.host/", "asar://connect?url=%zz"};
        for (String deepLink : refused) {
            assertNull(deepLink, link(deepLink));
        }
        assertNull(AsarSecurityUtils.resolveDeepLinkUrl("asar://open?path=/a", "http://my.host/", "my.host"));
    }

    @Test
    public void cachesArePrunedFromRunningLow() {
        assertFalse(AsarSecurityUtils.shouldPruneCachesOnTrimMemory(5));
        assertTrue(AsarSecurityUtils.shouldPruneCachesOnTrimMemory(10));
        assertTrue(AsarSecurityUtils.shouldPruneCachesOnTrimMemory(80));
    }
}
