/*
 * Tests the settings screen against the Stub server after Sesion.start() logs in: picking a site
 * from a two-entry list, the refusal in offline mode, and the persistence of the front-camera and
 * flash checkboxes. open() waits until the site list and the default-site header have loaded
 * before any assertion. The tests set both the "PreferenciasQuavalio" preferences and ApiConfig
 * statics, because the code under test reads both.
 */
package com.quavalio.barcodescanningapp.activitys;

import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.ListView;
import android.view.*;

import com.quavalio.barcodescanningapp.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.model.ApiConfig;
import app.testing.Stub;

import static com.quavalio.barcodescanningapp.activitys.Sesion.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ConfiguracionActivityTest {

    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        start();
        // ApiConfig fields are static and outlive each test in the same JVM, so they are reset
        // here.
        ApiConfig.frontCam = false;
        ApiConfig.flashOn = false;
        prefs = prefs();
    }

    @After
    public void tearDown() {
        Stub.stop();
    }

    private static ConfiguracionActivity open() throws Exception {
        ConfiguracionActivity a = Robolectric.buildActivity(ConfiguracionActivity.class).setup().get();
        ListView list = a.findViewById(R.id.list);
        // The list loads asynchronously; waiting for exactly two rows and a non-empty description
        // keeps the assertions from racing the loading.
        Stub.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2 && !text(a, R.id.item_descripcion_obra).isEmpty());
        assertTrue(shown(a, R.id.obraPorDefecto));
        return a;
    }

    @Test
    public void tappingAnotherSiteAssignsItAndClearsTheLocalCopy() throws Exception {
        // A cached photo and the local-database flag, set in both preferences and ApiConfig, mimic
        // an existing local copy that changing site must wipe.
        File photo = new File(Stub.filesDir(), "images/foto_NO1234567.jpg");
        photo.getParentFile().mkdirs();
        assertTrue(photo.createNewFile());
        prefs.edit().putBoolean("usarBaseDatosLocal", true).commit();
        ApiConfig.useLocalDatabase = true;

        ConfiguracionActivity a = open();
        assertEquals("OB-2024-001 - P2800000A", text(a, R.id.item_codigo_obra_y_cif));
        assertEquals("Edificio de 40 viviendas en Valdebebas", text(a, R.id.item_descripcion_obra));
        ListView list = a.findViewById(R.id.list);
        // Row 1 is the second site; the click passes position 1 and id 1.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("OB-2024-002 - P4600000B", text(row, R.id.item_codigo_obra_y_cif));

        list.performItemClick(row, 1, 1);
        // The assignment goes through the server, so the header changes only after its answer.
        Stub.until(() -> text(a, R.id.item_codigo_obra_y_cif).equals("OB-2024-002 - P4600000B"));
        assertEquals("Nave logística en el puerto de Sagunto", text(a, R.id.item_descripcion_obra));
        assertEquals("2", ApiConfig.workOrderId);
        assertFalse(photo.exists());
        // The preference default here is true, so this passes only if the key was actually written
        // as false.
        assertFalse(ApiConfig.useLocalDatabase || prefs.getBoolean("usarBaseDatosLocal", true));

        // the stand-in now gives site 2 as this device's default
        assertEquals("OB-2024-002 - P4600000B", text(open(), R.id.item_codigo_obra_y_cif));
    }

    @Test
    public void offlineModeDoesNotLoadTheSiteList() throws Exception {
        // With offline mode forced and online mode off, the screen must refuse to load sites.
        ApiConfig.forcedOfflineMode = true;             // "Entrar en modo offline" on the login screen
        ApiConfig.onlineMode = false;
        ConfiguracionActivity a = Robolectric.buildActivity(ConfiguracionActivity.class).setup().get();
        // Runs the posted work so that the toast has been shown before it is read.
        ShadowLooper.idleMainLooper();
        assertEquals(a.getString(R.string.cambio_obras_desactivado), ShadowToast.getTextOfLatestToast());
        assertNull(((ListView) a.findViewById(R.id.list)).getAdapter());
    }

    @Test
    public void deviceIdAndCameraTogglesKeptAcrossRestarts() throws Exception {
        ConfiguracionActivity a = open();
        assertEquals(Stub.DEVICE, text(a, R.id.idDispositivo));
        CheckBox cam = a.findViewById(R.id.usarCamaraFlontal), flash = a.findViewById(R.id.usarFlash);
        assertFalse(cam.isChecked() || flash.isChecked());
        cam.performClick();
        flash.performClick();
        // Each click stores its preference at once.
        assertTrue(prefs.getBoolean("frontalCam", false) && prefs.getBoolean("flashActivo", false));

        // a restart: the settings are back in ApiConfig once MainActivity has read them
        ApiConfig.frontCam = false;
        // Both statics are cleared first, so only MainActivity's read can set them back to true.
        ApiConfig.flashOn = false;
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(ApiConfig.frontCam && ApiConfig.flashOn);
        // The reopened screen must initialise both checkboxes from the stored values.
        ConfiguracionActivity again = open();
        assertTrue(((CheckBox) again.findViewById(R.id.usarCamaraFlontal)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.usarFlash)).isChecked());
    }
}
