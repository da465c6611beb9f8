/*
 * Walks the offline-copy screen through download, update, failed update and delete, confirming
 * each action in the AlertDialog that the tap opens. It checks that the stored copies are not
 * plain JSON yet AppUtils can still read them, that five photos land in images/, and that the
 * local-database flag in ApiConfig and in preferences follows whether a copy exists. Progress is
 * polled with Stub.until, because each action answers asynchronously.
 */
package com.quavalio.barcodescanningapp.activitys;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.*;

import com.quavalio.barcodescanningapp.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;

import app.attendance.AppUtils;
import app.model.ApiConfig;
import app.testing.Stub;

import static com.quavalio.barcodescanningapp.activitys.Sesion.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class GestionBBDDofflineActivityTest {

    @Before
    public void setUp() throws Exception { start(); }

    @After
    public void tearDown() { Stub.stop(); }

    /** Answers "Sí" in the confirmation dialog the tap opened. */
    private static void yes() {
        // The latest dialog is the one the previous tap opened, so yes() must follow the tap
        // directly.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void downloadsUpdatesAndDeletesTheEncryptedLocalCopy() throws Exception {
        GestionBBDDofflineActivity a = Robolectric.buildActivity(GestionBBDDofflineActivity.class).setup().get();
        // Waits for the site header, showing that the screen has loaded before any button is used.
        Stub.until(() -> text(a, R.id.item_codigo_obra_y_cif).equals("OB-2024-001 - P2800000A"));
        assertTrue(shown(a, R.id.buttonDescargar) && !shown(a, R.id.textBaseDatosLocal));
        SharedPreferences prefs = prefs();
        File workers = new File(Stub.filesDir(), "copiaLocalTrabajadores.json");
        File machines = new File(Stub.filesDir(), "copiaLocalMaquinarias.json");
        File images = new File(Stub.filesDir(), "images");

        // download: workers with their photos, then machines
        a.findViewById(R.id.buttonDescargar).performClick();
        yes();
        Stub.until(() -> shown(a, R.id.textBaseDatosLocal));
        assertTrue(text(a, R.id.textBaseDatosLocal).startsWith("Última copia de la base de datos - "));
        assertTrue(shown(a, R.id.contenedor_bbdd_eliminar_actualizar) && !shown(a, R.id.buttonDescargar));
        assertTrue(ApiConfig.useLocalDatabase && prefs.getBoolean("usarBaseDatosLocal", false));
        // One photo per downloaded worker photo in the server's data, five in all.
        assertEquals(5, images.list().length);
        for (File copy : new File[]{workers, machines}) {
            String stored = new String(Files.readAllBytes(copy.toPath()), "ISO-8859-1");
            // The failure message names the file; a copy must neither start with "[" nor contain
            // field names, so it is stored encoded.
            assertFalse(copy + " is plain JSON", stored.startsWith("[") || stored.contains("matricula") || stored.contains("nifTrabajador"));
        }
        // the app reads its copies back
        assertEquals("María Pérez Ruiz", AppUtils.findLocalWorker("NO7654321", "20", app()).nombreApellidos);
        assertEquals("Grúa autopropulsada", AppUtils.findLocalMachine("5678def", app()).descripcionMaquinaria);

        // update: the copy is made again
        assertTrue(machines.delete());
        // Child 0 is update and child 1 is delete; the machines file is deleted first, so its
        // reappearance proves the update rewrote it.
        ViewGroup buttons = a.findViewById(R.id.contenedor_bbdd_eliminar_actualizar);
        buttons.getChildAt(0).performClick();
        yes();
        Stub.until(() -> machines.exists() && images.list().length == 5 && shown(a, R.id.textBaseDatosLocal));

        // an update that fails keeps the copy in use
        Stub.stop();
        // Records the toast count, so the wait below ends on the new failure toast and not on an
        // earlier one.
        int toasts = ShadowToast.shownToastCount();
        buttons.getChildAt(0).performClick();
        yes();
        Stub.until(() -> ShadowToast.shownToastCount() > toasts);
        // A failed update leaves the flag, the copy-date text and the photos as they were.
        assertTrue(ApiConfig.useLocalDatabase && prefs.getBoolean("usarBaseDatosLocal", false) && shown(a, R.id.textBaseDatosLocal));
        assertEquals(5, images.list().length);

        // delete
        buttons.getChildAt(1).performClick();
        yes();
        Stub.until(() -> shown(a, R.id.buttonDescargar));
        // Delete empties images/ but keeps the directory, since list() still returns an array.
        assertEquals(0, images.list().length);
        // The preference default is true, so this passes only if the flag was written as false.
        assertFalse(ApiConfig.useLocalDatabase || prefs.getBoolean("usarBaseDatosLocal", true));
        assertFalse(shown(a, R.id.textBaseDatosLocal));
    }
}
