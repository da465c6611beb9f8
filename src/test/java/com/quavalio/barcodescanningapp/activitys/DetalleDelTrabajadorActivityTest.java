/*
 * Tests the worker detail screen, fed with answers from Sesion.worker(code). It covers a fit
 * worker with icons, photo, documents, tabs and an entry clock; a denied worker opened from the
 * scanner; a worker whose exit date has passed; and answers that cannot be parsed. Text fields are
 * asserted right after setup, while icons, the photo and the exit-date toast arrive later and are
 * polled with Stub.until. The origin extra decides whether clocking buttons may appear: none with
 * "ScanActivity", as the denied case shows.
 */
package com.quavalio.barcodescanningapp.activitys;

import android.content.Intent;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.view.*;

import com.quavalio.barcodescanningapp.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import app.testing.Stub;

import static com.quavalio.barcodescanningapp.activitys.Sesion.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DetalleDelTrabajadorActivityTest {

    @Before
    public void setUp() throws Exception { start(); }

    @After
    public void tearDown() { Stub.stop(); }

    /**
     * The origin is passed through unchanged, so each test chooses the entry path it needs.
     */
    private static DetalleDelTrabajadorActivity open(String code, String origen) throws Exception {
        Intent i = new Intent(app(), DetalleDelTrabajadorActivity.class)
                .putExtra("infoTrabajador", worker(code)).putExtra("origen", origen);
        return Robolectric.buildActivity(DetalleDelTrabajadorActivity.class, i).setup().get();
    }

    private static int icons(DetalleDelTrabajadorActivity a, int grid) {
        // Each downloaded icon adds one child, so the child count is the number of icons loaded so
        // far.
        return ((GridLayout) a.findViewById(grid)).getChildCount();
    }

    @Test
    public void showsTheWorkerAndClocksAnEntryThatTheScanScreenReplays() throws Exception {
        DetalleDelTrabajadorActivity a = open("NO1234567", "BuscarTrabajadorActivity+ScanActivity");
        assertEquals("Nombre: Juan García López", text(a, R.id.nombre_y_apellidos));
        assertEquals("DNI: NO1234567", text(a, R.id.dni));
        assertEquals("PERMITIDO", text(a, R.id.accesoObra));
        assertEquals("APTO", text(a, R.id.zonaApto));
        // The status light is compared by the resource id its drawable was created from.
        assertEquals(R.drawable.semaforo_verde, resId(((ImageView) a.findViewById(R.id.estado)).getDrawable()));

        // EPIs, machine permits, trades and risks: icons downloaded from the stand-in's /iconos/
        Stub.until(() -> icons(a, R.id.epis) == 2 && icons(a, R.id.maquinariaAutorizada) == 1 && icons(a, R.id.oficios) == 1
                && icons(a, R.id.oficiosObra) == 1 && icons(a, R.id.riesgosTrabajador) == 1);
        // the photo needs the bearer token: it replaces the default picture only if the stand-in sent it
        ImageView photo = a.findViewById(R.id.foto);
        // Waits until the photo drawable is no longer the default picture.
        Stub.until(() -> resId(photo.getDrawable()) != R.drawable.default_profile);

        // documents with their dates; their traffic lights come half a second later
        ViewGroup docs = a.findViewById(R.id.documentos);
        // Two document rows, each with its name and dates.
        assertEquals(2, docs.getChildCount());
        String first = ShadowView.innerText(docs.getChildAt(0));
        assertTrue(first, first.contains("Curso PRL 20 horas")
                && first.contains("Fecha de caducidad: 10-02-2029 00:00:00") && first.contains("Fecha de subida: 10-02-2024 00:00:00"));
        assertEquals(R.drawable.semaforo_verde, light(a, 0));
        assertFalse(shown(a, R.id.enVigilanciaEspecial));

        // the two tabs, and the CIF rows shown on tap
        a.findViewById(R.id.btnExpediente).performClick();
        // The two tabs switch which zone is visible.
        assertTrue(shown(a, R.id.zonaExpediente) && !shown(a, R.id.zonaTrabajador));
        assertFalse(shown(a, R.id.cifObra));
        ((View) a.findViewById(R.id.cifObra).getParent()).performClick();
        assertTrue(shown(a, R.id.cifObra) && !shown(a, R.id.cifEmpresa));
        assertEquals("P2800000A", text(a, R.id.cifObra));
        a.findViewById(R.id.btnTrabajador).performClick();
        assertTrue(shown(a, R.id.zonaTrabajador) && !shown(a, R.id.zonaExpediente));

        // "fichar entrada": ClockInTask, then the scan screen replays the result
        ScanActivity scan = clock(a, 0, "Entrada registrada");
        // The scan screen replays the clock with the worker's name.
        assertEquals("Nombre: Juan García López", text(scan, R.id.nombreTrabajador));
        assertTrue(shown(scan, R.id.fechaEntrada) && !shown(scan, R.id.errorTxt));
    }

    @Test
    public void deniedWorkerAndPassedExitDateAndScanOrigin() throws Exception {
        // access denied and not fit, under special surveillance; from the scanner: no clocking buttons
        DetalleDelTrabajadorActivity denied = open("NO1111111", "ScanActivity");
        // Denied access and unfit status are shown in text and with the red light.
        assertEquals("DENEGADO", text(denied, R.id.accesoObra));
        assertEquals("NO APTO", text(denied, R.id.zonaApto));
        assertEquals(R.drawable.semaforo_rojo, resId(((ImageView) denied.findViewById(R.id.estado)).getDrawable()));
        assertTrue(shown(denied, R.id.enVigilanciaEspecial) && !shown(denied, R.id.enAuditoria));
        assertTrue(ShadowView.innerText(denied.findViewById(R.id.documentos)).contains("Observaciones: Documento ilegible"));
        // Opened from the scanner alone, the screen offers no clocking.
        assertFalse(shown(denied, R.id.botoneraFicharDetalle));

        // the server says the exit date has passed: no clocking from here, and the user is told
        DetalleDelTrabajadorActivity gone = open("NO3333333", "BuscarTrabajadorActivity+ScanActivity");
        assertFalse(shown(gone, R.id.botoneraFicharDetalle));
        // The server's refusal arrives after setup, so the test polls for the toast.
        Stub.until(() -> "La fecha de salida ya está informada en el sistema".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void anUnusableAnswerLeavesNoClockButtons() {
        // The same three unusable shapes as for machines; here only the hidden buttons are
        // checked.
        for (String answer : new String[]{"<html>Error 500</html>", "", "[]"}) {
            Intent i = new Intent(app(), DetalleDelTrabajadorActivity.class).putExtra("infoTrabajador", answer)
                    .putExtra("origen", "BuscarTrabajadorActivity+ScanActivity");
            DetalleDelTrabajadorActivity a = Robolectric.buildActivity(DetalleDelTrabajadorActivity.class, i).setup().get();
            assertFalse(answer, shown(a, R.id.botoneraFicharDetalle));
        }
    }
}
