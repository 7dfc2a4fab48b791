package ru.selmevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static AsarAndroidBridge bridge(MainActivity activity) {
        return (AsarAndroidBridge) shadowOf(activity.webView).getJavascriptInterface("AsarAndroid");
    }

    @Test
    public void launcherOpensThePanelWithTheBridge() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("ru.selmevik.app");
        assertNotNull(launch);
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        assertEquals(MainActivity.class.getName(), info.activityInfo.name);

        MainActivity activity = start();
        ShadowWebView web = shadowOf(activity.webView);
        assertEquals("https://cloud-primary.example/?embed=1", web.getLastLoadedUrl());
        assertNotNull(bridge(activity));

        web.getWebViewClient().onPageFinished(activity.webView, web.getLastLoadedUrl());
        assertTrue(web.getLastEvaluatedJavascript().endsWith(
                "})(" + AsarSecurityUtils.jsStringLiteral(activity.bridgeNonce) + ");\n"));
    }

    @Test
    public void syncThemeNeedsTheNonceAndIsKeptForTheNextStart() {
        MainActivity activity = start();
        int before = activity.getWindow().getStatusBarColor();
        bridge(activity).syncTheme("wrong", "#ffffff", true);
        assertEquals(before, activity.getWindow().getStatusBarColor());

        bridge(activity).syncTheme(activity.bridgeNonce, "#ffffff", true);
        assertEquals(0xFFFFFFFF, activity.getWindow().getStatusBarColor());
        assertEquals(0xFFFFFFFF, activity.getWindow().getNavigationBarColor());

        MainActivity next = start();
        assertEquals(AsarSecurityUtils.LIGHT_BG_COLOR,
                ((ColorDrawable) next.getWindow().getDecorView().getBackground()).getColor());
    }

    @Test
    public void notifyErrorShowsTheCappedMessage() {
        MainActivity activity = start();
        bridge(activity).notifyError(activity.bridgeNonce, "Ошибка\u0000 чтения");
        assertEquals("Ошибка чтения", ShadowToast.getTextOfLatestToast());
    }
}
