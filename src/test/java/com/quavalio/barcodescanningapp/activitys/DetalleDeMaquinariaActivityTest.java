/*
 * Tests the machine detail screen, fed with answers from Sesion.machine(plate), for a fit machine,
 * for one that is under audit and not fit, and for answers that cannot be parsed. Sesion.clock
 * presses a clocking button (index 0 for entry, 1 for exit, as used here), waits for the given
 * text and returns the ScanActivity that replays the result. Text fields are checked straight
 * after setup.
 */
package com.quavalio.barcodescanningapp.activitys;

import android.content.Intent;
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
public class DetalleDeMaquinariaActivityTest {

    @Before
    public void setUp() throws Exception { start(); }

    @After
    public void tearDown() { Stub.stop(); }

    /** As ScanActivity.onMachineryDetailResponse starts it. */
    private static DetalleDeMaquinariaActivity open(String plate) throws Exception {
        // These extras match the ones ScanActivity sends, including the spelling of the origin,
        // which is the origin the clocking buttons are expected for.
        Intent i = new Intent(app(), DetalleDeMaquinariaActivity.class).putExtra("infoMaquinaria", machine(plate))
                .putExtra("matricula", plate).putExtra("origen", "BuscarMaquinariarActivity+ScanActivity");
        return Robolectric.buildActivity(DetalleDeMaquinariaActivity.class, i).setup().get();
    }

    @Test
    public void showsTheMachineAndClocksAnEntryThatTheScanScreenReplays() throws Exception {
        DetalleDeMaquinariaActivity a = open("1234ABC");
        assertEquals("Matrícula: 1234ABC", text(a, R.id.matricula));
        assertEquals("Descripción: Retroexcavadora mixta", text(a, R.id.descripcion));
        assertEquals("APTO", text(a, R.id.zonaApto));
        assertEquals("CIF: B12345678", text(a, R.id.cifContrata));
        ViewGroup docs = a.findViewById(R.id.documentos);
        assertEquals(2, docs.getChildCount());
        // innerText joins the texts of the row's children, so one string carries the title and
        // both dates.
        String first = ShadowView.innerText(docs.getChildAt(0));
        assertTrue(first, first.contains("Inspección técnica (ITV)") && first.contains("Fecha de caducidad: 10-01-2030 00:00:00")
                && first.contains("Fecha de subida: 10-01-2024 00:00:00"));
        // Traffic light of the first document row.
        assertEquals(R.drawable.semaforo_verde, light(a, 0));
        assertFalse(shown(a, R.id.enAuditoria));

        ScanActivity scan = clock(a, 0, "Entrada registrada");
        // The scan screen must show the machine header and hide the worker header.
        assertTrue(shown(scan, R.id.headerScanMaquinaria) && !shown(scan, R.id.headerScanTrabajador));
        assertEquals("Matrícula: 1234ABC", text(scan, R.id.matricula));
        assertTrue(shown(scan, R.id.fechaEntrada) && !shown(scan, R.id.errorTxt));
    }

    @Test
    public void machineUnderAuditAndAnExitWithoutEntry() throws Exception {
        DetalleDeMaquinariaActivity a = open("5678DEF");
        assertEquals("NO APTO", text(a, R.id.zonaApto));
        assertTrue(shown(a, R.id.enAuditoria));
        assertTrue(ShadowView.innerText(a.findViewById(R.id.documentos)).contains("Observaciones: Falta firma del fabricante"));
        assertEquals(R.drawable.semaforo_rojo, light(a, 0));
        // The buttons are shown even for a machine that is not fit; the refusal comes from the
        // server when clocking.
        assertTrue(shown(a, R.id.botoneraFicharDetalle));

        // "fichar salida" with no entry: the server refuses it and the scan screen shows why
        ScanActivity scan = clock(a, 1, "Salida sin entrada");
        assertTrue(shown(scan, R.id.errorTxt));
        // The server's message is shown with an "ERROR: " prefix.
        assertEquals("ERROR: Salida sin entrada registrada en la obra", text(scan, R.id.errorTxt));
    }

    @Test
    public void anUnusableAnswerLeavesNoClockButtons() {
        // An HTML error page, an empty body and an empty JSON array must each hide the buttons and
        // show the format-error toast.
        for (String answer : new String[]{"<html>Error 500</html>", "", "[]"}) {
            Intent i = new Intent(app(), DetalleDeMaquinariaActivity.class).putExtra("infoMaquinaria", answer)
                    .putExtra("matricula", "1234ABC").putExtra("origen", "BuscarMaquinariarActivity+ScanActivity");
            DetalleDeMaquinariaActivity a = Robolectric.buildActivity(DetalleDeMaquinariaActivity.class, i).setup().get();
            assertFalse(answer, shown(a, R.id.botoneraFicharDetalle));
            assertEquals(a.getString(R.string.error_servidor_formato_respuesta), ShadowToast.getTextOfLatestToast());
        }
    }
}
