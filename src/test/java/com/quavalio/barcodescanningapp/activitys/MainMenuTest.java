/*
 * Checks MainActivity on a device where only ANDROID_ID is set and no Stub server is started. The
 * scan buttons are replaced by the download area, whose second child opens a VIEW intent with the
 * package in its "id" parameter. The menu toggles after the animation time has passed, the site
 * info panel toggles along with its arrow drawable, and the FAQ and about entries start their
 * screens. After Stub.device and a pause/resume, the scan buttons come back. shown, nextStarted,
 * text, resId and app come from the static import of Sesion.
 */
package com.quavalio.barcodescanningapp.activitys;

import android.Manifest;
import android.content.Intent;
import android.provider.Settings;
import android.widget.ImageView;
import android.view.*;

import com.quavalio.barcodescanningapp.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import app.testing.Stub;

import static com.quavalio.barcodescanningapp.activitys.Sesion.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    /** A device without Play services: only its id is set (the stand-in is not needed here). */
    @Before
    public void setUp() {
        Stub.resetState();
        // ANDROID_ID is written into the secure settings before any activity is built, so the
        // activity reads Stub.DEVICE as its id.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, Stub.DEVICE);
    }

    private static void animate(MainActivity a) {
        // Runs everything posted in the next 800 ms of virtual time, so the menu animation can
        // finish before its visibility and height are read.
        shadowOf(a.getMainLooper()).idleFor(Duration.ofMillis(800));
    }

    @Test
    public void menuInfoPanelAboutAndLinksOnADeviceWithoutPlayServices() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        // The only permission requested at startup is the camera.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(a).getLastRequestedPermission().requestedPermissions);

        // without Play services the scan buttons give way to the download notice and its Play link
        assertTrue(shown(a, R.id.zonaBtnDescarga) && !shown(a, R.id.zonaBtnScan));
        ((ViewGroup) a.findViewById(R.id.zonaBtnDescarga)).getChildAt(1).performClick();
        Intent play = nextStarted();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        // The store link names the package through the "id" query parameter of its data URI.
        assertEquals("com.google.android.gms", play.getData().getQueryParameter("id"));

        // the menu slides open, then shut
        View menu = a.findViewById(R.id.appmenu);
        a.findViewById(R.id.buttonMenu).performClick();
        animate(a);
        // The height check, together with VISIBLE, proves the menu was laid out open and was not
        // only flagged visible.
        assertTrue(menu.getVisibility() == View.VISIBLE && menu.getHeight() > 0);
        a.findViewById(R.id.buttonMenu).performClick();
        animate(a);
        assertEquals(View.GONE, menu.getVisibility());

        // the site info panel and its arrow
        ImageView arrow = a.findViewById(R.id.openInfoProyectoImg);
        a.findViewById(R.id.openInfoProyecto).performClick();
        assertTrue(shown(a, R.id.infoProyecto));
        // The arrow's drawable resource follows the panel's state: up while it is open, down once
        // it is closed.
        assertEquals(R.drawable.arrow_up_white, resId(arrow.getDrawable()));
        a.findViewById(R.id.openInfoProyecto).performClick();
        assertFalse(shown(a, R.id.infoProyecto));
        assertEquals(R.drawable.arrow_down_white, resId(arrow.getDrawable()));

        // FAQ and "about"
        a.findViewById(R.id.appPreguntas).performClick();
        Intent faq = nextStarted();
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertTrue(faq.getDataString().endsWith("/faq.htm"));
        a.findViewById(R.id.appacercade).performClick();
        Intent about = nextStarted();
        assertEquals(AcercaDeActivity.class.getName(), about.getComponent().getClassName());
        // Robolectric only records the intent, so the about screen is built from it by hand to
        // read its name and version fields.
        AcercaDeActivity acerca = Robolectric.buildActivity(AcercaDeActivity.class, about).setup().get();
        assertEquals("Fichajes de obra", text(acerca, R.id.acerca_de_nombre));
        assertEquals("Versión 1.0", text(acerca, R.id.acerca_de_version));

        // once Play services are installed the scan buttons are back
        Stub.device();
        // The scan and download areas are chosen again when the activity resumes, so the change
        // shows only after pause/resume.
        c.pause().resume();
        assertTrue(shown(a, R.id.zonaBtnScan) && !shown(a, R.id.zonaBtnDescarga));
    }
}
