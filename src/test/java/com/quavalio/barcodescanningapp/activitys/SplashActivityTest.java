/*
 * Checks that the splash opens the login screen with origen "SplashActivity", and that the update
 * panel's link opens a store address. The handles helper registers a resolvable viewer for one
 * view address. With only the web address resolvable, a tap opens the web page. Once a market:
 * handler is also registered, the same tap opens the market address instead.
 */
package com.quavalio.barcodescanningapp.activitys;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;

import com.quavalio.barcodescanningapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import app.testing.Stub;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Before
    public void setUp() {
        Stub.resetState();
    }

    private static ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    /** An app that opens the given address. */
    private static void handles(String uri) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        // The package name comes from the scheme, giving "viewer.https" and "viewer.market", so
        // the two registrations stay distinct.
        info.activityInfo.packageName = "viewer." + Uri.parse(uri).getScheme();
        info.activityInfo.name = "Viewer";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    @Test
    public void splashOpensLoginAndUpdateLinkFallsBackToWeb() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent login = app().getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("SplashActivity", login.getStringExtra("origen"));

        String id = splash.getPackageName();
        String web = "https://play.google.com/store/apps/details?id=" + id;
        // With checks on, startActivity throws for intents no registered activity resolves, so a
        // tap succeeds only for addresses passed to handles.
        app().checkActivities(true);
        handles(web);
        ViewGroup panel = splash.findViewById(R.id.panel_actualizar_app);
        // The panel's second child is the link; at this point only the web address resolves.
        panel.getChildAt(1).performClick();
        assertEquals(web, app().getNextStartedActivity().getDataString());

        handles("market://details?id=" + id);
        panel.getChildAt(1).performClick();
        assertEquals("market://details?id=" + id, app().getNextStartedActivity().getDataString());
    }
}
