package ru.selmevik.app;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

/**
 * The app's start: one WebView with the ASAR panel, the native bridge and the Android hooks.
 */
public class MainActivity extends Activity {

    static final String PREFS_NAME = "asar";
    static final String PREF_SERVER_URL = "server_url";
    static final String PREF_THEME = "theme";
    static final String DEFAULT_SERVER_URL = "https://cloud-primary.example/";

    private SharedPreferences prefs;
    private String serverUrl;
    private String configuredHost;
    String bridgeNonce;
    WebView webView;
    private FrameLayout root;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        applyServerUrl(prefs.getString(PREF_SERVER_URL, DEFAULT_SERVER_URL));
        getWindow().setBackgroundDrawable(new ColorDrawable(
                AsarSecurityUtils.themeBgColorForName(prefs.getString(PREF_THEME, null))));

        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        bridgeNonce = AsarSecurityUtils.generateBridgeNonce();
        webView.addJavascriptInterface(new AsarAndroidBridge(this, bridgeNonce), "AsarAndroid");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                view.evaluateJavascript(AsarWebBridgeJs.buildInjectionScript(bridgeNonce), null);
            }
        });
        root = new FrameLayout(this);
        root.addView(webView);
        setContentView(root);
        webView.loadUrl(AsarSecurityUtils.appendEmbedParam(serverUrl, configuredHost));
    }

    private void applyServerUrl(String url) {
        serverUrl = AsarSecurityUtils.normalizeServerUrl(url, DEFAULT_SERVER_URL);
        configuredHost = Uri.parse(serverUrl).getHost();
    }

    void syncTheme(String bg, boolean isLight) {
        String theme = AsarSecurityUtils.normalizePersistedTheme(isLight ? "light" : "dark");
        int color = AsarSecurityUtils.parseHexColor(bg, AsarSecurityUtils.themeBgColorForName(theme));
        Window window = getWindow();
        window.setStatusBarColor(color);
        window.setNavigationBarColor(color);
        window.setBackgroundDrawable(new ColorDrawable(color));
        View decor = window.getDecorView();
        int lightBars = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        int flags = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(isLight ? flags | lightBars : flags & ~lightBars);
        prefs.edit().putString(PREF_THEME, theme).apply();
    }

    void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    void notifyError(String message) {
        toast(AsarSecurityUtils.sanitizeJsDialogText(message, AsarSecurityUtils.MAX_JS_DIALOG_CHARS));
    }
}
