/*
 * Robolectric tests of the pending-records file. AppUtils.saveRecord and
 * PendingXmlWriter.savePending write the with-session and no-session lists.
 * XmlStore.loadPendingRecords, run directly or during MainActivity startup, fills them again in
 * order. A file that fails to load is kept aside instead of being overwritten.
 */
package app.attendance;

import android.content.Context;
import android.view.View;
import android.widget.TextView;
import app.model.*;
import app.testing.Stub;
import com.quavalio.barcodescanningapp.R;
import com.quavalio.barcodescanningapp.activitys.MainActivity;
import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import static org.junit.Assert.*;

/** Pending records kept in the encrypted registrosPendientes.xml across restarts. */
@RunWith(RobolectricTestRunner.class)
public class PendingStoreTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // resetState clears the token, the offline flags and both static lists, so each test
        // starts with nothing pending.
        Stub.resetState();
    }

    private static ScanRecord rec(String code, String action, Date when) {
        ScanRecord r = new ScanRecord();
        r.codTrabajador = code;
        r.action = action;
        if ("entrada".equals(action)) r.entryTime = when; else r.exitTime = when;
        return r;
    }

    /**
     * The text is returned only while its notice view is visible. Otherwise the result is "", so
     * one assertion checks both visibility and count.
     */
    private static String shown(MainActivity main, int notice, int text) {
        return main.findViewById(notice).getVisibility() == View.VISIBLE ? ((TextView) main.findViewById(text)).getText().toString() : "";
    }

    @Test
    public void pendingRecordsSurviveARestartInTheirOwnList() throws Exception {
        // With forced offline mode the record goes to the no-session list, as the later assertions
        // show.
        ApiConfig.forcedOfflineMode = true;   // no login: a record of the no-session list
        AppUtils.saveRecord(rec("NO7654321", "entrada", new Date()), app);
        ApiConfig.forcedOfflineMode = false;
        AppUtils.saveRecord(rec("NO1234567", "entrada", new Date()), app);
        AppUtils.saveRecord(rec("NO1234567", "salida", new Date()), app);

        // ISO-8859-1 maps every byte to one character, so the contains checks work on any content
        // and show that no markup or code is stored in plain text.
        String raw = new String(Files.readAllBytes(new File(app.getFilesDir(), "registrosPendientes.xml").toPath()), "ISO-8859-1");
        assertTrue(raw.length() > 0 && !raw.contains("xml") && !raw.contains("scannerInfo") && !raw.contains("NO1234567"));

        // The lists are emptied here, so the counts below can only come from the file MainActivity
        // loads at startup.
        Stub.resetState();                    // a new start of the app
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(2, ApiConfig.pendingWithSession.size());
        // The "salida" record comes back second, so save order is kept.
        assertEquals("salida", ApiConfig.pendingWithSession.get(1).action);
        assertEquals(1, ApiConfig.pendingNoSession.size());
        assertEquals("NO7654321", ApiConfig.pendingNoSession.get(0).codTrabajador);
        assertEquals("2 " + main.getString(R.string.txt_registros_pendientes_con_login),
                shown(main, R.id.notiRegistrosPendientesConLogin, R.id.txtRegistrosPendientesOfflineConLogin));
        assertEquals("1 " + main.getString(R.string.txt_registros_pendientes_sin_login),
                shown(main, R.id.notiRegistrosPendientesSinLogin, R.id.txtRegistrosPendientesOfflineSinLogin));
    }

    @Test
    public void everyFieldComesBackFromTheFile() throws Exception {
        // The millisecond parts check that times survive the round trip at full precision.
        Date in = new Date(1700000000123L), out = new Date(1700003600456L);
        // This record has no worker code, so loading has to derive its MAQUINARIA type from the
        // plate. As an exit record, its entryTime must come back null.
        ScanRecord machine = rec("", "salida", out);
        machine.contractId = "20";
        machine.codMaquinaria = "5678DEF";
        machine.nombreApellidos = "Grúa";
        machine.subcontratista = "Montajes Levante S.A.";
        machine.imagenUrl = "http://x/img.png";
        ScanRecord run = rec("", "entrada", in);
        run.run = "12345678-9";
        ApiConfig.pendingWithSession.add(machine);
        ApiConfig.pendingWithSession.add(run);
        ApiConfig.pendingNoSession.add(rec("NO1234567", "entrada", in));
        // Both lists are written in one call.
        PendingXmlWriter.savePending(app);

        Stub.resetState();
        XmlStore.loadPendingRecords(app);
        assertEquals(2, ApiConfig.pendingWithSession.size());
        ScanRecord m = ApiConfig.pendingWithSession.get(0);
        assertEquals("20 5678DEF MAQUINARIA Grúa Montajes Levante S.A. http://x/img.png salida null false",
                m.contractId + " " + m.codMaquinaria + " " + m.tipo + " " + m.nombreApellidos + " " + m.subcontratista
                        + " " + m.imagenUrl + " " + m.action + " " + m.entryTime + " " + m.sinLogin);
        assertEquals(out, m.exitTime);
        ScanRecord r = ApiConfig.pendingWithSession.get(1);
        assertEquals("TRABAJADOR 12345678-9 entrada null", r.tipo + " " + r.run + " " + r.action + " " + r.exitTime);
        assertEquals(in, r.entryTime);
        assertEquals(1, ApiConfig.pendingNoSession.size());
        ScanRecord n = ApiConfig.pendingNoSession.get(0);
        // The two spaces come from an empty run. sinLogin is true only for records from the
        // no-session list.
        assertEquals("NO1234567  true", n.codTrabajador + " " + n.run + " " + n.sinLogin);
    }

    @Test
    public void aFileThatCannotBeReadIsNotOverwritten() throws Exception {
        // These 32 bytes are not a file that loads.
        byte[] bad = new byte[32];
        File file = new File(app.getFilesDir(), "registrosPendientes.xml");
        Files.write(file.toPath(), bad);
        XmlStore.loadPendingRecords(app);
        // The save after the failed load must not replace the file. The original bytes are
        // expected, unchanged, under the ".ilegible" name.
        AppUtils.saveRecord(rec("NO1234567", "entrada", new Date()), app);
        assertArrayEquals(bad, Files.readAllBytes(new File(file.getPath() + ".ilegible").toPath()));
    }
}
