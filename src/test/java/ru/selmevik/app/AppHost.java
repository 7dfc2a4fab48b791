/*
 * Boots the package's launcher activity under Robolectric and reports what it did. It resolves the
 * launch intent through the package manager, loads the resolved class by reflection and drives it
 * through setup. It then prints the URL the WebView loaded and whether the AsarAndroid JavaScript
 * interface is attached.
 */
package ru.selmevik.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host here, Android under Robolectric: `mvn -B test -Dtest=AppHost`.
 * Not part of the test suite (Surefire picks only *Test classes by default).
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void launch() throws Exception {
        // The launcher intent is looked up rather than naming an activity, so the manifest decides
        // what starts.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // resolveActivity returns null when nothing matches, and the next line would then throw a
        // NullPointerException.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        System.out.println("Launcher activity: " + info.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        // setup() runs create, start, post-create, resume and visible, so any page load issued
        // during creation has already happened.
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        // The cast assumes the launcher is MainActivity; any other launcher class throws
        // ClassCastException here.
        WebView webView = ((MainActivity) activity).webView;
        System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("window.AsarAndroid registered: "
                + (shadowOf(webView).getJavascriptInterface("AsarAndroid") != null));
    }
}
