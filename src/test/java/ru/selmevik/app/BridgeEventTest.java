/*
 * Starts a MainActivity for each test and posts events through its JavaScript bridge, as the page
 * would. Effects are read back through Robolectric shadows: vibration length, started intents, the
 * window title, the connection dialog and the URL loaded into the WebView. Because setUp starts a
 * fresh activity each time, the bridge and nonce always belong to the instance under test.
 */
package ru.selmevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.widget.EditText;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BridgeEventTest {

    private MainActivity activity;
    private AsarAndroidBridge bridge;

    @Before
    public void setUp() {
        activity = StartTest.start();
        bridge = StartTest.bridge(activity);
    }

    /**
     * Always sends the activity's current nonce, so only the explicit "wrong" call checks nonce
     * rejection.
     */
    private void post(String type, String payload) {
        bridge.postBridgeEvent(activity.bridgeNonce, type, payload);
    }

    /**
     * Removes and returns the oldest recorded start, so each call consumes one intent and yields
     * null when none is left.
     */
    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Reports the duration of the most recent vibration only, not a running total.
     */
    private long vibrated() {
        return shadowOf((Vibrator) activity.getSystemService(Vibrator.class)).getMilliseconds();
    }

    @Test
    public void hapticLengthFollowsTheStyle() {
        // light gives 10 ms and heavy gives 40 ms; answer_done with an empty payload gives 20 ms.
        post("haptic", "{\"style\":\"light\"}");
        assertEquals(10, vibrated());
        post("haptic", "{\"style\":\"heavy\"}");
        assertEquals(40, vibrated());
        post("answer_done", "");
        assertEquals(20, vibrated());
    }

    @Test
    public void wrongNonceUnknownTypeOrBadJsonDoNothing() {
        // Each post fails for a different reason: a wrong nonce, an unlisted type, a negative
        // count and truncated JSON. None of them may vibrate, start anything or put a count in the
        // title.
        bridge.postBridgeEvent("wrong", "unread_count", "{\"count\":3}");
        post("navigate", "{\"url\":\"https://x.example/\"}");
        post("unread_count", "{\"count\":-1}");
        post("open_external", "{\"url\":\"https://x.example/\"");
        assertEquals(0, vibrated());
        assertNull(nextStarted());
        assertFalse(activity.getTitle().toString().contains("("));
    }

    @Test
    public void shareOpenExternalAndSettingsStartIntents() {
        // The chooser intent wraps the real share intent in EXTRA_INTENT. The shared text joins
        // the title and the https URL, and the text field is ignored.
        post("share", "{\"title\":\"Отчёт\",\"url\":\"https://x.example/r\",\"text\":\"t\"}");
        assertEquals("Отчёт\nhttps://x.example/r",
                nextStarted().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        // With only an http URL and no title, the trimmed text field is shared instead.
        post("share", "{\"url\":\"http://x.example/r\",\"text\":\" только текст \"}");
        assertEquals("только текст",
                nextStarted().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        // Blank text with no other fields starts nothing.
        post("share", "{\"text\":\"  \"}");
        assertNull(nextStarted());

        post("open_external", "{\"url\":\"https://docs.example/a\"}");
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://docs.example/a", view.getDataString());
        // Plain http to a non-local host is refused.
        post("open_external", "{\"url\":\"http://docs.example/a\"}");
        assertNull(nextStarted());

        post("open_settings", "{}");
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The app's details page is addressed by a package: URI for this application.
        assertEquals("package:ru.selmevik.app", settings.getDataString());
    }

    @Test
    public void readyAndUnreadCountReachTheActivity() {
        // ready accepts a null payload.
        post("ready", null);
        assertTrue(activity.appStarted);
        post("unread_count", "{\"count\":7}");
        // A positive count is appended to the title in parentheses, and zero restores the bare
        // title.
        assertEquals("ASAR (7)", activity.getTitle().toString());
        post("unread_count", "{\"count\":0}");
        assertEquals("ASAR", activity.getTitle().toString());
    }

    /**
     * Opens the connection dialog, types the address into its EditText and presses save. It then
     * drains the main looper so that posted work, such as a reload, has run before the caller
     * asserts.
     */
    private AlertDialog saveInConnectionDialog(String address) {
        post("open_connection", "{}");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(address);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void connectionDialogKeepsBadAddressesAndSavesGoodOnes() {
        // An empty address keeps the dialog open on the current server label and shows an error
        // toast. The ftp address is refused in the same way, so the default page stays loaded.
        AlertDialog dialog = saveInConnectionDialog("");
        assertEquals("Облако ASAR (cloud-primary.example) ✓", shadowOf(dialog).getMessage().toString());
        assertEquals("Адрес сервера указан неверно", ShadowToast.getTextOfLatestToast());
        saveInConnectionDialog("ftp://files.example");
        assertEquals("https://cloud-primary.example/?embed=1", shadowOf(activity.webView).getLastLoadedUrl());

        // A valid https address is saved with a trailing slash and embed=1 added. A newly started
        // activity loads it as well, so the choice persists beyond one activity.
        saveInConnectionDialog("https://panel.example.org");
        assertEquals("https://panel.example.org/?embed=1", shadowOf(activity.webView).getLastLoadedUrl());
        MainActivity next = StartTest.start();
        assertEquals("https://panel.example.org/?embed=1", shadowOf(next.webView).getLastLoadedUrl());
    }
}
