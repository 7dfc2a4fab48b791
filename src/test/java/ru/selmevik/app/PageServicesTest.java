package ru.selmevik.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import java.io.OutputStream;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PageServicesTest {

    private MainActivity activity;
    private ShadowWebView web;
    private WebChromeClient chrome;

    @Before
    public void setUp() {
        activity = StartTest.start();
        web = shadowOf(activity.webView);
        chrome = web.getWebChromeClient();
    }

    private List<Pair<String, String>> enqueuedHeaders(long id) {
        DownloadManager manager = (DownloadManager) activity.getSystemService(Activity.DOWNLOAD_SERVICE);
        return shadowOf(shadowOf(manager).getRequest(id)).getRequestHeaders();
    }

    @Test
    public void downloadsGoToThePageOrTheDownloadManager() {
        web.getDownloadListener().onDownloadStart("data:text/plain;base64,QUJD", "ua",
                "attachment; filename=\"a.txt\"", "text/plain", 3);
        assertEquals("window.__asarDownloadUrl(\"data:text/plain;base64,QUJD\", \"a.txt\", false)",
                web.getLastEvaluatedJavascript());

        CookieManager.getInstance().setCookie("https://cloud-primary.example/", "sid=1");
        CookieManager.getInstance().setCookie("https://files.example/", "other=2");
        web.getDownloadListener().onDownloadStart("https://cloud-primary.example/download/r.pdf", "ua",
                "attachment; filename=\"r.pdf\"", "application/pdf", 10);
        assertEquals(1, enqueuedHeaders(0).size());
        assertEquals("Cookie", enqueuedHeaders(0).get(0).first);
        assertEquals("sid=1", enqueuedHeaders(0).get(0).second);
        web.getDownloadListener().onDownloadStart("https://files.example/r.pdf", "ua", null, "application/pdf", 10);
        assertTrue(enqueuedHeaders(1).isEmpty());
    }

    private static WebChromeClient.FileChooserParams params(final String... accept) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return accept; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    @Test
    public void chooserOffersTypesAndCameraAndAnswersThePage() throws Exception {
        final Uri[][] answers = new Uri[2][];
        assertTrue(chrome.onShowFileChooser(activity.webView, value -> answers[0] = value, params(".pdf,image/*")));
        assertEquals(4, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        activity.onRequestPermissionsResult(4, new String[] {Manifest.permission.CAMERA}, new int[] {-1});
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNull(started.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));
        activity = StartTest.start(); // the direct call above left the first activity's request open
        chrome = shadowOf(activity.webView).getWebChromeClient();
        chrome.onShowFileChooser(activity.webView, value -> answers[0] = value, params(".pdf,image/*"));
        assertEquals(4, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(4, new String[] {Manifest.permission.CAMERA}, new int[] {0});
        started = shadowOf(activity).getNextStartedActivityForResult();
        Intent pick = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertArrayEquals(new String[] {"application/pdf", "image/*"}, pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        Intent camera = (Intent) started.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = activity.getContentResolver().openOutputStream(photo)) {
            out.write(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF});
        }
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] {photo}, answers[0]);

        chrome.onShowFileChooser(activity.webView, value -> answers[1] = value, params("application/pdf"));
        started = shadowOf(activity).getNextStartedActivityForResult();
        assertNull(started.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertNull(answers[1]);
    }

    private static final class Request extends PermissionRequest {
        private final String origin;
        String[] granted;
        boolean denied;

        Request(String origin) {
            this.origin = origin;
        }

        public Uri getOrigin() { return Uri.parse(origin); }
        public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE, RESOURCE_PROTECTED_MEDIA_ID}; }
        public void grant(String[] resources) { granted = resources; }
        public void deny() { denied = true; }
    }

    @Test
    public void cameraIsGrantedToInternalOriginsOnly() {
        Request internal = new Request("https://cloud-primary.example/");
        chrome.onPermissionRequest(internal);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.CAMERA}, new int[] {0});
        assertArrayEquals(new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE}, internal.granted);

        Request outside = new Request("https://evil.example/");
        chrome.onPermissionRequest(outside);
        assertTrue(outside.denied);
        assertNull(outside.granted);
    }

    @Test
    public void pageDialogsShowCleanTextAndAnswerByButton() {
        final boolean[] confirmed = new boolean[1];
        chrome.onJsAlert(activity.webView, "", "Готово\u0007\u0000!", new JsResult(r -> confirmed[0] = r.getResult()));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Готово!", shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JsResult declined = new JsResult(r -> { });
        chrome.onJsConfirm(activity.webView, "", "Удалить?", declined);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(confirmed[0]);
        assertTrue(shadowOf(declined).wasCancelled());
    }
}
