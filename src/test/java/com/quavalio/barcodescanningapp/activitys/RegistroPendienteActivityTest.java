/*
 * Fills ApiConfig's two pending lists with ten clockings, saves them with PendingXmlWriter, and
 * drives RegistroPendienteActivity through them. The "sinLogin" tab lists the 2 no-login records,
 * and discarding all empties it and hides the menu. The with-login tab lists 8, and deleting row 3
 * leaves 7. Reloading through XmlStore confirms that both changes reached the file. Sending goes
 * to the Stub server in two batches; the list then becomes ServerResultsAdapter with seven rows,
 * red for the two rejected ones, and only those two stay pending. Finally, hand-set responses
 * whose second batch lacks the list make processFichajesResponses close the dialog, show the
 * server-unavailable toast and keep the file as it was.
 */
package com.quavalio.barcodescanningapp.activitys;

import adapters.*;
import android.app.AlertDialog;
import android.content.*;
import android.graphics.Color;
import android.view.View;
import android.widget.*;
import app.attendance.*;
import app.model.*;
import app.testing.Stub;
import com.quavalio.barcodescanningapp.R;
import java.util.Date;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The pending records screen: both tabs, delete one, discard all, send all in batches. */
@RunWith(RobolectricTestRunner.class)
public class RegistroPendienteActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Stub.resetState();
        Stub.start();
    }

    @After
    public void tearDown() {
        Stub.stop();
    }

    /** A clocking of a RUN (has "-"), a plate (digit first) or a NO code, minutes from now. */
    private static ScanRecord rec(String code, String cid, String action, int minutes) {
        ScanRecord r = new ScanRecord();
        // The code's form picks the field. "12345678-9" has a hyphen and becomes run, "1234ABC"
        // starts with a digit and becomes codMaquinaria, and "NO1234567" becomes codTrabajador. An
        // empty code throws at charAt(0).
        if (code.contains("-")) r.run = code;
        else if (Character.isDigit(code.charAt(0))) r.codMaquinaria = code;
        else r.codTrabajador = code;
        r.contractId = cid;
        r.action = action;
        // The multiplication uses a long constant, so it is done in long. Negative minutes give
        // past times, for example -90 gives 90 minutes ago.
        Date when = new Date(System.currentTimeMillis() + minutes * 60000L);
        // Only the time that matches the action is set, and the other one is left unset.
        if ("entrada".equals(action)) r.entryTime = when; else r.exitTime = when;
        return r;
    }

    /** Answers the latest dialog with its positive button after checking its message. */
    static void accept(String message) {
        // Throws NullPointerException if no dialog has been shown. A wrong message fails before
        // the button is pressed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the positive button posted, so the list and file changes are in place when the
        // caller checks them.
        ShadowLooper.idleMainLooper();
    }

    private static TextView cell(RegistroPendienteActivity screen, int row, int id) {
        // A new row is built with no recycled view, so it shows the adapter's data at the moment
        // of the call.
        return screen.getListAdapter().getView(row, null, screen.getListView()).findViewById(id);
    }

    private static String codes() {
        StringBuilder out = new StringBuilder();
        // Writes the three code fields and the action of each record, separated by spaces, and
        // drops the trailing space.
        for (ScanRecord r : ApiConfig.pendingWithSession) out.append(r.codMaquinaria).append(r.codTrabajador).append(r.run).append(r.action).append(' ');
        return out.toString().trim();
    }

    @Test
    public void listsDeletesDiscardsAndSendsInBatches() throws Exception {
        Stub.login();
        // The test's data is two no-login records and eight with-login records, in this order.
        ApiConfig.pendingNoSession.add(rec("NO1111111", "20", "entrada", -90));
        ApiConfig.pendingNoSession.add(rec("9012GHI", "10", "entrada", -90));
        ApiConfig.pendingWithSession.add(rec("NO1234567", "10", "entrada", -120));
        ApiConfig.pendingWithSession.add(rec("1234ABC", "10", "entrada", -120));
        ApiConfig.pendingWithSession.add(rec("5678DEF", "20", "salida", -110));    // exit without entry
        ApiConfig.pendingWithSession.add(rec("NO7654321", "20", "entrada", -100)); // deleted below
        ApiConfig.pendingWithSession.add(rec("NO9999999", "10", "entrada", -100)); // unknown code
        ApiConfig.pendingWithSession.add(rec("12345678-9", "", "entrada", -100));
        ApiConfig.pendingWithSession.add(rec("NO7654321", "20", "entrada", -90));
        ApiConfig.pendingWithSession.add(rec("NO1234567", "10", "salida", -60));   // only after batch 1
        PendingXmlWriter.savePending(app);                 // the screen loads them from the file

        Intent intent = new Intent(app, RegistroPendienteActivity.class).putExtra("mostrar", "sinLogin");
        RegistroPendienteActivity screen = Robolectric.buildActivity(RegistroPendienteActivity.class, intent).setup().get();
        assertTrue(screen.getListAdapter() instanceof PendingListAdapter);
        // The tab shows the two no-login records in the order they were added, so row 1 is the
        // second one, 9012GHI.
        assertEquals(2, screen.getListAdapter().getCount());
        assertEquals("9012GHI", cell(screen, 1, R.id.pendiente_codigo).getText().toString());
        // The handler is called directly with a null view, as a click would call it.
        screen.confirmarDescartarTodo(null);
        accept(screen.getString(R.string.confirmar_descartar_todo));
        assertEquals(0, screen.getListAdapter().getCount());
        assertEquals(View.GONE, screen.findViewById(R.id.menu_registro).getVisibility());

        screen.findViewById(R.id.tabRegistrosPendientesConLogin).performClick();
        assertEquals(8, screen.getListAdapter().getCount());
        // Row 3 is the first of the two NO7654321 entries, after NO1234567, 1234ABC and 5678DEF.
        // The later one stays, as codes shows below.
        TextView delete = (TextView) cell(screen, 3, R.id.pendiente_codigo);
        assertEquals("NO7654321", delete.getText().toString());
        ((View) delete.getParent().getParent()).findViewById(R.id.pendiente_eliminar).performClick();
        accept(screen.getString(R.string.desea_eliminar_registro));
        assertEquals(7, screen.getListAdapter().getCount());
        // Reloads from the file to check what was saved, not just the in-memory lists.
        XmlStore.loadPendingRecords(app);                  // the file after discard and delete
        assertEquals(0, ApiConfig.pendingNoSession.size());
        assertEquals("NO1234567entrada 1234ABCentrada 5678DEFsalida NO9999999entrada 12345678-9entrada "
                + "NO7654321entrada NO1234567salida", codes());

        screen.findViewById(R.id.bEnviar).performClick();
        Stub.until(() -> screen.getListAdapter() instanceof ServerResultsAdapter);
        // The trailing comment on the last record expects it only after batch 1, so the worker's
        // entry and exit are sent in different batches.
        assertEquals(2, ApiConfig.pendingBatches.size());
        assertEquals(2, ApiConfig.serverResponses.size());
        ListAdapter results = screen.getListAdapter();
        // One result row for each of the seven records that were sent.
        assertEquals(7, results.getCount());
        String[] expected = {"Entrada registrada", "Entrada registrada", "Salida sin entrada registrada en la obra",
                "Trabajador no encontrado en la obra", "Entrada registrada", "Entrada registrada", "Salida registrada"};
        for (int i = 0; i < 7; i++) {
            TextView message = cell(screen, i, R.id.resultado_mensaje);
            assertEquals(expected[i], message.getText().toString());
            // Only the two rejected rows, 2 and 3, are drawn in red.
            assertEquals(i == 2 || i == 3, message.getCurrentTextColor() == Color.RED);
            // The date cell is a word, ": " and a day-month-year time with seconds.
            assertTrue(cell(screen, i, R.id.resultado_fecha).getText().toString().matches("\\w+: \\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        }
        // Only the two records the server rejected are left pending.
        assertEquals("5678DEFsalida NO9999999entrada", codes());
        // formatDate turns the ISO form into day-month-year followed by the time, as the expected
        // string shows.
        assertEquals("03-05-2024 15:04:05", AppUtils.formatDate("2024-05-03T15:04:05"));

        // The first batch now holds one answer with an empty error, and the second answer is an
        // object without resultadosFichajes.
        ApiConfig.serverResponses.set(0, "{\"resultadosFichajes\":[{\"codContrata\":\"C\",\"codObra\":\"O\","
                + "\"descObra\":\"D\",\"error\":\"\",\"est\":\"E\",\"idItem\":\"0\",\"info\":\"\"}]}");
        ApiConfig.serverResponses.set(1, "{}");           // a later batch whose answer lacks its list
        // A progress dialog is set so the call below has one to close.
        screen.progressDialog = android.app.ProgressDialog.show(screen, "", "");
        screen.processFichajesResponses();
        ShadowLooper.idleMainLooper();
        assertFalse(screen.progressDialog.isShowing());
        assertEquals(screen.getString(R.string.servidor_no_disponible), ShadowToast.getTextOfLatestToast());
        Stub.resetState();
        // The lists are reloaded from the file, so the check reads what is stored on disk.
        XmlStore.loadPendingRecords(app);
        assertEquals("5678DEFsalida NO9999999entrada", codes());
    }
}
