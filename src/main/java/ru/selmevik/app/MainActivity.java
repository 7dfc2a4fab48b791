/*
 * Hosts the ASAR web panel in one WebView and links it to Android features. onCreate loads the
 * stored server address and theme, registers the bridge under a fresh nonce, and injects the page
 * script with that nonce after every page load. Navigation, popups, deep links, downloads and web
 * permission requests are each classified against configuredHost. Runtime permission prompts leave
 * their pending state in fields until onRequestPermissionsResult answers by request code. Bridge
 * calls arrive at syncTheme, onBridgeEvent, saveBase64File, printHtmlDocument, shareText and
 * notifyError.
 */
package ru.selmevik.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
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
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The app's start: one WebView with the ASAR panel, the native bridge and the Android hooks.
 */
public class MainActivity extends Activity {

    static final String PREFS_NAME = "asar";
    static final String PREF_SERVER_URL = "server_url";
    static final String PREF_THEME = "theme";
    /**
     * Used when no address is stored, and as the fallback for normalizeServerUrl in
     * applyServerUrl.
     */
    static final String DEFAULT_SERVER_URL = "https://cloud-primary.example/";
    /**
     * Request codes share onRequestPermissionsResult and onActivityResult with
     * AsarVoice.REQUEST_RECORD_AUDIO (3), so all four values must stay distinct.
     */
    private static final int REQUEST_FILE = 1;
    private static final int REQUEST_WEB_PERMISSIONS = 2;
    private static final int REQUEST_CAMERA = 4;

    private SharedPreferences prefs;
    /**
     * serverUrl and configuredHost are always set together by applyServerUrl; every host check in
     * this class compares against configuredHost.
     */
    private String serverUrl;
    private String configuredHost;
    /**
     * Generated once per activity instance; the bridge and the injected page script both receive
     * this value.
     */
    String bridgeNonce;
    WebView webView;
    private FrameLayout root;
    /**
     * Set on any finished page or a ready event, and passed to shouldAutoRetryNetwork.
     */
    boolean appStarted;
    /**
     * Counts reloads after gateway errors. It is reset on a finished page only when no reload is
     * pending, so an error page that finishes loading does not reset it.
     */
    private int retryAttempt;
    private boolean retryScheduled;
    LinearLayout errorView;
    TextView errorText;
    /**
     * The callback WebView is waiting on; each one must be answered exactly once, with null when
     * nothing was picked.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * The photo path offered to the camera, checked in pickedFiles when no picked URI comes back.
     */
    private File captureFile;
    /**
     * These fields hold a chooser or web permission request while the Android permission dialog is
     * open.
     */
    private WebChromeClient.FileChooserParams pendingChooserParams;
    private PermissionRequest pendingPermissionRequest;
    /**
     * Holds the latest print WebView; each print call replaces it.
     */
    WebView printWebView;
    final AsarVoice voice = new AsarVoice(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Loaded before the WebView is built, because the navigation checks and the first load
        // read configuredHost.
        applyServerUrl(prefs.getString(PREF_SERVER_URL, DEFAULT_SERVER_URL));
        // Uses the stored theme so the window background matches before the page calls syncTheme.
        getWindow().setBackgroundDrawable(new ColorDrawable(
                AsarSecurityUtils.themeBgColorForName(prefs.getString(PREF_THEME, null))));

        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Multiple windows are enabled so window.open and new-window links reach onCreateWindow
        // instead of loading in place.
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
                // A failed page that finishes while a reload is queued keeps its count, so the
                // limit of 3 in onReceivedHttpError holds.
                if (!retryScheduled) {
                    retryAttempt = 0;
                }
                // Injected on every finished page, because a new document loses the globals set by
                // the previous injection.
                view.evaluateJavascript(AsarWebBridgeJs.buildInjectionScript(bridgeNonce), null);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                String description = String.valueOf(error.getDescription());
                // Only main-frame errors that are not ignorable show the error view; subresource
                // failures are left to the page.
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
                // Retries when shouldAutoRetryNetwork allows it under a limit of 3: each attempt
                // increments the count and reloads after 2000 ms. Otherwise the status is shown as
                // an error.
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
                // The popup is never attached to the layout. Its first navigation is sent to
                // openWindowTarget and the popup is destroyed, so it never shows content.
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

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // Returning true obliges the code to answer callback later, in onActivityResult or
                // with null on a replacement.
                return showFileChooser(callback, params);
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                requestWebPermissions(request);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Alerts get only OK, while confirm and prompt also get Cancel. Every dialog ends
                // in confirm or cancel, which the page's blocked call is waiting for.
                showJsDialog(message, null, result, false);
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                showJsDialog(message, null, result, true);
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
                    JsPromptResult result) {
                showJsDialog(message, defaultValue, result, true);
                return true;
            }
        });
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) ->
                download(url, contentDisposition, mimetype));
        root = new FrameLayout(this);
        root.addView(webView);
        setContentView(root);
        // A valid asar link replaces the home page load; when it is rejected or absent, the server
        // address with the embed parameter is loaded.
        if (!openDeepLink(getIntent())) {
            webView.loadUrl(AsarSecurityUtils.appendEmbedParam(serverUrl, configuredHost));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the latest link.
        setIntent(intent);
        openDeepLink(intent);
    }

    private boolean openDeepLink(Intent intent) {
        Uri link = intent != null ? intent.getData() : null;
        // Only the asar scheme, in any letter case, counts as a deep link.
        if (link == null || !"asar".equalsIgnoreCase(link.getScheme())) {
            return false;
        }
        String target = AsarSecurityUtils.resolveDeepLinkUrl(link.toString(), serverUrl, configuredHost);
        if (target == null) {
            // The toast is shown and false is returned, so onCreate still loads the home page.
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
    protected void onDestroy() {
        voice.release();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The page handler answers asynchronously, and evaluateJavascript reports a JavaScript
        // true as the string true. Otherwise WebView history is used, and the activity finishes
        // only when there is none.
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
        // Only levels accepted by shouldPruneCachesOnTrimMemory ask the page to drop its expired
        // blobs.
        if (AsarSecurityUtils.shouldPruneCachesOnTrimMemory(level)) {
            webView.evaluateJavascript("window.__asarAndroidPruneExpiredBlobs()", null);
        }
    }

    private void download(String url, String contentDisposition, String mimetype) {
        String guessed = URLUtil.guessFileName(url, contentDisposition, mimetype);
        // String.valueOf turns a missing scheme into the text null, which matches no branch, so
        // such a URL is dropped.
        String scheme = String.valueOf(Uri.parse(url).getScheme()).toLowerCase(Locale.US);
        // DownloadManager cannot fetch blob or data URLs, so they go back to the page's
        // __asarDownloadUrl with the guessed name.
        if ("blob".equals(scheme) || "data".equals(scheme)) {
            webView.evaluateJavascript("window.__asarDownloadUrl(" + AsarSecurityUtils.jsStringLiteral(url) + ", "
                    + AsarSecurityUtils.jsStringLiteral(guessed) + ", false)", null);
            return;
        }
        if (!"https".equals(scheme) && !"http".equals(scheme)) {
            return;
        }
        String mime = AsarSecurityUtils.normalizeMimeType(mimetype);
        String name = AsarSecurityUtils.sanitizeFileName(guessed, mime);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // The normalized MIME type is used when present; otherwise it is guessed from the
        // sanitized file name.
        request.setMimeType(mime != null ? mime : AsarSecurityUtils.mimeTypeForFilename(name));
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        String cookies = CookieManager.getInstance().getCookie(url);
        // Cookies are attached only when shouldAttachCookiesForDownload approves the URL against
        // configuredHost.
        if (cookies != null && AsarSecurityUtils.shouldAttachCookiesForDownload(url, configuredHost)) {
            request.addRequestHeader("Cookie", cookies);
        }
        ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
        toast("Загрузка началась: " + name);
    }

    private boolean showFileChooser(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
        // An earlier chooser still waiting is answered with null first, so WebView never keeps two
        // callbacks open.
        if (fileCallback != null) {
            fileCallback.onReceiveValue(null);
        }
        fileCallback = callback;
        boolean camera = AsarSecurityUtils.acceptsCameraCapture(params.getAcceptTypes());
        // Without camera permission the params are parked and openFileChooser runs from
        // onRequestPermissionsResult.
        if (camera && !hasPermission(Manifest.permission.CAMERA)) {
            pendingChooserParams = params;
            requestPermissions(new String[] {Manifest.permission.CAMERA}, REQUEST_CAMERA);
        } else {
            openFileChooser(params, camera);
        }
        return true;
    }

    private void openFileChooser(WebChromeClient.FileChooserParams params, boolean withCamera) {
        // Reset so pickedFiles cannot return a photo left over from an earlier chooser.
        captureFile = null;
        String[] types = AsarSecurityUtils.normalizeAcceptTypes(params.getAcceptTypes());
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        pick.setType(types.length == 1 ? types[0] : "*/*");
        if (types.length > 1) {
            pick.putExtra(Intent.EXTRA_MIME_TYPES, types);
        }
        pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
                params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);
        Intent chooser = Intent.createChooser(pick, "Выберите файл");
        if (withCamera) {
            // The name uses the current milliseconds. The camera writes to it through
            // AsarFileProvider, so the intent grants read and write on that address.
            captureFile = new File(AsarFileProvider.folder(this, AsarFileProvider.CAPTURES),
                    "photo-" + System.currentTimeMillis() + ".jpg");
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            camera.putExtra(MediaStore.EXTRA_OUTPUT, AsarFileProvider.uriFor(AsarFileProvider.CAPTURES, captureFile));
            camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {camera});
        }
        startActivityForResult(chooser, REQUEST_FILE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from other requests, or arriving after the callback was answered, are ignored.
        if (requestCode != REQUEST_FILE || fileCallback == null) {
            return;
        }
        // A cancelled or failed pick answers null; clearing fileCallback afterwards keeps the
        // answer single.
        Uri[] picked = resultCode == RESULT_OK ? pickedFiles(data) : null;
        fileCallback.onReceiveValue(picked);
        fileCallback = null;
    }

    private Uri[] pickedFiles(Intent data) {
        // Order of sources: a multi-pick clip, then a single URI, then the camera file.
        ClipData clip = data != null ? data.getClipData() : null;
        if (clip != null) {
            Uri[] picked = new Uri[clip.getItemCount()];
            for (int i = 0; i < picked.length; i++) {
                picked[i] = clip.getItemAt(i).getUri();
            }
            return picked;
        }
        if (data != null && data.getData() != null) {
            return new Uri[] {data.getData()};
        }
        // The photo is returned only if verifyFileInsideCapturesDir accepts it and it has bytes.
        // File.length is 0 for a missing file too, so a camera that wrote nothing gives null.
        File photo = AsarSecurityUtils.verifyFileInsideCapturesDir(
                AsarFileProvider.folder(this, AsarFileProvider.CAPTURES), captureFile);
        return photo != null && photo.length() > 0
                ? new Uri[] {AsarFileProvider.uriFor(AsarFileProvider.CAPTURES, photo)} : null;
    }

    boolean hasPermission(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static String androidPermissionFor(String resource) {
        if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
            return Manifest.permission.CAMERA;
        }
        // Any resource other than video or audio capture needs no Android permission here.
        return PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource) ? Manifest.permission.RECORD_AUDIO : null;
    }

    private void requestWebPermissions(PermissionRequest request) {
        List<String> missing = new ArrayList<String>();
        // Android prompts are raised only for the configured host, and other origins go straight
        // to answerWebPermissions.
        if (AsarSecurityUtils.isInternalHost(request.getOrigin().getHost(), configuredHost)) {
            for (String resource : request.getResources()) {
                String permission = androidPermissionFor(resource);
                if (permission != null && !hasPermission(permission)) {
                    missing.add(permission);
                }
            }
        }
        if (missing.isEmpty()) {
            answerWebPermissions(request);
        } else {
            pendingPermissionRequest = request;
            requestPermissions(missing.toArray(new String[missing.size()]), REQUEST_WEB_PERMISSIONS);
        }
    }

    private void answerWebPermissions(PermissionRequest request) {
        // Camera and microphone flags are true only for the configured host and only when Android
        // permission is held; an empty result denies the request.
        boolean internal = AsarSecurityUtils.isInternalHost(request.getOrigin().getHost(), configuredHost);
        String[] granted = AsarSecurityUtils.filterAllowedWebResources(request.getResources(),
                PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE,
                internal && hasPermission(Manifest.permission.CAMERA),
                internal && hasPermission(Manifest.permission.RECORD_AUDIO));
        if (granted.length > 0) {
            request.grant(granted);
        } else {
            request.deny();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The web request is answered whatever the user chose, because answerWebPermissions reads
        // the current permission state again.
        if (requestCode == REQUEST_WEB_PERMISSIONS && pendingPermissionRequest != null) {
            answerWebPermissions(pendingPermissionRequest);
            pendingPermissionRequest = null;
        } else if (requestCode == REQUEST_CAMERA && pendingChooserParams != null) {
            // The chooser opens either way, with the camera option only when permission was
            // granted.
            openFileChooser(pendingChooserParams, hasPermission(Manifest.permission.CAMERA));
            pendingChooserParams = null;
        } else if (requestCode == AsarVoice.REQUEST_RECORD_AUDIO) {
            voice.onRecordAudioResult();
        }
    }

    private void showJsDialog(String message, String defaultValue, final JsResult result, boolean withCancelButton) {
        // A text field is added only for prompts, since only a JsPromptResult can carry a value
        // back.
        final EditText input = result instanceof JsPromptResult ? new EditText(this) : null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(AsarSecurityUtils.sanitizeJsDialogText(message, AsarSecurityUtils.MAX_JS_DIALOG_CHARS))
                .setOnCancelListener(dialog -> result.cancel())
                .setPositiveButton("ОК", (dialog, which) -> {
                    if (input != null) {
                        ((JsPromptResult) result).confirm(input.getText().toString());
                    } else {
                        result.confirm();
                    }
                });
        if (withCancelButton) {
            builder.setNegativeButton("Отмена", (dialog, which) -> result.cancel());
        }
        if (input != null) {
            input.setText(defaultValue);
            builder.setView(input);
        }
        builder.show();
    }

    private void openWindowTarget(String url) {
        // The target gets the embed parameter, loads unchanged, opens in another app, or is
        // dropped, depending on the classification.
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
        // Offline when there is no active network or it is not connected.
        return network != null && network.isConnected();
    }

    private boolean isErrorViewShown() {
        return errorView != null && errorView.getVisibility() == View.VISIBLE;
    }

    private void showErrorView(String message) {
        // Built once on first use with the stored theme colour, using black text on light
        // backgrounds and white on dark. Later calls only change the text and show the view.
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
                // Retry hides the overlay before reloading so a new error can show it again.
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
        // configuredHost is taken from the normalized URL, not from the raw input.
        serverUrl = AsarSecurityUtils.normalizeServerUrl(url, DEFAULT_SERVER_URL);
        configuredHost = Uri.parse(serverUrl).getHost();
    }

    void syncTheme(String bg, boolean isLight) {
        // The stored theme comes from isLight alone. bg only sets the colour, and an unreadable bg
        // falls back to that theme's default colour.
        String theme = AsarSecurityUtils.normalizePersistedTheme(isLight ? "light" : "dark");
        int color = AsarSecurityUtils.parseHexColor(bg, AsarSecurityUtils.themeBgColorForName(theme));
        Window window = getWindow();
        window.setStatusBarColor(color);
        window.setNavigationBarColor(color);
        window.setBackgroundDrawable(new ColorDrawable(color));
        View decor = window.getDecorView();
        int lightBars = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        int flags = decor.getSystemUiVisibility();
        // Light bar flags are added for light themes and cleared for dark ones, so the bar icons
        // stay readable.
        decor.setSystemUiVisibility(isLight ? flags | lightBars : flags & ~lightBars);
        // Stored so the next start and the error view use the same colours.
        prefs.edit().putString(PREF_THEME, theme).apply();
    }

    void onBridgeEvent(AsarSecurityUtils.BridgePayload event) {
        switch (event.type) {
            case "haptic":
                // The style picks the vibration length: light gives 10 ms, heavy gives 40 ms, and
                // anything else gives 20 ms.
                vibrate("light".equals(event.style) ? 10 : "heavy".equals(event.style) ? 40 : 20);
                break;
            case "answer_done":
                vibrate(20);
                break;
            case "share":
                String text = AsarSecurityUtils.buildShareText(event.title, event.url);
                // Text built from the title and URL is preferred; when buildShareText returns
                // null, the event's own text is shared.
                shareText(event.title, text != null ? text : event.text);
                break;
            case "open_external":
                // Opened only when validateExternalOpenUrl returns a URL for it.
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
                // For example, a count of 3 gives ASAR (3), and 0 or less gives plain ASAR.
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
        // No fallback is given, so unusable input returns null and keeps the current server.
        String url = AsarSecurityUtils.normalizeServerUrl(input, null);
        if (url == null) {
            toast("Адрес сервера указан неверно");
            return;
        }
        persistServerUrl(url);
        webView.loadUrl(AsarSecurityUtils.appendEmbedParam(serverUrl, configuredHost));
    }

    private void persistServerUrl(String url) {
        // Applied first, so the stored value is the normalized address rather than the raw input.
        applyServerUrl(url);
        prefs.edit().putString(PREF_SERVER_URL, serverUrl).apply();
    }

    void printHtmlDocument(String html, String fallbackTitle) {
        // Null means empty or too large, and nothing is printed.
        String safeHtml = AsarSecurityUtils.sanitizePrintHtml(html);
        if (safeHtml == null) {
            toast("Нечего печатать: документ пустой или слишком большой");
            return;
        }
        String title = AsarSecurityUtils.extractHtmlTitle(safeHtml);
        // The document's own title wins; the page's fallback title is cleaned and used only when
        // there is none.
        final String jobName = title != null ? title : AsarSecurityUtils.sanitizePrintJobName(fallbackTitle);
        printWebView = new WebView(this);
        printWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                ((PrintManager) getSystemService(PRINT_SERVICE))
                        .print(jobName, view.createPrintDocumentAdapter(jobName), null);
            }
        });
        // The server address is the base URL, so relative links and images in the document resolve
        // against it.
        printWebView.loadDataWithBaseURL(serverUrl, safeHtml, "text/html", "UTF-8", null);
    }

    void toast(String message) {
        // Posted so it can be called from the bridge thread, as saveBase64File does.
        runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
    }

    void notifyError(String message) {
        toast(AsarSecurityUtils.sanitizeJsDialogText(message, AsarSecurityUtils.MAX_JS_DIALOG_CHARS));
    }

    /** Runs on the bridge's thread: decoding and writing stay off the UI thread. */
    void saveBase64File(String fileName, String mimeType, String base64, boolean shareAfter) {
        // Size limits are checked on the estimate before decoding, and a negative estimate is
        // rejected. A data URL prefix is stripped before decoding.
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
        // A failed decode and an empty result get the same toast, and nothing is written.
        if (bytes == null || bytes.length == 0) {
            toast("Не удалось сохранить файл: слишком большой или повреждённый");
            return;
        }
        String mime = AsarSecurityUtils.normalizeMimeType(mimeType);
        // freeFile picks an unused name, so an existing download is never overwritten.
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
            // The file is shared through the provider's address with read access granted, and the
            // chooser is started on the UI thread.
            send.putExtra(Intent.EXTRA_STREAM, AsarFileProvider.uriFor(AsarFileProvider.DOWNLOADS, file));
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            runOnUiThread(() -> startActivity(Intent.createChooser(send, file.getName())));
        }
    }

    /**
     * Adds -1, -2 and so on before the last dot until the name is free. For example, report.pdf
     * becomes report-1.pdf and then report-2.pdf. A leading dot counts as part of the base, so
     * .env becomes .env-1.
     */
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
        // Text that validateShareText rejects is dropped with no message. Callers already run on
        // the UI thread, via the bridge post or onBridgeEvent.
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
