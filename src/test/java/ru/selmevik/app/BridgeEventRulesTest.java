/*
 * Exercises the plain helpers of AsarSecurityUtils without an activity. It covers payload parsing
 * per event type, share-text assembly, checks on addresses opened outside the app, and the server
 * status label. Every refusal shows up as a null result.
 */
package ru.selmevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Rules behind the page's bridge events. */
public class BridgeEventRulesTest {

    @Test
    public void payloadsKeepKnownStringFieldsAndAValidCount() {
        AsarSecurityUtils.BridgePayload p = AsarSecurityUtils.parseBridgePayload("share",
                " {\"title\":\"T\\u00e9\",\"url\":\"https://a.example/\",\"text\":5,\"extra\":{\"a\":[1,2.5e3,true,null]}} ");
        assertEquals("Té", p.title);
        assertEquals("https://a.example/", p.url);
        assertNull(p.text);
        // A count over the cap is clamped, so 123456 becomes 99999; an all-blank payload still
        // parses, with count 0.
        assertEquals(99999, AsarSecurityUtils.parseBridgePayload("unread_count", "{\"count\":123456}").count);
        assertEquals(0, AsarSecurityUtils.parseBridgePayload("ready", "  ").count);
    }

    @Test
    public void malformedOrUnlistedPayloadsAreRefused() {
        // Each entry breaks one rule: a top-level array, a trailing comma, trailing text, a
        // misspelled literal, an unknown escape, a leading zero with a bare dot, a raw newline
        // inside a string, single quotes, and arrays nested 17 deep.
        String[] bad = {"[]", "{\"a\":1,}", "{\"a\":1} x", "{\"a\":tru}", "{\"a\":\"\\x\"}", "{\"a\":01.}",
            "{\"a\":\"line\nbreak\"}", "{'a':1}",
            "{\"a\":" + new String(new char[17]).replace("\0", "[") + new String(new char[17]).replace("\0", "]") + "}"};
        for (String json : bad) {
            assertNull(json, AsarSecurityUtils.parseBridgePayload("haptic", json));
        }
        // The count must be a non-negative JSON number, not a string. navigate is not an accepted
        // type, and a null type is refused outright.
        assertNull(AsarSecurityUtils.parseBridgePayload("unread_count", "{\"count\":\"3\"}"));
        assertNull(AsarSecurityUtils.parseBridgePayload("unread_count", "{\"count\":-1}"));
        assertNull(AsarSecurityUtils.parseBridgePayload("navigate", "{}"));
        assertNull(AsarSecurityUtils.parseBridgePayload(null, "{}"));
        // This payload is longer than MAX_BRIDGE_PAYLOAD_CHARS once the key and braces are added.
        assertNull(AsarSecurityUtils.parseBridgePayload("haptic",
                "{\"t\":\"" + new String(new char[AsarSecurityUtils.MAX_BRIDGE_PAYLOAD_CHARS]) + "\"}"));
    }

    @Test
    public void shareTextJoinsTitleAndHttpsUrl() {
        // The title is trimmed and the https URL is put on its own line. A title that already
        // contains the URL is kept as is, and an http URL is dropped. A null title leaves only the
        // URL, while a blank title with a user-info URL leaves nothing, hence null.
        assertEquals("T\nhttps://a.example/x", AsarSecurityUtils.buildShareText(" T ", "https://a.example/x"));
        assertEquals("see https://a.example/x", AsarSecurityUtils.buildShareText("see https://a.example/x", "https://a.example/x"));
        assertEquals("T", AsarSecurityUtils.buildShareText("T", "http://a.example/x"));
        assertEquals("https://a.example/x", AsarSecurityUtils.buildShareText(null, "https://a.example/x"));
        assertNull(AsarSecurityUtils.buildShareText(" ", "https://user@a.example/x"));
        // With a title already at the cap, the result is cut to MAX_SHARE_TEXT_CHARS by shortening
        // the title, and the whole URL stays at the end.
        String longTitle = new String(new char[AsarSecurityUtils.MAX_SHARE_TEXT_CHARS]).replace('\0', 't');
        String joined = AsarSecurityUtils.buildShareText(longTitle, "https://a.example/x");
        assertEquals(AsarSecurityUtils.MAX_SHARE_TEXT_CHARS, joined.length());
        org.junit.Assert.assertTrue(joined.endsWith("t\nhttps://a.example/x"));
    }

    @Test
    public void externalAddressesAreHttpsOrLocalHttp() {
        // Input is trimmed. Plain http passes only for the configured host or a private address
        // such as 10.1.2.3. Credentials, spaces, other schemes, an empty host and relative paths
        // are refused.
        assertEquals("https://x.example/a?b", AsarSecurityUtils.validateExternalOpenUrl(" https://x.example/a?b ", null));
        assertEquals("http://my.host/a", AsarSecurityUtils.validateExternalOpenUrl("http://my.host/a", "my.host"));
        assertEquals("http://10.1.2.3/", AsarSecurityUtils.validateExternalOpenUrl("http://10.1.2.3/", null));
        for (String bad : new String[] {"http://x.example/", "https://u:p@x.example/", "https://x.example/a b",
            "javascript:alert(1)", "intent://x#Intent;end", "https:///path", "/relative"}) {
            assertNull(bad, AsarSecurityUtils.validateExternalOpenUrl(bad, "my.host"));
        }
    }

    @Test
    public void serverLabelNamesTheCloudOrTheHost() {
        // A host under the known cloud domain is labelled with that base domain and a check mark.
        // Other hosts are lowercased and lose the trailing dot, and unparsable input gets the
        // label without a host.
        assertEquals("Облако ASAR (cloud-secondary.example) ✓",
                AsarSecurityUtils.formatServerStatusLabel("https://eu.cloud-secondary.example/"));
        assertEquals("Пользовательский сервер (my.host)", AsarSecurityUtils.formatServerStatusLabel("https://MY.HOST./"));
        assertEquals("Пользовательский сервер", AsarSecurityUtils.formatServerStatusLabel("not a url"));
    }
}
