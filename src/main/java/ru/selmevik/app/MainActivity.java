package ru.selmevik.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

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
    boolean appStarted;
    private int retryAttempt;
    private boolean retryScheduled;
    LinearLayout errorView;
    TextView errorText;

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
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        bridgeNonce = AsarSecurityUtils.generateBridgeNonce();
        webView.addJavascriptInterface(new AsarAndroidBridge(this, bridgeNonce), "AsarAndroid");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                AsarSecurityUtils.NavigationDecision decision =
                        AsarSecurityUtils.classifyNavigationUrl(url, true, configuredHost);
                if (decision == AsarSecurityUtils.NavigationDecision.ALLOW_EXTERNAL) {
                    openExternal(url);
                }
                return decision != AsarSecurityUtils.NavigationDecision.ALLOW_INTERNAL;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                appStarted = true;
                if (!retryScheduled) {
                    retryAttempt = 0;
                }
                view.evaluateJavascript(AsarWebBridgeJs.buildInjectionScript(bridgeNonce), null);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                String description = String.valueOf(error.getDescription());
                if (request.isForMainFrame()
                        && !AsarSecurityUtils.isIgnorableMainFrameError(error.getErrorCode(), description)) {
                    showErrorView(AsarSecurityUtils.classifyNetworkError(error.getErrorCode(), description));
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                int status = response.getStatusCode();
                if (!request.isForMainFrame() || !AsarSecurityUtils.isTransientGatewayError(status)) {
                    return;
                }
                if (AsarSecurityUtils.shouldAutoRetryNetwork(isOnline(), isErrorViewShown(), appStarted, retryAttempt, 3)) {
                    retryAttempt++;
                    retryScheduled = true;
                    webView.postDelayed(() -> {
                        retryScheduled = false;
                        webView.reload();
                    }, 2000);
                } else {
                    showErrorView(AsarSecurityUtils.classifyNetworkError(status, response.getReasonPhrase()));
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                WebView popup = new WebView(MainActivity.this);
                popup.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView target, WebResourceRequest request) {
                        openWindowTarget(request.getUrl().toString());
                        target.destroy();
                        return true;
                    }
                });
                ((WebView.WebViewTransport) resultMsg.obj).setWebView(popup);
                resultMsg.sendToTarget();
                return true;
            }
        });
        root = new FrameLayout(this);
        root.addView(webView);
        setContentView(root);
        if (!openDeepLink(getIntent())) {
            webView.loadUrl(AsarSecurityUtils.appendEmbedParam(serverUrl, configuredHost));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        openDeepLink(intent);
    }

    private boolean openDeepLink(Intent intent) {
        Uri link = intent != null ? intent.getData() : null;
        if (link == null || !"asar".equalsIgnoreCase(link.getScheme())) {
            return false;
        }
        String target = AsarSecurityUtils.resolveDeepLinkUrl(link.toString(), serverUrl, configuredHost);
        if (target == null) {
            toast("Ссылка не открыта: она ведёт не на сервер ASAR");
            return false;
        }
        Uri targetUri = Uri.parse(target);
        if ("connect".equalsIgnoreCase(link.getHost()) && !targetUri.getHost().equalsIgnoreCase(configuredHost)) {
            persistServerUrl("https://" + targetUri.getEncodedAuthority() + "/");
        }
        webView.loadUrl(target);
        return true;
    }

    @Override
    public void onBackPressed() {
        webView.evaluateJavascript("window.__asarAndroidBack()", value -> {
            if ("true".equals(value)) {
                return;
            }
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
        });
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (AsarSecurityUtils.shouldPruneCachesOnTrimMemory(level)) {
            webView.evaluateJavascript("window.__asarAndroidPruneExpiredBlobs()", null);
        }
    }

    private void openWindowTarget(String url) {
        switch (AsarSecurityUtils.classifyCreateWindowTarget(url, configuredHost)) {
            case LOAD_INTERNAL_EMBED:
                webView.loadUrl(AsarSecurityUtils.appendEmbedParam(url, configuredHost));
                break;
            case LOAD_INTERNAL_RAW:
                webView.loadUrl(url);
                break;
            case OPEN_EXTERNAL:
                openExternal(url);
                break;
            default:
                break;
        }
    }

    private boolean isOnline() {
        NetworkInfo network = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    private boolean isErrorViewShown() {
        return errorView != null && errorView.getVisibility() == View.VISIBLE;
    }

    private void showErrorView(String message) {
        if (errorView == null) {
            int bg = AsarSecurityUtils.themeBgColorForName(prefs.getString(PREF_THEME, null));
            errorView = new LinearLayout(this);
            errorView.setOrientation(LinearLayout.VERTICAL);
            errorView.setGravity(Gravity.CENTER);
            errorView.setBackgroundColor(bg);
            errorView.setPadding(48, 48, 48, 48);
            errorText = new TextView(this);
            errorText.setGravity(Gravity.CENTER);
            errorText.setTextColor(AsarSecurityUtils.isLightColor(bg) ? Color.BLACK : Color.WHITE);
            Button retry = new Button(this);
            retry.setText("Повторить");
            retry.setOnClickListener(v -> {
                errorView.setVisibility(View.GONE);
                webView.reload();
            });
            errorView.addView(errorText);
            errorView.addView(retry);
            root.addView(errorView);
        }
        errorText.setText(message);
        errorView.setVisibility(View.VISIBLE);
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

    void onBridgeEvent(AsarSecurityUtils.BridgePayload event) {
        switch (event.type) {
            case "haptic":
                vibrate("light".equals(event.style) ? 10 : "heavy".equals(event.style) ? 40 : 20);
                break;
            case "answer_done":
                vibrate(20);
                break;
            case "share":
                String text = AsarSecurityUtils.buildShareText(event.title, event.url);
                shareText(event.title, text != null ? text : event.text);
                break;
            case "open_external":
                String url = AsarSecurityUtils.validateExternalOpenUrl(event.url, configuredHost);
                if (url != null) {
                    openExternal(url);
                }
                break;
            case "open_settings":
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", getPackageName(), null)));
                break;
            case "open_connection":
                showServerDialog();
                break;
            case "ready":
                appStarted = true;
                break;
            case "unread_count":
                setTitle(event.count > 0 ? "ASAR (" + event.count + ")" : "ASAR");
                break;
            default:
                break;
        }
    }

    private void vibrate(long millis) {
        ((Vibrator) getSystemService(VIBRATOR_SERVICE))
                .vibrate(VibrationEffect.createOneShot(millis, VibrationEffect.DEFAULT_AMPLITUDE));
    }

    void openExternal(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            toast("Нет приложения, чтобы открыть ссылку");
        }
    }

    private void showServerDialog() {
        final EditText input = new EditText(this);
        input.setText(serverUrl);
        new AlertDialog.Builder(this)
                .setTitle("Сервер ASAR")
                .setMessage(AsarSecurityUtils.formatServerStatusLabel(serverUrl))
                .setView(input)
                .setPositiveButton("Сохранить", (dialog, which) -> saveServerUrl(input.getText().toString()))
                .setNegativeButton("Отмена", null)
                .show();
    }

    private void saveServerUrl(String input) {
        String url = AsarSecurityUtils.normalizeServerUrl(input, null);
        if (url == null) {
            toast("Адрес сервера указан неверно");
            return;
        }
        persistServerUrl(url);
        webView.loadUrl(AsarSecurityUtils.appendEmbedParam(serverUrl, configuredHost));
    }

    private void persistServerUrl(String url) {
        applyServerUrl(url);
        prefs.edit().putString(PREF_SERVER_URL, serverUrl).apply();
    }

    void toast(String message) {
        runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
    }

    void notifyError(String message) {
        toast(AsarSecurityUtils.sanitizeJsDialogText(message, AsarSecurityUtils.MAX_JS_DIALOG_CHARS));
    }

    /** Runs on the bridge's thread: decoding and writing stay off the UI thread. */
    void saveBase64File(String fileName, String mimeType, String base64, boolean shareAfter) {
        long size = AsarSecurityUtils.estimateBase64DecodedBytes(base64);
        byte[] bytes = null;
        if (!AsarSecurityUtils.isBase64PayloadTooLarge(base64)
                && size >= 0 && size <= AsarSecurityUtils.MAX_BASE64_DECODED_BYTES) {
            try {
                bytes = Base64.decode(AsarSecurityUtils.stripDataUrlPrefix(base64), Base64.DEFAULT);
            } catch (IllegalArgumentException e) {
                bytes = null;
            }
        }
        if (bytes == null || bytes.length == 0) {
            toast("Не удалось сохранить файл: слишком большой или повреждённый");
            return;
        }
        String mime = AsarSecurityUtils.normalizeMimeType(mimeType);
        File file = freeFile(AsarFileProvider.folder(this, AsarFileProvider.DOWNLOADS),
                AsarSecurityUtils.sanitizeFileName(fileName, mime));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        } catch (IOException e) {
            toast("Не удалось сохранить файл");
            return;
        }
        toast("Файл сохранён в «Загрузки»: " + file.getName());
        if (shareAfter) {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType(mime != null ? mime : AsarSecurityUtils.mimeTypeForFilename(file.getName()));
            send.putExtra(Intent.EXTRA_STREAM, AsarFileProvider.uriFor(AsarFileProvider.DOWNLOADS, file));
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            runOnUiThread(() -> startActivity(Intent.createChooser(send, file.getName())));
        }
    }

    private static File freeFile(File dir, String name) {
        File file = new File(dir, name);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, base + "-" + i + ext);
        }
        return file;
    }

    void shareText(String title, String body) {
        String text = AsarSecurityUtils.validateShareText(body);
        if (text == null) {
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, title);
        send.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(send, title));
    }
}
