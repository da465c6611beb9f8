/*
 * Robolectric tests of the AppUtils rules. One test covers how buildPendingBatches turns the
 * pending-record lists into JSON batches of at most recordsPerBatch items. The other covers how
 * scanned strings become worker, RUN and machine codes and ScanRecords. Each test starts from the
 * reset static state with the device set up.
 */
package app.attendance;

import android.content.Context;
import app.model.*;
import app.testing.Stub;
import java.util.Date;
import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import static org.junit.Assert.*;

/** The rules pending batches and scans rest on. */
@RunWith(RobolectricTestRunner.class)
public class AppUtilsRulesTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The two times are 3600000 ms, one hour, apart. The expected JSON formats them with
     * AppUtils.timestampFormat, so the assertions do not depend on the time zone.
     */
    private final Date in = new Date(1700000000000L), out = new Date(1700003600000L);

    @Before
    public void setUp() {
        Stub.resetState();
        Stub.device();
    }

    /**
     * Every record gets contract "10". An "entrada" record gets only the entry time, and any other
     * action gets only the exit time.
     */
    private ScanRecord rec(String worker, String run, String plate, String action) {
        ScanRecord r = new ScanRecord();
        r.codTrabajador = worker;
        r.run = run;
        r.codMaquinaria = plate;
        r.contractId = "10";
        r.action = action;
        if ("entrada".equals(action)) r.entryTime = in; else r.exitTime = out;
        return r;
    }

    private static JSONArray batch(int i) throws Exception {
        // This parses the stored batch string at index i and returns its "fichajes" array.
        return new JSONObject(ApiConfig.pendingBatches.get(i)).getJSONArray("fichajes");
    }

    @Test
    public void batchesSplitTheListAndNumberItemsInTheWholeList() throws Exception {
        ApiConfig.pendingWithSession.add(rec("NO1234567", "", "", "entrada"));
        ApiConfig.pendingWithSession.add(rec("", "", "1234ABC", "salida"));
        ApiConfig.pendingWithSession.add(rec("", "12345678-9", "", "entrada"));
        ApiConfig.pendingWithSession.add(rec("NO7654321", "", "", "salida"));
        ApiConfig.pendingWithSession.add(rec("NO1111111", "", "", "entrada"));
        ApiConfig.pendingNoSession.add(rec("NO3333333", "", "", "entrada"));
        // recordsPerBatch is static, so it is restored in finally. That way a failing call cannot
        // leave a batch size of 2 for other tests.
        int perBatch = ApiConfig.recordsPerBatch;
        ApiConfig.recordsPerBatch = 2;
        try {
            AppUtils.buildPendingBatches(app.getContentResolver(), null, false);
        } finally {
            ApiConfig.recordsPerBatch = perBatch;
        }
        // Five with-session records at 2 per batch give batches of 2, 2 and 1. The no-session
        // record is not part of this call.
        assertEquals(3, ApiConfig.pendingBatches.size());
        assertEquals(2, batch(0).length());
        assertEquals(2, batch(1).length());
        assertEquals(1, batch(2).length());
        String fin = AppUtils.timestampFormat.format(in), fout = AppUtils.timestampFormat.format(out);
        // The action is written in upper case, and empty run or plate fields are left out of the
        // item.
        assertEquals("{\"idItem\":\"0\",\"cid\":\"10\",\"codT\":\"NO1234567\",\"accion\":\"ENTRADA\",\"fecha\":\"" + fin + "\"}",
                batch(0).getJSONObject(0).toString());
        assertEquals("{\"idItem\":\"1\",\"cid\":\"10\",\"codM\":\"1234ABC\",\"accion\":\"SALIDA\",\"fecha\":\"" + fout + "\"}",
                batch(0).getJSONObject(1).toString());
        // A RUN record carries only run, accion and fecha, with no idItem or cid.
        assertEquals("{\"run\":\"12345678-9\",\"accion\":\"ENTRADA\",\"fecha\":\"" + fin + "\"}",
                batch(1).getJSONObject(0).toString());
        // This item sits fourth in the whole list (index 3), which shows that idItem counts
        // positions across all batches, not within one batch.
        assertEquals("3", batch(1).getJSONObject(1).getString("idItem"));
        assertEquals("4", batch(2).getJSONObject(0).getString("idItem"));

        // Passing true builds from the no-session list and replaces the earlier batches.
        AppUtils.buildPendingBatches(app.getContentResolver(), null, true);   // the no-session list
        assertEquals(1, ApiConfig.pendingBatches.size());
        assertEquals("NO3333333", batch(0).getJSONObject(0).getString("codT"));
    }

    @Test
    public void scansGiveCodesOfTheirKind() {
        // The NO code is "NO" followed by the scan's last seven digits. A bare seven-digit string
        // gives an empty code.
        assertEquals("NO1234567", AppUtils.extractNoCode("ABCDEFGHIJK1234567"));
        assertEquals("", AppUtils.extractNoCode("1234567"));
        assertTrue(AppUtils.isValidWorkerCode("NO1234567"));
        // A worker code needs an upper-case "NO" and exactly seven digits.
        assertFalse(AppUtils.isValidWorkerCode("no1234567") || AppUtils.isValidWorkerCode("NO123456"));
        String link = "https://docs.example/docstatus?RUN=12345678-9&type=CEDULA&serial=1";
        // The RUN comes from the RUN query parameter whether or not more parameters follow. A
        // space-padded 420-character string gives its trimmed content.
        assertEquals("12345678-9", AppUtils.extractRunCode(link));
        assertEquals("12345678-9", AppUtils.extractRunCode("https://docs.example/docstatus?RUN=12345678-9"));
        assertEquals("123456789", AppUtils.extractRunCode(String.format("%-420s", "123456789")));
        assertEquals("", AppUtils.extractRunCode("NO1234567"));

        // ApiConfig.entrada decides the action. Here it gives "entrada" and sets only entryTime,
        // while idC and estado fill contractId and accesoObra.
        ApiConfig.entrada = true;
        ScanRecord w = AppUtils.parseScan("{\"idC\":\"10\",\"codT\":\"NO1234567\",\"estado\":\"A\"}", false);
        assertEquals("TRABAJADOR NO1234567 10 A entrada", w.tipo + " " + w.codTrabajador + " " + w.contractId + " " + w.accesoObra + " " + w.action);
        assertTrue(w.entryTime != null && w.exitTime == null);
        // A codM key makes the record a machine, and est fills estado. The worker code is empty
        // rather than null.
        ScanRecord m = AppUtils.parseScan("{\"idC\":\"20\",\"codM\":\"5678DEF\",\"est\":\"R\"}", false);
        assertEquals("MAQUINARIA 5678DEF R ", m.tipo + " " + m.codMaquinaria + " " + m.estado + " " + m.codTrabajador);

        ApiConfig.entrada = false;
        ScanRecord r = AppUtils.parseScan(link, false);
        assertEquals("TRABAJADOR 12345678-9 salida", r.tipo + " " + r.run + " " + r.action);
        assertTrue(r.exitTime != null && r.entryTime == null);
        // A bare scan fills both codTrabajador and nif with the same NO code and leaves run empty.
        ScanRecord no = AppUtils.parseScan("ABCDEFGHIJK7654321", false);
        assertEquals("NO7654321 NO7654321 ", no.codTrabajador + " " + no.nif + " " + no.run);
        ScanRecord garbage = AppUtils.parseScan("hola", false);
        // Unreadable input gives empty strings, not nulls, which would have printed "null".
        assertEquals("", garbage.codTrabajador + garbage.codMaquinaria + garbage.run);
    }
}
