package ru.selmevik.app;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Pure-Java validation and sanitization helpers without Android dependencies.
 */
public final class AsarSecurityUtils {

    public static final int DARK_BG_COLOR = 0xFF0B0B0F;
    public static final int LIGHT_BG_COLOR = 0xFFFFFFFF;
    private static final int MAX_FILENAME_LENGTH = 120;
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();
    private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();

    /** Default limit for a single TTS chunk. */
    public static final int DEFAULT_TTS_CHUNK_CHARS = 3800;
    /** Maximum accepted speech text from untrusted WebView. */
    public static final int MAX_SPEECH_TEXT_CHARS = 12000;
    /** Maximum decoded size of a base64 payload. */
    public static final int MAX_BASE64_DECODED_BYTES = 25 * 1024 * 1024;
    /** Maximum length of a base64 payload string. */
    public static final int MAX_BASE64_PAYLOAD_CHARS = 36 * 1024 * 1024;
    private static final Map<String, String> MIME_TO_EXT;
    private static final Map<String, String> EXT_TO_MIME;

    static {
        Map<String, String> m = new HashMap<String, String>();
        m.put("image/png", ".png");
        m.put("image/jpeg", ".jpg");
        m.put("image/jpg", ".jpg");
        m.put("image/webp", ".webp");
        m.put("image/gif", ".gif");
        m.put("image/svg+xml", ".svg");
        m.put("text/markdown", ".md");
        m.put("text/x-markdown", ".md");
        m.put("text/plain", ".txt");
        m.put("text/csv", ".csv");
        m.put("text/tab-separated-values", ".tsv");
        m.put("text/html", ".html");
        m.put("text/xml", ".xml");
        m.put("application/xml", ".xml");
        m.put("application/json", ".json");
        m.put("application/pdf", ".pdf");
        m.put("application/zip", ".zip");
        m.put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", ".docx");
        m.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", ".xlsx");
        m.put("audio/mpeg", ".mp3");
        m.put("audio/wav", ".wav");
        m.put("audio/ogg", ".ogg");
        m.put("video/mp4", ".mp4");
        MIME_TO_EXT = Collections.unmodifiableMap(m);

        Map<String, String> e = new HashMap<String, String>();
        e.put(".png", "image/png");
        e.put(".jpg", "image/jpeg");
        e.put(".jpeg", "image/jpeg");
        e.put(".webp", "image/webp");
        e.put(".gif", "image/gif");
        e.put(".svg", "image/svg+xml");
        e.put(".pdf", "application/pdf");
        e.put(".docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        e.put(".doc", "application/msword");
        e.put(".xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        e.put(".xls", "application/vnd.ms-excel");
        e.put(".pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        e.put(".ppt", "application/vnd.ms-powerpoint");
        e.put(".csv", "text/csv");
        e.put(".tsv", "text/tab-separated-values");
        e.put(".txt", "text/plain");
        e.put(".log", "text/plain");
        e.put(".md", "text/markdown");
        e.put(".json", "application/json");
        e.put(".xml", "application/xml");
        e.put(".html", "text/html");
        e.put(".yml", "text/yaml");
        e.put(".yaml", "text/yaml");
        e.put(".zip", "application/zip");
        e.put(".mp3", "audio/mpeg");
        e.put(".wav", "audio/wav");
        e.put(".ogg", "audio/ogg");
        e.put(".mp4", "video/mp4");
        EXT_TO_MIME = Collections.unmodifiableMap(e);
    }

    private AsarSecurityUtils() {
    }

    public static String sanitizeFileName(String rawFileName, String mimeType) {
        String name = rawFileName != null ? rawFileName : "";
        int lastSep = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        if (lastSep >= 0) {
            name = name.substring(lastSep + 1);
        }

        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c < 0x20 || c == 0x7F) {
                continue;
            }
            switch (c) {
                case '/':
                case '\\':
                case ':':
                case '*':
                case '?':
                case '"':
                case '<':
                case '>':
                case '|':
                    sb.append('_');
                    break;
                default:
                    sb.append(c);
                    break;
            }
        }
        name = sb.toString().trim();

        while (name.contains("..")) {
            name = name.replace("..", ".");
        }
        int start = 0;
        while (start < name.length() && (name.charAt(start) == '.' || name.charAt(start) == ' ')) {
            start++;
        }
        name = name.substring(start).trim();
        int end = name.length();
        while (end > 0 && (name.charAt(end - 1) == '.' || name.charAt(end - 1) == ' ')) {
            end--;
        }
        name = name.substring(0, end).trim();

        if (name.isEmpty()) {
            name = "asar_file";
        }

        int dot = name.lastIndexOf('.');
        boolean hasExt = dot > 0 && dot < name.length() - 1 && (name.length() - dot) <= 10;
        if (!hasExt) {
            String ext = extensionForMimeType(mimeType);
            if (ext != null) {
                name = name + ext;
            }
        }

        if (name.length() > MAX_FILENAME_LENGTH) {
            dot = name.lastIndexOf('.');
            if (dot > 0 && name.length() - dot <= 10) {
                String ext = name.substring(dot);
                int baseMax = Math.max(1, MAX_FILENAME_LENGTH - ext.length());
                name = name.substring(0, baseMax) + ext;
            } else {
                name = name.substring(0, MAX_FILENAME_LENGTH);
            }
        }
        return name;
    }

    public static String extensionForMimeType(String mimeType) {
        if (mimeType == null) {
            return null;
        }
        String mime = mimeType.trim().toLowerCase(Locale.US);
        int semi = mime.indexOf(';');
        if (semi >= 0) {
            mime = mime.substring(0, semi).trim();
        }
        return MIME_TO_EXT.get(mime);
    }

    public static boolean isInternalHost(String host, String configuredHost) {
        if (host == null) {
            return false;
        }
        String normalizedHost = normalizeHost(host);
        if (normalizedHost.isEmpty()) {
            return false;
        }
        if (configuredHost != null) {
            String normalizedConfigured = normalizeHost(configuredHost);
            if (!normalizedConfigured.isEmpty() && normalizedHost.equals(normalizedConfigured)) {
                return true;
            }
        }
        if (matchesDomain(normalizedHost, "cloud-primary.example")
                || matchesDomain(normalizedHost, "cloud-secondary.example")) {
            return true;
        }
        if ("localhost".equals(normalizedHost) || "127.0.0.1".equals(normalizedHost)) {
            return true;
        }
        return isPrivateIpv4(normalizedHost);
    }

    public static String generateBridgeNonce() {
        byte[] bytes = new byte[32];
        SECURE_RANDOM.nextBytes(bytes);
        char[] out = new char[64];
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            out[i * 2] = HEX_CHARS[v >>> 4];
            out[i * 2 + 1] = HEX_CHARS[v & 0x0F];
        }
        return new String(out);
    }

    public static boolean constantTimeEquals(String a, String b) {
        if (a == null || b == null || a.isEmpty() || b.isEmpty()) {
            return false;
        }
        return MessageDigest.isEqual(
                a.getBytes(StandardCharsets.UTF_8),
                b.getBytes(StandardCharsets.UTF_8));
    }

    public static String[] filterAllowedWebResources(
            String[] requested,
            String cameraOrigin,
            String microphoneOrigin,
            boolean allowCamera,
            boolean allowMicrophone) {
        if (requested == null || requested.length == 0) {
            return new String[0];
        }
        Set<String> granted = new LinkedHashSet<String>();
        for (String resource : requested) {
            if (resource == null) {
                continue;
            }
            if (cameraOrigin != null && cameraOrigin.equals(resource)) {
                if (allowCamera) {
                    granted.add(resource);
                }
            } else if (microphoneOrigin != null && microphoneOrigin.equals(resource)) {
                if (allowMicrophone) {
                    granted.add(resource);
                }
            }
        }
        return granted.toArray(new String[granted.size()]);
    }

    public static boolean isBlockedNavigationScheme(String scheme) {
        if (scheme == null) {
            return true;
        }
        String s = scheme.trim().toLowerCase(Locale.US);
        return "file".equals(s)
                || "content".equals(s)
                || "intent".equals(s)
                || "javascript".equals(s)
                || "data".equals(s)
                || "blob".equals(s);
    }

    private static String normalizeHost(String host) {
        String h = host.trim().toLowerCase(Locale.US);
        while (h.endsWith(".")) {
            h = h.substring(0, h.length() - 1);
        }
        return h;
    }

    private static boolean matchesDomain(String host, String domain) {
        return host.equals(domain) || host.endsWith("." + domain);
    }

    private static boolean isPrivateIpv4(String host) {
        String[] parts = host.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        int[] octets = new int[4];
        for (int i = 0; i < 4; i++) {
            if (parts[i].isEmpty() || parts[i].length() > 3) {
                return false;
            }
            int v = 0;
            for (int j = 0; j < parts[i].length(); j++) {
                char c = parts[i].charAt(j);
                if (c < '0' || c > '9') {
                    return false;
                }
                v = v * 10 + (c - '0');
            }
            if (v > 255) {
                return false;
            }
            octets[i] = v;
        }
        if (octets[0] == 10) {
            return true;
        }
        if (octets[0] == 192 && octets[1] == 168) {
            return true;
        }
        return octets[0] == 172 && octets[1] >= 16 && octets[1] <= 31;
    }

    public static int parseHexColor(String value, int fallbackArgb) {
        if (value == null) {
            return fallbackArgb;
        }
        String s = value.trim().toLowerCase(Locale.US);
        if (s.isEmpty() || "transparent".equals(s)) {
            return fallbackArgb;
        }
        if (s.startsWith("#")) {
            String hex = s.substring(1);
            try {
                if (hex.length() == 3) {
                    int r = Integer.parseInt(hex.substring(0, 1), 16) * 17;
                    int g = Integer.parseInt(hex.substring(1, 2), 16) * 17;
                    int b = Integer.parseInt(hex.substring(2, 3), 16) * 17;
                    return 0xFF000000 | (r << 16) | (g << 8) | b;
                }
                if (hex.length() == 4) {
                    // #ARGB, matching the #AARRGGBB form below.
                    int a = Integer.parseInt(hex.substring(0, 1), 16) * 17;
                    int r = Integer.parseInt(hex.substring(1, 2), 16) * 17;
                    int g = Integer.parseInt(hex.substring(2, 3), 16) * 17;
                    int b = Integer.parseInt(hex.substring(3, 4), 16) * 17;
                    if (a == 0) {
                        return fallbackArgb;
                    }
                    return (a << 24) | (r << 16) | (g << 8) | b;
                }
                if (hex.length() == 6) {
                    return 0xFF000000 | Integer.parseInt(hex, 16);
                }
                if (hex.length() == 8) {
                    long parsed = Long.parseLong(hex, 16);
                    int a = (int) ((parsed >>> 24) & 0xFF);
                    if (a == 0) {
                        return fallbackArgb;
                    }
                    return (int) parsed;
                }
                return fallbackArgb;
            } catch (NumberFormatException ex) {
                return fallbackArgb;
            }
        }
        if ((s.startsWith("rgb(") || s.startsWith("rgba(")) && s.endsWith(")")) {
            int start = s.indexOf('(');
            String inner = s.substring(start + 1, s.length() - 1);
            String[] parts = inner.split(",");
            if (parts.length == 3 || parts.length == 4) {
                try {
                    int r = clampByte(Math.round(Float.parseFloat(parts[0].trim())));
                    int g = clampByte(Math.round(Float.parseFloat(parts[1].trim())));
                    int b = clampByte(Math.round(Float.parseFloat(parts[2].trim())));
                    int a = 255;
                    if (parts.length == 4) {
                        float alpha = Float.parseFloat(parts[3].trim());
                        if (alpha <= 0.01f) {
                            return fallbackArgb;
                        }
                        a = clampByte(Math.round(Math.min(1f, alpha) * 255f));
                    }
                    return (a << 24) | (r << 16) | (g << 8) | b;
                } catch (NumberFormatException ignored) {
                    return fallbackArgb;
                }
            }
        }
        return fallbackArgb;
    }

    private static int clampByte(int value) {
        if (value < 0) {
            return 0;
        }
        if (value > 255) {
            return 255;
        }
        return value;
    }

    public static boolean isLightColor(int argb) {
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        double luminance = (0.299 * r) + (0.587 * g) + (0.114 * b);
        return luminance >= 150;
    }

    public static File resolveSafeCaptureFile(File capturesDir, String fileName) {
        if (capturesDir == null || fileName == null || fileName.isEmpty()) {
            return null;
        }
        if (fileName.startsWith(".")
                || fileName.contains("..")
                || fileName.indexOf('/') >= 0
                || fileName.indexOf('\\') >= 0
                || fileName.indexOf('\0') >= 0) {
            return null;
        }
        for (int i = 0; i < fileName.length(); i++) {
            char c = fileName.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z')
                    || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9')
                    || c == '.'
                    || c == '_'
                    || c == '-';
            if (!ok) {
                return null;
            }
        }
        try {
            File canonicalDir = capturesDir.getCanonicalFile();
            File target = new File(canonicalDir, fileName);
            File canonicalTarget = target.getCanonicalFile();
            File parent = canonicalTarget.getParentFile();
            if (parent == null || !parent.equals(canonicalDir)) {
                return null;
            }
            String dirPath = canonicalDir.getPath();
            if (!dirPath.endsWith(File.separator)) {
                dirPath = dirPath + File.separator;
            }
            String targetPath = canonicalTarget.getPath();
            return targetPath.startsWith(dirPath) ? canonicalTarget : null;
        } catch (IOException e) {
            return null;
        }
    }

    public static File verifyFileInsideCapturesDir(File capturesDir, File candidate) {
        if (capturesDir == null || candidate == null) {
            return null;
        }
        File expected = resolveSafeCaptureFile(capturesDir, candidate.getName());
        if (expected == null) {
            return null;
        }
        try {
            File canonicalCandidate = candidate.getCanonicalFile();
            return canonicalCandidate.equals(expected) ? canonicalCandidate : null;
        } catch (IOException e) {
            return null;
        }
    }

    public static String normalizeServerUrl(String input, String fallback) {
        if (input == null) {
            return fallback;
        }
        String trimmed = input.trim();
        if (trimmed.isEmpty()) {
            return fallback;
        }
        String lower = trimmed.toLowerCase(Locale.US);
        int schemeIdx = lower.indexOf("://");
        if (schemeIdx >= 0) {
            String scheme = lower.substring(0, schemeIdx);
            if (!"http".equals(scheme) && !"https".equals(scheme)) {
                return fallback;
            }
        } else {
            int colon = lower.indexOf(':');
            if (colon > 0) {
                String hostPart = lower.substring(0, colon);
                boolean looksLikeHost = hostPart.contains(".") || "localhost".equals(hostPart);
                if (!looksLikeHost) {
                    return fallback;
                }
            }
            trimmed = "https://" + trimmed;
        }

        int authorityStart = trimmed.indexOf("://") + 3;
        if (authorityStart >= trimmed.length()) {
            return fallback;
        }
        int slash = trimmed.indexOf('/', authorityStart);
        String authority = slash >= 0 ? trimmed.substring(authorityStart, slash) : trimmed.substring(authorityStart);
        if (authority.trim().isEmpty() || authority.contains(" ") || authority.contains("@")) {
            return fallback;
        }
        if (!trimmed.endsWith("/")) {
            trimmed = trimmed + "/";
        }
        return trimmed;
    }

    public static String[] normalizeAcceptTypes(String[] acceptTypes) {
        if (acceptTypes == null || acceptTypes.length == 0) {
            return new String[] {"*/*"};
        }
        Set<String> out = new LinkedHashSet<String>();
        for (String rawGroup : acceptTypes) {
            if (rawGroup == null) {
                continue;
            }
            String[] parts = rawGroup.split(",");
            for (String part : parts) {
                String token = part.trim().toLowerCase(Locale.US);
                if (token.isEmpty()) {
                    continue;
                }
                if ("*/*".equals(token)) {
                    return new String[] {"*/*"};
                }
                if (token.contains("/")) {
                    out.add(token);
                    continue;
                }
                if (token.startsWith(".")) {
                    String mime = EXT_TO_MIME.get(token);
                    if (mime == null) {
                        return new String[] {"*/*"};
                    }
                    out.add(mime);
                }
            }
        }
        if (out.isEmpty()) {
            return new String[] {"*/*"};
        }
        List<String> list = new ArrayList<String>(out);
        return list.toArray(new String[list.size()]);
    }

    public static boolean acceptsCameraCapture(String[] acceptTypes) {
        if (acceptTypes == null || acceptTypes.length == 0) {
            return true;
        }
        boolean hasExplicit = false;
        for (String rawGroup : acceptTypes) {
            if (rawGroup == null) {
                continue;
            }
            for (String part : rawGroup.split(",")) {
                String token = part.trim().toLowerCase(Locale.US);
                if (token.isEmpty()) {
                    continue;
                }
                hasExplicit = true;
                if ("*/*".equals(token) || "image/*".equals(token) || "image/jpeg".equals(token)
                        || "image/jpg".equals(token) || "image/png".equals(token)
                        || ".jpg".equals(token) || ".jpeg".equals(token) || ".png".equals(token)) {
                    return true;
                }
            }
        }
        return !hasExplicit;
    }

    public static String stripDataUrlPrefix(String base64OrDataUrl) {
        if (base64OrDataUrl == null) {
            return null;
        }
        String value = base64OrDataUrl.trim();
        if (value.regionMatches(true, 0, "data:", 0, 5)) {
            int comma = value.indexOf(',');
            if (comma < 0) {
                return null;
            }
            String meta = value.substring(5, comma).toLowerCase(Locale.US);
            boolean hasBase64 = meta.endsWith(";base64") || meta.contains(";base64;");
            if (!hasBase64) {
                return null;
            }
            return value.substring(comma + 1).trim();
        }
        return value;
    }

    public static long estimateBase64DecodedBytes(String base64OrDataUrl) {
        String payload = stripDataUrlPrefix(base64OrDataUrl);
        if (payload == null || payload.isEmpty()) {
            return -1;
        }
        long charCount = 0;
        for (int i = 0; i < payload.length(); i++) {
            char c = payload.charAt(i);
            if (c == ' ' || c == '\n' || c == '\r' || c == '\t') {
                continue;
            }
            charCount++;
        }
        if (charCount == 0) {
            return -1;
        }
        int padding = 0;
        for (int i = payload.length() - 1; i >= 0 && padding < 2; i--) {
            char c = payload.charAt(i);
            if (c == ' ' || c == '\n' || c == '\r' || c == '\t') {
                continue;
            }
            if (c == '=') {
                padding++;
            } else {
                break;
            }
        }
        return Math.max(0, ((charCount + 3) / 4) * 3 - padding);
    }

    public static boolean isTransientGatewayError(int httpStatus) {
        return httpStatus == 502 || httpStatus == 503 || httpStatus == 504;
    }

    /** Encode a Java string as a double-quoted JavaScript string literal safe for inline scripts. */
    public static String jsStringLiteral(String value) {
        if (value == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(value.length() + 16);
        sb.append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '"':
                    sb.append("\\\"");
                    break;
                case '\'':
                    sb.append("\\'");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                case '<':
                    sb.append("\\u003c");
                    break;
                case '>':
                    sb.append("\\u003e");
                    break;
                case '\u2028':
                    sb.append("\\u2028");
                    break;
                case '\u2029':
                    sb.append("\\u2029");
                    break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format(Locale.US, "\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
                    break;
            }
        }
        sb.append('"');
        return sb.toString();
    }

    /** Append embed=1 to internal HTTP(S) panel URLs unless an embed parameter is already present. */
    public static String appendEmbedParam(String url, String configuredHost) {
        if (url == null) {
            return null;
        }
        String trimmed = url.trim();
        if (trimmed.isEmpty()) {
            return trimmed;
        }
        try {
            URI uri = new URI(trimmed);
            String scheme = uri.getScheme();
            if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) {
                return trimmed;
            }
            if (!isInternalHost(uri.getHost(), configuredHost)) {
                return trimmed;
            }
        } catch (Exception e) {
            return trimmed;
        }
        int hash = trimmed.indexOf('#');
        String beforeHash = hash >= 0 ? trimmed.substring(0, hash) : trimmed;
        String hashFragment = hash >= 0 ? trimmed.substring(hash) : "";
        int q = beforeHash.indexOf('?');
        if (q < 0) {
            return beforeHash + "?embed=1" + hashFragment;
        }
        String query = beforeHash.substring(q + 1);
        if (query.isEmpty()) {
            return beforeHash + "embed=1" + hashFragment;
        }
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            String key = pair;
            int eq = pair.indexOf('=');
            if (eq >= 0) {
                key = pair.substring(0, eq);
            }
            if ("embed".equalsIgnoreCase(key.trim())) {
                return trimmed;
            }
        }
        return beforeHash + "&embed=1" + hashFragment;
    }

    /**
     * Validate an outbound URL for opening outside the app.
     * Allows arbitrary https:// URLs; allows http:// only for configured host or private/localhost.
     */
    public static String validateExternalOpenUrl(String input, String configuredHost) {
        if (input == null) {
            return null;
        }
        String trimmed = input.trim();
        if (trimmed.isEmpty() || trimmed.length() > 4096) {
            return null;
        }
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if (c <= 0x20 || c == 0x7F) {
                return null;
            }
        }
        URI uri;
        try {
            uri = new URI(trimmed);
        } catch (Exception e) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null) {
            return null;
        }
        String lowerScheme = scheme.toLowerCase(Locale.US);
        String host = uri.getHost();
        if (host == null || host.trim().isEmpty() || uri.getUserInfo() != null) {
            return null;
        }
        if ("https".equals(lowerScheme)) {
            return trimmed;
        }
        if ("http".equals(lowerScheme)) {
            String normHost = normalizeHost(host);
            if (configuredHost != null && !configuredHost.trim().isEmpty()
                    && normHost.equals(normalizeHost(configuredHost))) {
                return trimmed;
            }
            if ("localhost".equals(normHost) || "127.0.0.1".equals(normHost) || isPrivateIpv4(normHost)) {
                return trimmed;
            }
            return null;
        }
        return null;
    }

    /**
     * Sanitize speech text before handing it to TTS.
     * Strips NUL/control chars and enforces max length.
     */
    public static String validateSpeechText(String input) {
        if (input == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(Math.min(input.length(), MAX_SPEECH_TEXT_CHARS));
        for (int i = 0; i < input.length() && sb.length() < MAX_SPEECH_TEXT_CHARS; i++) {
            char c = input.charAt(i);
            if (c == '\u0000') {
                continue;
            }
            if ((c < 0x20 && c != '\n' && c != '\r' && c != '\t') || c == 0x7F) {
                continue;
            }
            sb.append(c);
        }
        String result = sb.toString().trim();
        return result.isEmpty() ? null : result;
    }

    /** Validate an utterance id coming from the WebView. */
    public static boolean isValidUtteranceId(String utteranceId) {
        if (utteranceId == null || utteranceId.isEmpty() || utteranceId.length() > 40) {
            return false;
        }
        for (int i = 0; i < utteranceId.length(); i++) {
            char c = utteranceId.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z')
                    || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9')
                    || c == '_'
                    || c == '-';
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    public static final int MAX_TRANSCRIPT_CHARS = 4000;

    public static String sanitizeSpeechLang(String lang) {
        if (lang == null) {
            return "ru-RU";
        }
        String trimmed = lang.trim();
        if (trimmed.matches("[A-Za-z]{2,3}(-[A-Za-z0-9]{2,8}){0,2}")) {
            return trimmed;
        }
        return "ru-RU";
    }

    /** Map Android SpeechRecognizer error codes to Web Speech API error codes. */
    public static String mapSpeechErrorToWebCode(int androidError) {
        switch (androidError) {
            case 1:
            case 2:
                return "network";
            case 6:
            case 7:
                return "no-speech";
            case 9:
                return "not-allowed";
            case 4:
            case 11:
            case 15:
                return "service-not-allowed";
            case 5:
                return "aborted";
            case 12:
            case 13:
                return "language-not-supported";
            case 3:
            default:
                return "audio-capture";
        }
    }

    public static String sanitizeSpeechTranscript(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(Math.min(text.length(), MAX_TRANSCRIPT_CHARS));
        for (int i = 0; i < text.length() && sb.length() < MAX_TRANSCRIPT_CHARS; i++) {
            char c = text.charAt(i);
            if (c < 0x20 || c == 0x7F) {
                if (c == '\n' || c == '\t') {
                    sb.append(' ');
                }
                continue;
            }
            sb.append(c);
        }
        return sb.toString().trim();
    }

    public static boolean isValidSessionId(String sessionId) {
        return isValidUtteranceId(sessionId);
    }

    /** Russian user-facing message for a WebView errorCode. */
    public static String classifyNetworkError(int errorCode, String description) {
        switch (errorCode) {
            case -2:
                return "Не удалось найти сервер ASAR. Проверьте интернет или настройки DNS.";
            case -6:
                return "Не удалось подключиться к серверу ASAR. Проверьте сеть и попробуйте ещё раз.";
            case -8:
                return "Сервер ASAR слишком долго не отвечает. Проверьте качество подключения.";
            case -5:
                return "Требуется авторизация прокси-сервера. Проверьте настройки сети.";
            case -9:
                return "Сервер вернул цикл перенаправлений. Повторите попытку позже.";
            case -7:
                return "Сбой передачи данных. Проверьте стабильность интернет-соединения.";
            case -11:
                return "Не удалось установить защищённое соединение (TLS). Проверьте дату и время на телефоне.";
            default:
                break;
        }
        if (description != null) {
            String d = description.toLowerCase(Locale.US);
            if (d.contains("err_internet_disconnected") || d.contains("err_network_changed")) {
                return "Нет подключения к интернету. Проверьте Wi-Fi или мобильную сеть.";
            }
            if (d.contains("err_name_not_resolved")) {
                return "Не удалось найти сервер ASAR. Проверьте интернет или настройки DNS.";
            }
            if (d.contains("err_connection_timed_out") || d.contains("err_timed_out")) {
                return "Сервер ASAR слишком долго не отвечает. Проверьте качество подключения.";
            }
            if (d.contains("err_connection_refused") || d.contains("err_connection_reset")) {
                return "Не удалось подключиться к серверу ASAR. Попробуйте повторить через пару секунд.";
            }
        }
        return "Нет соединения с сервером ASAR. Проверьте интернет и нажмите «Повторить».";
    }

    /**
     * WebView reports net::ERR_ABORTED when a navigation is cancelled; it is not treated as a
     * network failure.
     */
    public static boolean isIgnorableMainFrameError(int errorCode, String description) {
        return description != null
                && description.toLowerCase(Locale.US).contains("err_aborted");
    }

    public static boolean shouldAutoRetryNetwork(
            boolean online, boolean pendingError, boolean appStarted, int attempt, int maxAttempts) {
        return online && !pendingError && appStarted && attempt < maxAttempts;
    }

    private static final String THEME_PREF_LIGHT = "light";

    public static String normalizePersistedTheme(String theme) {
        if (theme != null && THEME_PREF_LIGHT.equalsIgnoreCase(theme.trim())) {
            return THEME_PREF_LIGHT;
        }
        return "dark";
    }

    public static int themeBgColorForName(String theme) {
        return THEME_PREF_LIGHT.equals(normalizePersistedTheme(theme)) ? LIGHT_BG_COLOR : DARK_BG_COLOR;
    }

    /** Bridge event types allowed from untrusted WebView JavaScript. */
    public static boolean isAllowedBridgeEventType(String type) {
        return "answer_done".equals(type)
                || "haptic".equals(type)
                || "share".equals(type)
                || "open_external".equals(type)
                || "open_settings".equals(type)
                || "open_connection".equals(type)
                || "ready".equals(type)
                || "unread_count".equals(type);
    }

    public static final int MAX_BRIDGE_PAYLOAD_CHARS = 250000;

    /**
     * Parsed bridge event from untrusted WebView JavaScript.
     * Only the known string fields and the unread count are kept.
     */
    public static final class BridgePayload {
        public final String type;
        public final String text;
        public final String title;
        public final String url;
        public final String style;
        public final int count;

        BridgePayload(String type, String text, String title, String url, String style, int count) {
            this.type = type;
            this.text = text;
            this.title = title;
            this.url = url;
            this.style = style;
            this.count = count;
        }
    }

    /**
     * Parse and validate a bridge payload.
     * Returns null when type is not allowlisted or JSON/fields are malformed.
     */
    public static BridgePayload parseBridgePayload(String type, String payloadJson) {
        if (!isAllowedBridgeEventType(type)) {
            return null;
        }
        if (payloadJson == null || payloadJson.trim().isEmpty()) {
            return new BridgePayload(type, null, null, null, null, 0);
        }
        if (payloadJson.length() > MAX_BRIDGE_PAYLOAD_CHARS) {
            return null;
        }
        Map<String, Object> map = parseFlatJsonObject(payloadJson);
        if (map == null) {
            return null;
        }
        String text = asString(map.get("text"));
        String title = asString(map.get("title"));
        String url = asString(map.get("url"));
        String style = asString(map.get("style"));
        int count = 0;
        if ("unread_count".equals(type)) {
            Object countObj = map.get("count");
            if (countObj instanceof Number) {
                long nc = ((Number) countObj).longValue();
                if (nc < 0) {
                    return null;
                }
                count = (int) Math.min(nc, 99999);
            } else if (countObj != null) {
                return null;
            }
        }
        return new BridgePayload(type, text, title, url, style, count);
    }

    private static String asString(Object value) {
        return value instanceof String ? (String) value : null;
    }

    /**
     * Minimal JSON object parser; nested objects/arrays are validated but not returned.
     * Rejects trailing garbage.
     */
    private static Map<String, Object> parseFlatJsonObject(String json) {
        return new MiniJsonParser(json).parseRootObject();
    }

    /**
     * Split long text for TTS — prefers sentence boundaries, never splits UTF16 surrogates.
     */
    public static List<String> splitSpeechChunks(String input, int maxChars) {
        if (input == null) {
            return Collections.emptyList();
        }
        int limit = maxChars > 0 ? maxChars : DEFAULT_TTS_CHUNK_CHARS;
        StringBuilder cleaned = new StringBuilder(Math.min(input.length(), MAX_LONG_SPEECH_CHARS));
        for (int i = 0; i < input.length() && cleaned.length() < MAX_LONG_SPEECH_CHARS; i++) {
            char c = input.charAt(i);
            if (c == '\u0000') {
                continue;
            }
            if ((c < 0x20 && c != '\n' && c != '\r' && c != '\t') || c == 0x7F) {
                continue;
            }
            cleaned.append(c);
        }
        if (cleaned.length() > 0
                && Character.isHighSurrogate(cleaned.charAt(cleaned.length() - 1))) {
            cleaned.setLength(cleaned.length() - 1);
        }
        String text = cleaned.toString().trim();
        if (text.isEmpty()) {
            return Collections.emptyList();
        }
        if (text.length() <= limit) {
            List<String> single = new ArrayList<String>(1);
            single.add(text);
            return single;
        }

        List<String> out = new ArrayList<String>();
        int length = text.length();
        int pos = 0;
        while (pos < length) {
            while (pos < length && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
            if (pos >= length) {
                break;
            }
            int remaining = length - pos;
            if (remaining <= limit) {
                String tail = text.substring(pos).trim();
                if (!tail.isEmpty()) {
                    out.add(tail);
                }
                break;
            }

            int cut = pos + limit;
            int breakAt = findBestSpeechSplit(text, pos, cut);
            if (breakAt <= pos) {
                breakAt = cut;
            }
            // Never end a chunk on a lone high surrogate (emoji safety).
            if (breakAt < length && breakAt - 1 > pos
                    && Character.isHighSurrogate(text.charAt(breakAt - 1))) {
                breakAt--;
            }

            String chunk = text.substring(pos, breakAt).trim();
            if (!chunk.isEmpty()) {
                out.add(chunk);
            }
            pos = breakAt;
        }
        return out;
    }

    private static int findBestSpeechSplit(String text, int pos, int cut) {
        int min = pos + (cut - pos) / 2;
        int last = cut - 1;
        int nl = text.lastIndexOf('\n', last);
        if (nl >= min) {
            return nl + 1;
        }
        for (int i = last; i >= min; i--) {
            char c = text.charAt(i);
            if (c == '.' || c == '!' || c == '?' || c == '…') {
                if (i + 1 == cut || Character.isWhitespace(text.charAt(i + 1))) {
                    return i + 1;
                }
            }
        }
        for (int i = last; i >= min; i--) {
            char c = text.charAt(i);
            if (c == ';' || c == ',' || c == ':') {
                if (i + 1 == cut || Character.isWhitespace(text.charAt(i + 1))) {
                    return i + 1;
                }
            }
        }
        for (int i = last; i > pos; i--) {
            if (Character.isWhitespace(text.charAt(i))) {
                return i + 1;
            }
        }
        return cut;
    }

    /** Pure-Java mini JSON object parser for validated bridge payloads. */
    private static final class MiniJsonParser {
        private final String s;
        private int pos;
        private int depth;

        MiniJsonParser(String input) {
            this.s = input;
            this.pos = 0;
            this.depth = 0;
        }

        Map<String, Object> parseRootObject() {
            skipWs();
            if (pos >= s.length() || s.charAt(pos) != '{') {
                return null;
            }
            pos++;
            Map<String, Object> map = new HashMap<String, Object>();
            skipWs();
            if (pos < s.length() && s.charAt(pos) == '}') {
                pos++;
                skipWs();
                return pos == s.length() ? map : null;
            }
            while (pos < s.length()) {
                skipWs();
                String key = readString();
                if (key == null) {
                    return null;
                }
                skipWs();
                if (pos >= s.length() || s.charAt(pos) != ':') {
                    return null;
                }
                pos++;
                skipWs();
                Object value = readValue();
                if (value == INVALID_SENTINEL) {
                    return null;
                }
                map.put(key, value);
                skipWs();
                if (pos >= s.length()) {
                    return null;
                }
                char c = s.charAt(pos++);
                if (c == '}') {
                    skipWs();
                    return pos == s.length() ? map : null;
                }
                if (c != ',') {
                    return null;
                }
            }
            return null;
        }

        private static final Object INVALID_SENTINEL = new Object();

        private Object readValue() {
            if (pos >= s.length()) {
                return INVALID_SENTINEL;
            }
            char c = s.charAt(pos);
            if (c == '"') {
                String str = readString();
                return str == null ? INVALID_SENTINEL : str;
            }
            if (c == '{') {
                return skipContainer('{', '}');
            }
            if (c == '[') {
                return skipContainer('[', ']');
            }
            if (c == 't' && s.startsWith("true", pos)) {
                pos += 4;
                return Boolean.TRUE;
            }
            if (c == 'f' && s.startsWith("false", pos)) {
                pos += 5;
                return Boolean.FALSE;
            }
            if (c == 'n' && s.startsWith("null", pos)) {
                pos += 4;
                return null;
            }
            if (c == '-' || (c >= '0' && c <= '9')) {
                return readNumber();
            }
            return INVALID_SENTINEL;
        }

        /** Skip nested JSON containers (ignored fields from untrusted WebView). */
        private Object skipContainer(char open, char close) {
            if (++depth > 16) {
                return INVALID_SENTINEL;
            }
            pos++;
            skipWs();
            if (pos < s.length() && s.charAt(pos) == close) {
                pos++;
                depth--;
                return Boolean.TRUE;
            }
            while (pos < s.length()) {
                skipWs();
                if (open == '{') {
                    if (readString() == null) {
                        return INVALID_SENTINEL;
                    }
                    skipWs();
                    if (pos >= s.length() || s.charAt(pos) != ':') {
                        return INVALID_SENTINEL;
                    }
                    pos++;
                    skipWs();
                }
                Object nested = readValue();
                if (nested == INVALID_SENTINEL) {
                    return INVALID_SENTINEL;
                }
                skipWs();
                if (pos >= s.length()) {
                    return INVALID_SENTINEL;
                }
                char c = s.charAt(pos++);
                if (c == close) {
                    depth--;
                    return Boolean.TRUE;
                }
                if (c != ',') {
                    return INVALID_SENTINEL;
                }
            }
            return INVALID_SENTINEL;
        }

        private String readString() {
            if (pos >= s.length() || s.charAt(pos) != '"') {
                return null;
            }
            pos++;
            StringBuilder sb = new StringBuilder();
            while (pos < s.length()) {
                char c = s.charAt(pos++);
                if (c == '"') {
                    return sb.toString();
                }
                if (c == '\\') {
                    if (pos >= s.length()) {
                        return null;
                    }
                    char e = s.charAt(pos++);
                    switch (e) {
                        case '"': sb.append('"'); break;
                        case '\\': sb.append('\\'); break;
                        case '/': sb.append('/'); break;
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        case 'n': sb.append('\n'); break;
                        case 'r': sb.append('\r'); break;
                        case 't': sb.append('\t'); break;
                        case 'u':
                            if (pos + 4 > s.length()) {
                                return null;
                            }
                            try {
                                int code = Integer.parseInt(s.substring(pos, pos + 4), 16);
                                sb.append((char) code);
                                pos += 4;
                            } catch (NumberFormatException ex) {
                                return null;
                            }
                            break;
                        default:
                            return null;
                    }
                } else if (c < 0x20) {
                    return null;
                } else {
                    sb.append(c);
                }
            }
            return null;
        }

        private Object readNumber() {
            int start = pos;
            if (s.charAt(pos) == '-') {
                pos++;
            }
            boolean digits = false;
            while (pos < s.length() && s.charAt(pos) >= '0' && s.charAt(pos) <= '9') {
                pos++;
                digits = true;
            }
            if (!digits) {
                return INVALID_SENTINEL;
            }
            boolean isFloat = false;
            if (pos < s.length() && s.charAt(pos) == '.') {
                isFloat = true;
                pos++;
                boolean fracDigits = false;
                while (pos < s.length() && s.charAt(pos) >= '0' && s.charAt(pos) <= '9') {
                    pos++;
                    fracDigits = true;
                }
                if (!fracDigits) {
                    return INVALID_SENTINEL;
                }
            }
            if (pos < s.length() && (s.charAt(pos) == 'e' || s.charAt(pos) == 'E')) {
                isFloat = true;
                pos++;
                if (pos < s.length() && (s.charAt(pos) == '+' || s.charAt(pos) == '-')) {
                    pos++;
                }
                boolean expDigits = false;
                while (pos < s.length() && s.charAt(pos) >= '0' && s.charAt(pos) <= '9') {
                    pos++;
                    expDigits = true;
                }
                if (!expDigits) {
                    return INVALID_SENTINEL;
                }
            }
            String raw = s.substring(start, pos);
            try {
                if (isFloat) {
                    return Double.valueOf(raw);
                }
                return Long.valueOf(raw);
            } catch (NumberFormatException ex) {
                return INVALID_SENTINEL;
            }
        }

        private void skipWs() {
            while (pos < s.length()) {
                char c = s.charAt(pos);
                if (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
                    pos++;
                    continue;
                }
                break;
            }
        }
    }

    /** Detected audio container after magic-byte validation. */
    public static final class AudioFormatInfo {
        public final String mime;
        public final String extension;

        AudioFormatInfo(String mime, String extension) {
            this.mime = mime;
            this.extension = extension;
        }
    }

    public static final int MAX_AUDIO_DECODED_BYTES = 8 * 1024 * 1024;
    public static final int MAX_AUDIO_BASE64_CHARS = 11 * 1024 * 1024;

    /** Max total speech text accepted for chunked TTS. */
    public static final int MAX_LONG_SPEECH_CHARS = 32000;

    /**
     * Detect WAV/MP3 by magic bytes, constrained by the declared content type.
     * Returns null when bytes do not match a known audio container.
     */
    public static AudioFormatInfo detectAudioFormat(byte[] bytes, String serverContentType) {
        if (bytes == null || bytes.length < 12 || bytes.length > MAX_AUDIO_DECODED_BYTES) {
            return null;
        }
        String ct = serverContentType == null ? "" : serverContentType.trim().toLowerCase(Locale.US);
        int semi = ct.indexOf(';');
        if (semi >= 0) {
            ct = ct.substring(0, semi).trim();
        }
        boolean wavHint = ct.isEmpty()
                || "audio/wav".equals(ct)
                || "audio/x-wav".equals(ct);
        boolean mp3Hint = "audio/mpeg".equals(ct)
                || "audio/mp3".equals(ct);
        if (!wavHint && !mp3Hint) {
            return null;
        }

        if (wavHint && isValidWav(bytes)) {
            return new AudioFormatInfo("audio/wav", ".wav");
        }
        if (isValidMp3(bytes)) {
            return new AudioFormatInfo("audio/mpeg", ".mp3");
        }
        return null;
    }

    private static boolean isValidWav(byte[] b) {
        if (b.length < 12) return false;
        if (b[0] != 0x52 || b[1] != 0x49 || b[2] != 0x46 || b[3] != 0x46) return false;
        if (b[8] != 0x57 || b[9] != 0x41 || b[10] != 0x56 || b[11] != 0x45) return false;
        long riffSize = (b[4] & 0xffL)
                | ((b[5] & 0xffL) << 8)
                | ((b[6] & 0xffL) << 16)
                | ((b[7] & 0xffL) << 24);
        if (riffSize == 0xffffffffL) {
            return true;
        }
        return riffSize >= 4 && riffSize <= b.length - 8;
    }

    private static boolean isValidMp3(byte[] b) {
        int offset = 0;
        if (b.length >= 10 && b[0] == 0x49 && b[1] == 0x44 && b[2] == 0x33) {
            int verMajor = b[3] & 0xff;
            int revision = b[4] & 0xff;
            if (verMajor < 2 || verMajor > 4 || revision == 0xff) {
                return false;
            }
            if ((b[6] & 0x80) != 0 || (b[7] & 0x80) != 0
                    || (b[8] & 0x80) != 0 || (b[9] & 0x80) != 0) {
                return false;
            }
            int size = ((b[6] & 0x7f) << 21) | ((b[7] & 0x7f) << 14)
                    | ((b[8] & 0x7f) << 7) | (b[9] & 0x7f);
            boolean footer = verMajor == 4 && (b[5] & 0x10) != 0;
            offset = 10 + size + (footer ? 10 : 0);
        }
        if (offset < 0 || offset > b.length - 4) {
            return false;
        }
        int b0 = b[offset] & 0xff;
        int b1 = b[offset + 1] & 0xff;
        int b2 = b[offset + 2] & 0xff;
        if (b0 != 0xff || (b1 & 0xe0) != 0xe0) {
            return false;
        }
        if ((b1 & 0x18) == 0x08 || (b1 & 0x06) != 0x02) {
            return false;
        }
        int bitrateIndex = b2 >>> 4;
        if (bitrateIndex == 0xf || (b2 & 0x0c) == 0x0c) {
            return false;
        }
        return true;
    }

    /**
     * Resolve an asar:// deep link (connect?url=… or open?path=…) to a trusted HTTPS panel URL.
     * Returns null when the link is malformed or points outside the internal hosts.
     */
    public static String resolveDeepLinkUrl(String deepLink, String baseUrl, String configuredHost) {
        if (deepLink == null) {
            return null;
        }
        String trimmed = deepLink.trim();
        if (trimmed.isEmpty() || trimmed.length() > 4096) {
            return null;
        }
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if (c < 0x20 || c == 0x7F) {
                return null;
            }
        }
        URI uri;
        try {
            uri = new URI(trimmed);
        } catch (Exception e) {
            return null;
        }
        if (!"asar".equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        String action = uri.getHost() != null ? uri.getHost().toLowerCase(Locale.US) : "";
        String rawQuery = uri.getRawQuery();
        if ("connect".equals(action)) {
            String target = extractQueryParam(rawQuery, "url");
            if (target == null) {
                return null;
            }
            return validateTrustedHttpsTarget(target, configuredHost);
        }
        if ("open".equals(action)) {
            String origin = extractHttpsInternalOrigin(baseUrl, configuredHost);
            if (origin == null) {
                return null;
            }
            String path = extractQueryParam(rawQuery, "path");
            if (path == null || path.trim().isEmpty()) {
                return appendEmbedParam(origin + "/", configuredHost);
            }
            String safePath = path.trim();
            if (!safePath.startsWith("/") || safePath.startsWith("//") || safePath.contains("..")
                    || safePath.contains("\\") || safePath.contains("@")) {
                return null;
            }
            for (int i = 0; i < safePath.length(); i++) {
                char c = safePath.charAt(i);
                if (c <= 0x20 || c == 0x7F) {
                    return null;
                }
            }
            return validateTrustedHttpsTarget(origin + safePath, configuredHost);
        }
        return null;
    }

    private static String validateTrustedHttpsTarget(String target, String configuredHost) {
        String trimmed = target == null ? "" : target.trim();
        if (trimmed.isEmpty() || trimmed.length() > 4096) {
            return null;
        }
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if (c <= 0x20 || c == 0x7F) {
                return null;
            }
        }
        URI uri;
        try {
            uri = new URI(trimmed);
        } catch (Exception e) {
            return null;
        }
        if (!"https".equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        if (uri.getUserInfo() != null || !isInternalHost(uri.getHost(), configuredHost)) {
            return null;
        }
        return appendEmbedParam(trimmed, configuredHost);
    }

    private static String extractHttpsInternalOrigin(String url, String configuredHost) {
        if (url == null) {
            return null;
        }
        try {
            URI uri = new URI(url.trim());
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getUserInfo() != null) {
                return null;
            }
            String host = uri.getHost();
            if (!isInternalHost(host, configuredHost)) {
                return null;
            }
            int port = uri.getPort();
            return port > 0 ? "https://" + host + ":" + port : "https://" + host;
        } catch (Exception e) {
            return null;
        }
    }

    private static String extractQueryParam(String rawQuery, String name) {
        if (rawQuery == null || rawQuery.isEmpty() || name == null) {
            return null;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq >= 0 ? pair.substring(0, eq) : pair;
            if (!name.equalsIgnoreCase(key)) {
                continue;
            }
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            try {
                return URLDecoder.decode(value, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }

    public static final int MAX_JS_DIALOG_CHARS = 1000;

    public static final int MAX_SHARE_TEXT_CHARS = 200000;

    /** Max length of a print job name. */
    public static final int MAX_PRINT_JOB_NAME_CHARS = 80;

    /** Max print HTML size. */
    public static final int MAX_PRINT_HTML_CHARS = 2 * 1024 * 1024;

    /**
     * How window.open / createWindow targets should be handled.
     */
    public enum CreateWindowAction {
        /** Load internal HTML/site URL in-place with embed parameter. */
        LOAD_INTERNAL_EMBED,
        /** Load internal raw/download URL in-place. */
        LOAD_INTERNAL_RAW,
        /** Open outside the app. */
        OPEN_EXTERNAL,
        /** Target rejected. */
        BLOCK
    }

    private static final String PUBLISHED_STUDIO_SITE_PATH_PREFIX = "/p/";

    public static CreateWindowAction classifyCreateWindowTarget(String url, String configuredHost) {
        String safe = validateExternalOpenUrl(url, configuredHost);
        if (safe == null) {
            return CreateWindowAction.BLOCK;
        }
        try {
            URI uri = new URI(safe);
            String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase(Locale.US) : "";
            String host = uri.getHost() != null ? normalizeHost(uri.getHost()) : "";
            if ("http".equals(scheme) && !"localhost".equals(host) && !"127.0.0.1".equals(host)
                    && !isPrivateIpv4(host)) {
                return CreateWindowAction.BLOCK;
            }
            if (isInternalHost(host, configuredHost)) {
                String path = uri.getPath() != null ? uri.getPath().toLowerCase(Locale.US) : "";
                String rawPath = uri.getRawPath() != null ? uri.getRawPath().toLowerCase(Locale.US) : "";
                if (isPublishedStudioSitePath(rawPath) && isPublishedStudioSitePath(path)) {
                    return CreateWindowAction.OPEN_EXTERNAL;
                }
                if (isRawOrDownloadPath(path, rawPath)) {
                    return CreateWindowAction.LOAD_INTERNAL_RAW;
                }
                return CreateWindowAction.LOAD_INTERNAL_EMBED;
            }
            return CreateWindowAction.OPEN_EXTERNAL;
        } catch (Exception e) {
            return CreateWindowAction.BLOCK;
        }
    }

    private static boolean isPublishedStudioSitePath(String path) {
        if (path == null || !path.startsWith(PUBLISHED_STUDIO_SITE_PATH_PREFIX)) {
            return false;
        }
        String withoutSlash = path.endsWith("/") && path.length() > PUBLISHED_STUDIO_SITE_PATH_PREFIX.length()
                ? path.substring(0, path.length() - 1)
                : path;
        String slug = withoutSlash.substring(PUBLISHED_STUDIO_SITE_PATH_PREFIX.length());
        if (!isSafeSingleSegment(slug)) {
            return false;
        }
        for (int i = 0; i < slug.length(); i++) {
            char c = slug.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z')
                    || (c >= '0' && c <= '9')
                    || c == '.'
                    || c == '_'
                    || c == '-';
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    private static boolean isRawOrDownloadPath(String path, String rawPath) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        return "/download".equals(path)
                || path.startsWith("/download/")
                || path.startsWith("/downloads/")
                || (path.startsWith("/api/v1/files/") && path.endsWith("/raw"))
                || isStudioWorkspaceZipPath(path)
                || isStudioWorkspacePreviewPath(path, rawPath)
                || isChatExportPath(path, rawPath)
                || isApiReportPath(path, rawPath);
    }

    private static boolean hasEncodedTraversalChars(String rawPath) {
        return rawPath != null
                && (rawPath.contains("%2e") || rawPath.contains("%2f") || rawPath.contains("%5c"));
    }

    private static boolean isChatExportPath(String path, String rawPath) {
        if (path == null || !path.startsWith("/api/v1/chats/") || !path.endsWith("/export")) {
            return false;
        }
        if (hasEncodedTraversalChars(rawPath)) {
            return false;
        }
        int start = "/api/v1/chats/".length();
        int end = path.length() - "/export".length();
        if (end <= start) {
            return false;
        }
        return isSafeSingleSegment(path.substring(start, end));
    }

    private static boolean isApiReportPath(String path, String rawPath) {
        if (path == null || !path.startsWith("/api/v1/reports/")) {
            return false;
        }
        if (hasEncodedTraversalChars(rawPath)) {
            return false;
        }
        return isSafeSingleSegment(path.substring("/api/v1/reports/".length()));
    }

    private static boolean isStudioWorkspaceZipPath(String path) {
        if (path == null || !path.startsWith("/api/v1/studio/workspaces/")
                || !path.endsWith("/download.zip")) {
            return false;
        }
        int start = "/api/v1/studio/workspaces/".length();
        int end = path.length() - "/download.zip".length();
        if (end <= start) {
            return false;
        }
        String workspaceId = path.substring(start, end);
        return !workspaceId.contains("/") && !workspaceId.contains("\\")
                && !".".equals(workspaceId) && !"..".equals(workspaceId);
    }

    private static boolean isStudioWorkspacePreviewPath(String path, String rawPath) {
        if (path == null || !path.startsWith("/api/v1/studio/workspaces/")) {
            return false;
        }
        if (hasEncodedTraversalChars(rawPath)) {
            return false;
        }
        int prefixLength = "/api/v1/studio/workspaces/".length();
        int previewIdx = path.indexOf("/preview/", prefixLength);
        if (previewIdx <= prefixLength) {
            return false;
        }
        if (!isSafeSingleSegment(path.substring(prefixLength, previewIdx))) {
            return false;
        }
        String rest = path.substring(previewIdx + "/preview/".length());
        if (rest.isEmpty() || rest.contains("\\") || hasEncodedTraversalChars(rest)) {
            return false;
        }
        for (String segment : rest.split("/", -1)) {
            if (segment.isEmpty() || ".".equals(segment) || "..".equals(segment) || segment.contains("..")) {
                return false;
            }
        }
        return true;
    }

    private static boolean isSafeSingleSegment(String segment) {
        if (segment == null || segment.isEmpty() || ".".equals(segment) || "..".equals(segment)) {
            return false;
        }
        return !segment.contains("/") && !segment.contains("\\")
                && !hasEncodedTraversalChars(segment) && !segment.contains("..");
    }

    /**
     * Same policy as shouldAttachCookiesForDownload.
     */
    public static boolean isTrustedInternalUrl(String url, String configuredHost) {
        return shouldAttachCookiesForDownload(url, configuredHost);
    }

    /**
     * Session cookies are attached for HTTPS URLs on internal hosts, and for http:// URLs
     * on localhost or private IPv4 addresses.
     */
    public static boolean shouldAttachCookiesForDownload(String url, String configuredHost) {
        String safe = validateExternalOpenUrl(url, configuredHost);
        if (safe == null) {
            return false;
        }
        try {
            URI uri = new URI(safe);
            String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase(Locale.US) : "";
            String host = uri.getHost() != null ? normalizeHost(uri.getHost()) : "";
            if ("https".equals(scheme)) {
                return isInternalHost(host, configuredHost);
            }
            if ("http".equals(scheme)) {
                if ("localhost".equals(host) || "127.0.0.1".equals(host) || isPrivateIpv4(host)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Normalize a MIME type to a lowercase type/subtype with a restricted character set.
     */
    public static String normalizeMimeType(String mimeType) {
        if (mimeType == null) {
            return null;
        }
        String trimmed = mimeType.trim();
        int semi = trimmed.indexOf(';');
        String base = semi >= 0 ? trimmed.substring(0, semi).trim() : trimmed;
        base = base.toLowerCase(Locale.US);
        if (base.isEmpty() || base.length() > 128) {
            return null;
        }
        int slash = base.indexOf('/');
        if (slash <= 0 || slash >= base.length() - 1
                || base.indexOf('/', slash + 1) >= 0) {
            return null;
        }
        for (int i = 0; i < base.length(); i++) {
            char c = base.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z')
                    || (c >= '0' && c <= '9')
                    || c == '/' || c == '-' || c == '.' || c == '+' || c == '_';
            if (!ok) {
                return null;
            }
        }
        return base;
    }

    /**
     * Strip control characters from JS dialog text and cap length (prompt/alert/confirm).
     */
    public static String sanitizeJsDialogText(String message, int maxChars) {
        if (message == null || message.isEmpty()) {
            return "";
        }
        int limit = maxChars > 0 ? maxChars : MAX_JS_DIALOG_CHARS;
        StringBuilder sb = new StringBuilder(Math.min(message.length(), limit));
        for (int i = 0; i < message.length() && sb.length() < limit; i++) {
            char c = message.charAt(i);
            if (c == '\r') {
                if (i + 1 < message.length() && message.charAt(i + 1) == '\n') {
                    i++;
                }
                sb.append('\n');
                continue;
            }
            if (c == '\n') {
                sb.append('\n');
                continue;
            }
            if (c < 0x20 || c == 0x7F) {
                continue;
            }
            sb.append(c);
        }
        if (sb.length() > 0 && Character.isHighSurrogate(sb.charAt(sb.length() - 1))) {
            sb.setLength(sb.length() - 1);
        }
        return sb.toString();
    }

    public static String mimeTypeForFilename(String fileName) {
        if (fileName == null || fileName.trim().isEmpty()) {
            return "application/octet-stream";
        }
        String name = fileName.trim();
        int lastSep = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        if (lastSep >= 0) {
            name = name.substring(lastSep + 1);
        }
        int dot = name.lastIndexOf('.');
        if (dot <= 0 || dot >= name.length() - 1) {
            return "application/octet-stream";
        }
        String mime = EXT_TO_MIME.get(name.substring(dot).toLowerCase(Locale.US));
        return mime != null ? mime : "application/octet-stream";
    }

    public static String formatServerStatusLabel(String serverUrl) {
        if (serverUrl != null) {
            try {
                String host = new URI(serverUrl.trim()).getHost();
                if (host != null && !host.trim().isEmpty()) {
                    String normalized = normalizeHost(host);
                    if (matchesDomain(normalized, "cloud-primary.example")) {
                        return "Облако ASAR (cloud-primary.example) ✓";
                    }
                    if (matchesDomain(normalized, "cloud-secondary.example")) {
                        return "Облако ASAR (cloud-secondary.example) ✓";
                    }
                    return "Пользовательский сервер (" + normalized + ")";
                }
            } catch (Exception ignored) {
            }
        }
        return "Пользовательский сервер";
    }

    /** Stop voice on AUDIOFOCUS_LOSS (-1) or AUDIOFOCUS_LOSS_TRANSIENT (-2). */
    public static boolean shouldStopVoiceOnAudioFocusChange(int focusChange) {
        return focusChange == -1 || focusChange == -2;
    }

    /**
     * Cap share payload length.
     */
    public static String validateShareText(String text) {
        if (text == null) {
            return null;
        }
        String result = text;
        if (result.length() > MAX_SHARE_TEXT_CHARS) {
            result = result.substring(0, MAX_SHARE_TEXT_CHARS);
        }
        result = result.trim();
        return result.isEmpty() ? null : result;
    }

    private static String validateHttpsShareUrl(String input) {
        if (input == null) {
            return null;
        }
        String trimmed = input.trim();
        if (trimmed.isEmpty() || trimmed.length() > 4096) {
            return null;
        }
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if (c <= 0x20 || c == 0x7F) {
                return null;
            }
        }
        try {
            URI uri = new URI(trimmed);
            if (!"https".equalsIgnoreCase(uri.getScheme())) {
                return null;
            }
            if (uri.getHost() == null || uri.getHost().trim().isEmpty()
                    || uri.getUserInfo() != null) {
                return null;
            }
            return trimmed;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Build final share sheet text from title + url.
     */
    public static String buildShareText(String title, String urlRaw) {
        String safeTitle = validateShareText(title);
        String safeUrl = validateHttpsShareUrl(urlRaw);
        if (safeTitle == null && safeUrl == null) {
            return null;
        }
        if (safeTitle == null) {
            return safeUrl;
        }
        if (safeUrl == null) {
            return safeTitle;
        }
        if (safeTitle.contains(safeUrl)) {
            return safeTitle;
        }
        String combined = safeTitle + "\n" + safeUrl;
        if (combined.length() > MAX_SHARE_TEXT_CHARS) {
            int maxTitle = Math.max(0, MAX_SHARE_TEXT_CHARS - safeUrl.length() - 1);
            String trimmedTitle = safeTitle.substring(0, Math.min(safeTitle.length(), maxTitle));
            if (!trimmedTitle.isEmpty() && Character.isHighSurrogate(
                    trimmedTitle.charAt(trimmedTitle.length() - 1))) {
                trimmedTitle = trimmedTitle.substring(0, trimmedTitle.length() - 1);
            }
            if (trimmedTitle.isEmpty()) {
                return safeUrl;
            }
            return trimmedTitle + "\n" + safeUrl;
        }
        return combined;
    }

    /**
     * Prune caches at trim level 10 (TRIM_MEMORY_RUNNING_LOW) or above.
     */
    public static boolean shouldPruneCachesOnTrimMemory(int trimLevel) {
        return trimLevel >= 10;
    }

    private static final int MAX_PRINT_TITLE_SCAN_CHARS = 8192;

    /** What to do with a navigation URL. */
    public enum NavigationDecision {
        /** Load in WebView (trusted internal URL). */
        ALLOW_INTERNAL,
        /** Open outside the app. */
        ALLOW_EXTERNAL,
        /** Block load. */
        BLOCK
    }

    /**
     * Central URL policy for navigations.
     */
    public static NavigationDecision classifyNavigationUrl(
            String url,
            boolean allowExternal,
            String configuredHost) {
        if (url == null) {
            return NavigationDecision.BLOCK;
        }
        String trimmed = url.trim();
        if (trimmed.isEmpty() || trimmed.length() > 4096) {
            return NavigationDecision.BLOCK;
        }
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if (c < 0x20 || c == 0x7F) {
                return NavigationDecision.BLOCK;
            }
        }
        URI uri;
        try {
            uri = new URI(trimmed);
        } catch (Exception e) {
            return NavigationDecision.BLOCK;
        }
        String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase(Locale.US) : "";
        if (isBlockedNavigationScheme(scheme)) {
            return NavigationDecision.BLOCK;
        }
        if ("tel".equals(scheme) || "mailto".equals(scheme)
                || "tg".equals(scheme) || "whatsapp".equals(scheme)) {
            return allowExternal
                    ? NavigationDecision.ALLOW_EXTERNAL
                    : NavigationDecision.BLOCK;
        }
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            return NavigationDecision.BLOCK;
        }
        if (isTrustedInternalUrl(trimmed, configuredHost)) {
            return NavigationDecision.ALLOW_INTERNAL;
        }
        if (!allowExternal) {
            return NavigationDecision.BLOCK;
        }
        if ("https".equals(scheme)
                && uri.getHost() != null && !uri.getHost().trim().isEmpty()
                && uri.getUserInfo() == null) {
            return NavigationDecision.ALLOW_EXTERNAL;
        }
        return NavigationDecision.BLOCK;
    }

    public static boolean isBase64PayloadTooLarge(String base64) {
        return base64 != null && base64.length() > MAX_BASE64_PAYLOAD_CHARS;
    }

    /** Print job name used when no usable title is available. */
    public static final String DEFAULT_PRINT_JOB_NAME = "ASAR — Документ";

    /**
     * Sanitize a web title for use as a print job name.
     * Strips control characters and path separators, collapses whitespace and enforces max length.
     */
    public static String sanitizePrintJobName(String webTitle) {
        if (webTitle == null || webTitle.isEmpty()) {
            return DEFAULT_PRINT_JOB_NAME;
        }
        return sanitizeDecodedPrintJobName(decodeBasicHtmlEntities(webTitle));
    }

    private static String sanitizeDecodedPrintJobName(String decoded) {
        if (decoded == null || decoded.isEmpty()) {
            return DEFAULT_PRINT_JOB_NAME;
        }
        StringBuilder cleaned = new StringBuilder(Math.min(decoded.length(), MAX_PRINT_JOB_NAME_CHARS));
        boolean lastSpace = true;
        for (int i = 0; i < decoded.length() && cleaned.length() < MAX_PRINT_JOB_NAME_CHARS; i++) {
            char c = decoded.charAt(i);
            if (c == '\r' || c == '\n' || c == '\t' || c == ' ') {
                if (!lastSpace) {
                    cleaned.append(' ');
                    lastSpace = true;
                }
                continue;
            }
            if (c < 0x20 || c == 0x7F) {
                continue;
            }
            switch (c) {
                case '/':
                case '\\':
                    continue;
                default:
                    break;
            }
            cleaned.append(c);
            lastSpace = false;
        }
        int end = cleaned.length();
        while (end > 0 && cleaned.charAt(end - 1) == ' ') {
            end--;
        }
        if (end > 0 && Character.isHighSurrogate(cleaned.charAt(end - 1))) {
            end--;
            while (end > 0 && cleaned.charAt(end - 1) == ' ') {
                end--;
            }
        }
        if (end == 0) {
            return DEFAULT_PRINT_JOB_NAME;
        }
        return cleaned.substring(0, end);
    }

    /** Extract and sanitize an HTML document title for native print job naming. */
    public static String extractHtmlTitle(String html) {
        if (html == null || html.isEmpty()) {
            return null;
        }
        int scanLimit = Math.min(html.length(), MAX_PRINT_TITLE_SCAN_CHARS);
        String scan = html.substring(0, scanLimit);
        String lower = scan.toLowerCase(Locale.US);
        int from = 0;
        while (from < scanLimit) {
            int start = lower.indexOf("<title", from);
            if (start < 0) {
                return null;
            }
            int afterTag = start + 6;
            if (afterTag >= scanLimit) {
                return null;
            }
            char boundary = lower.charAt(afterTag);
            if (boundary != '>' && !isHtmlTagWhitespace(boundary)) {
                from = start + 6;
                continue;
            }
            int contentStart = scan.indexOf('>', afterTag);
            if (contentStart < 0) {
                return null;
            }
            contentStart++;
            int end = findClosingTagStart(lower, "title", contentStart);
            if (end < 0) {
                return null;
            }
            String raw = decodeBasicHtmlEntities(scan.substring(contentStart, end));
            if (!hasVisiblePrintTitleChar(raw)) {
                return null;
            }
            return sanitizeDecodedPrintJobName(raw);
        }
        return null;
    }

    private static boolean hasVisiblePrintTitleChar(String decoded) {
        if (decoded == null) {
            return false;
        }
        for (int i = 0; i < decoded.length(); i++) {
            char c = decoded.charAt(i);
            if (c <= 0x20 || c == 0x7F) {
                continue;
            }
            switch (c) {
                case '/':
                case '\\':
                    continue;
                default:
                    return true;
            }
        }
        return false;
    }

    private static String decodeBasicHtmlEntities(String text) {
        if (text == null || text.indexOf('&') < 0) {
            return text == null ? "" : text;
        }
        int len = text.length();
        StringBuilder out = new StringBuilder(len);
        int i = 0;
        while (i < len) {
            char c = text.charAt(i);
            if (c != '&') {
                out.append(c);
                i++;
                continue;
            }
            if (text.regionMatches(true, i, "&amp;", 0, 5)) {
                out.append('&');
                i += 5;
            } else if (text.regionMatches(true, i, "&lt;", 0, 4)) {
                out.append('<');
                i += 4;
            } else if (text.regionMatches(true, i, "&gt;", 0, 4)) {
                out.append('>');
                i += 4;
            } else if (text.regionMatches(true, i, "&quot;", 0, 6)) {
                out.append('"');
                i += 6;
            } else if (text.regionMatches(true, i, "&#39;", 0, 5)) {
                out.append('\'');
                i += 5;
            } else if (text.regionMatches(true, i, "&apos;", 0, 6)) {
                out.append('\'');
                i += 6;
            } else if (text.regionMatches(true, i, "&nbsp;", 0, 6)) {
                out.append(' ');
                i += 6;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    /**
     * Remove script/iframe/object/embed/base elements, http-equiv meta tags and
     * javascript:/vbscript: URL attributes before printing HTML.
     */
    public static String sanitizePrintHtml(String html) {
        if (html == null) {
            return null;
        }
        if (html.length() > MAX_PRINT_HTML_CHARS) {
            return null;
        }
        if (html.trim().isEmpty()) {
            return null;
        }
        String working = html;
        for (int pass = 0; pass < 3; pass++) {
            String next = sanitizePrintHtmlSinglePass(working);
            if (next.equals(working)) {
                working = next;
                break;
            }
            working = next;
        }
        return working.trim().isEmpty() ? null : working;
    }

    private static String sanitizePrintHtmlSinglePass(String html) {
        int len = html.length();
        String lower = html.toLowerCase(Locale.US);
        StringBuilder out = new StringBuilder(len);
        int[] tagEndTable = null;
        int tableBase = 0;
        int i = 0;
        while (i < len) {
            char c = html.charAt(i);
            if (c != '<') {
                out.append(c);
                i++;
                continue;
            }
            if (html.startsWith("<!--", i)) {
                if (html.startsWith("<!-->", i)) {
                    out.append("<!-->");
                    i += 5;
                    continue;
                }
                if (html.startsWith("<!--->", i)) {
                    out.append("<!--->");
                    i += 6;
                    continue;
                }
                int end = html.indexOf("-->", i + 4);
                if (end >= 0) {
                    out.append(html, i, end + 3);
                    i = end + 3;
                    continue;
                }
                out.append(html, i, len);
                break;
            }
            boolean closing = i + 1 < len && html.charAt(i + 1) == '/';
            int nameStart = closing ? i + 2 : i + 1;
            int nameEnd = nameStart;
            while (nameEnd < len) {
                char nc = lower.charAt(nameEnd);
                if (!isAsciiTagNameChar(nc)) {
                    break;
                }
                nameEnd++;
            }
            if (nameEnd == nameStart) {
                out.append(c);
                i++;
                continue;
            }
            String tag = lower.substring(nameStart, nameEnd);
            char boundary = nameEnd < len ? html.charAt(nameEnd) : '>';
            boolean tagBoundary = boundary == '>' || boundary == '/'
                    || isHtmlTagWhitespace(boundary);
            if (!tagBoundary) {
                out.append(c);
                i++;
                continue;
            }
            if (closing) {
                if ("script".equals(tag) || "iframe".equals(tag)
                        || "object".equals(tag) || "embed".equals(tag) || "base".equals(tag)) {
                    int end = resolveHtmlTagEnd(html, i, tagEndTable, tableBase);
                    if (end >= 0) {
                        out.append(' ');
                        i = end + 1;
                        continue;
                    }
                } else {
                    out.append(c);
                    i++;
                    continue;
                }
                break;
            }
            if ("script".equals(tag) || "iframe".equals(tag)
                    || "object".equals(tag)) {
                int openEnd = resolveHtmlTagEnd(html, i, tagEndTable, tableBase);
                if (openEnd < 0) {
                    break;
                }
                int contentEnd = findClosingTagStart(lower, tag, openEnd + 1);
                if (contentEnd < 0) {
                    break;
                }
                int closeEnd = resolveHtmlTagEnd(html, contentEnd, tagEndTable, tableBase);
                if (closeEnd < 0) {
                    break;
                }
                out.append(' ');
                i = closeEnd + 1;
                continue;
            }
            if ("embed".equals(tag) || "base".equals(tag)) {
                int openEnd = resolveHtmlTagEnd(html, i, tagEndTable, tableBase);
                if (openEnd >= 0) {
                    out.append(' ');
                    i = openEnd + 1;
                    continue;
                }
                break;
            }
            if ("meta".equals(tag)) {
                int openEnd = resolveHtmlTagEnd(html, i, tagEndTable, tableBase);
                if (openEnd < 0) {
                    break;
                }
                String fragment = lower.substring(i, openEnd + 1);
                if (fragment.contains("http-equiv")) {
                    out.append(' ');
                    i = openEnd + 1;
                    continue;
                }
                out.append(html, i, openEnd + 1);
                i = openEnd + 1;
                continue;
            }
            int openEnd = resolveHtmlTagEnd(html, i, tagEndTable, tableBase);
            if (openEnd < 0) {
                // After the first unterminated tag, precompute tag ends so later lookups stay linear.
                if (tagEndTable == null && i + 1 < len) {
                    tagEndTable = buildHtmlTagEndTable(html, i + 1);
                    tableBase = i + 1;
                }
                out.append(c);
                i++;
                continue;
            }
            String fragment = html.substring(i, openEnd + 1);
            out.append(sanitizeHtmlTagAttributes(fragment));
            i = openEnd + 1;
        }
        return out.toString();
    }

    private static int resolveHtmlTagEnd(String html, int tagStart, int[] tagEndTable, int tableBase) {
        if (tagEndTable == null) {
            return findHtmlTagEnd(html, tagStart);
        }
        int next = tagStart + 1;
        if (next < html.length() && next >= tableBase) {
            return tagEndTable[next - tableBase];
        }
        return -1;
    }

    /**
     * For each position from {@code from}, the index of the first unquoted '>' when scanning
     * from there outside quotes (-1 if none).
     */
    private static int[] buildHtmlTagEndTable(String html, int from) {
        int len = html.length();
        int[] table = new int[len - from];
        int endInDouble = -1;
        int endInSingle = -1;
        int endUnquoted = -1;
        for (int i = len - 1; i >= from; i--) {
            char c = html.charAt(i);
            if (c == '>') {
                endUnquoted = i;
            } else if (c == '"') {
                int swap = endUnquoted;
                endUnquoted = endInDouble;
                endInDouble = swap;
            } else if (c == '\'') {
                int swap = endUnquoted;
                endUnquoted = endInSingle;
                endInSingle = swap;
            }
            table[i - from] = endUnquoted;
        }
        return table;
    }

    private static boolean isAsciiTagNameChar(char c) {
        return (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == ':';
    }

    private static boolean isHtmlTagWhitespace(char c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f';
    }

    private static int findHtmlTagEnd(String html, int start) {
        int len = html.length();
        char quote = 0;
        for (int i = start + 1; i < len; i++) {
            char c = html.charAt(i);
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
                continue;
            }
            if (c == '"' || c == '\'') {
                quote = c;
                continue;
            }
            if (c == '>') {
                return i;
            }
        }
        return -1;
    }

    private static int findClosingTagStart(String lower, String tag, int from) {
        String needle = "</" + tag;
        int len = lower.length();
        int cursor = from;
        while (cursor < len) {
            int idx = lower.indexOf(needle, cursor);
            if (idx < 0) {
                return -1;
            }
            int after = idx + needle.length();
            if (after >= len) {
                return idx;
            }
            char next = lower.charAt(after);
            if (next == '>' || next == '/' || isHtmlTagWhitespace(next)) {
                return idx;
            }
            cursor = idx + needle.length();
        }
        return -1;
    }

    private static String sanitizeHtmlTagAttributes(String tag) {
        String lower = tag.toLowerCase(Locale.US);
        if (!lower.contains("href") && !lower.contains("src") && !lower.contains("action")) {
            return tag;
        }
        int len = tag.length();
        StringBuilder out = new StringBuilder(len);
        int i = 0;
        while (i < len && tag.charAt(i) != '>' && tag.charAt(i) != '/'
                && !isHtmlTagWhitespace(tag.charAt(i))) {
            out.append(tag.charAt(i));
            i++;
        }
        while (i < len) {
            char c = tag.charAt(i);
            if (c == '>' || c == '/' || isHtmlTagWhitespace(c)) {
                out.append(c);
                i++;
                continue;
            }
            int attrStart = i;
            while (i < len) {
                c = tag.charAt(i);
                if (c == '=' || c == '>' || c == '/' || isHtmlTagWhitespace(c)) {
                    break;
                }
                i++;
            }
            int nameEnd = i;
            String attrName = tag.substring(attrStart, nameEnd);
            String attrLower = attrName.toLowerCase(Locale.US);
            out.append(attrName);
            while (i < len && isHtmlTagWhitespace(tag.charAt(i))) {
                i++;
            }
            if (i >= len || tag.charAt(i) != '=') {
                out.append(tag, nameEnd, i);
                continue;
            }
            out.append(tag, nameEnd, i + 1);
            i++;
            while (i < len && isHtmlTagWhitespace(tag.charAt(i))) {
                out.append(tag.charAt(i));
                i++;
            }
            if (i >= len) {
                break;
            }
            boolean urlAttr = "href".equals(attrLower) || "src".equals(attrLower)
                    || "action".equals(attrLower) || "formaction".equals(attrLower)
                    || "xlink:href".equals(attrLower);
            char quote = tag.charAt(i);
            if (quote == '"' || quote == '\'') {
                int valueStart = i + 1;
                int valueEnd = tag.indexOf(quote, valueStart);
                if (valueEnd < 0) {
                    String value = tag.substring(valueStart);
                    if (urlAttr && isDangerousAttributeUrl(value)) {
                        out.append(quote).append('#').append(quote);
                    } else {
                        out.append(tag, i, len);
                    }
                    i = len;
                    break;
                }
                String value = tag.substring(valueStart, valueEnd);
                if (urlAttr && isDangerousAttributeUrl(value)) {
                    out.append(quote).append('#').append(quote);
                } else {
                    out.append(tag, i, valueEnd + 1);
                }
                i = valueEnd + 1;
                continue;
            }
            int valueStart = i;
            while (i < len && !isHtmlTagWhitespace(tag.charAt(i)) && tag.charAt(i) != '>') {
                i++;
            }
            String value = tag.substring(valueStart, i);
            if (urlAttr && isDangerousAttributeUrl(value)) {
                out.append("\"#\"");
            } else {
                out.append(value);
            }
        }
        return out.toString();
    }

    private static boolean isDangerousAttributeUrl(String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        StringBuilder decoded = new StringBuilder(Math.min(value.length(), 32));
        int len = value.length();
        int i = 0;
        while (i < len && decoded.length() < 20) {
            char c = value.charAt(i);
            if (c == '&') {
                if (value.regionMatches(true, i, "&colon;", 0, 7)) {
                    decoded.append(':');
                    i += 7;
                    continue;
                }
                if (i + 2 < len && value.charAt(i + 1) == '#') {
                    int semi = value.indexOf(';', i + 2);
                    if (semi > i + 2 && semi - i <= 10) {
                        String num = value.substring(i + 2, semi);
                        try {
                            int code = num.startsWith("x") || num.startsWith("X")
                                    ? Integer.parseInt(num.substring(1), 16)
                                    : Integer.parseInt(num, 10);
                            if (code > 0x20 && code < 0x7f) {
                                decoded.append(Character.toLowerCase((char) code));
                            }
                            i = semi + 1;
                            continue;
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }
            }
            if (c > 0x20 && c != 0x7f) {
                decoded.append(Character.toLowerCase(c));
            }
            i++;
        }
        String collapsed = decoded.toString();
        return collapsed.startsWith("javascript:") || collapsed.startsWith("vbscript:");
    }
}
