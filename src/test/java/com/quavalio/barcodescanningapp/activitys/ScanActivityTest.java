/*
 * Tests ScanActivity by passing codes through CameraControllerTest.scan with its WORKER, NO_CODE,
 * RUN and MACHINE samples, and checking screens, toasts, intents and pending records. login starts
 * Stub's server and logs in. downloadLocalCopy posts the device id to two endpoints and saves the
 * replies as the worker and machine caches used offline. The tests cover: the entry and exit
 * buttons, online clockings including a stopped server, scanning for detail online and from the
 * local copy, the server's verdicts, the result buttons, and offline clockings kept in the pending
 * file. Before each later scan on the same screen a test sets ApiConfig.scanReady to true.
 */
package com.quavalio.barcodescanningapp.activitys;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavalio.barcodescanningapp.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Scanner;

import app.attendance.AppUtils;
import app.attendance.XmlStore;
import app.model.ApiConfig;
import app.testing.Stub;

import static barcodescanner.CameraControllerTest.MACHINE;
import static barcodescanner.CameraControllerTest.NO_CODE;
import static barcodescanner.CameraControllerTest.RUN;
import static barcodescanner.CameraControllerTest.WORKER;
import static barcodescanner.CameraControllerTest.scan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Stub.resetState();
        ShadowCamera.clearCameraInfo();
        ScanActivity.retryDelayMs = 0;
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // MediaInfo(100, 0) gives each sound a 100 ms length and no preparation delay, so playing
        // the scanner's sounds works under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    @After
    public void tearDown() {
        // Called after every test. Most of them start the server in login, and some stop it
        // earlier themselves.
        Stub.stop();
    }

    /** POSTs a body to the stand-in's API with the current token. */
    private static String post(String path, String json) throws Exception {
        // The path is added straight onto serverUrl, so the two must join into the endpoint's full
        // URL.
        HttpURLConnection c = (HttpURLConnection) new URL(ApiConfig.serverUrl + path).openConnection();
        c.setDoOutput(true);
        // Sends the token of the current session, so this only works after login.
        c.setRequestProperty("Authorization", "Bearer " + ApiConfig.getToken());
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            // The "\\A" delimiter reads the whole reply as one token. An empty body makes next
            // throw NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    private static void login() throws Exception {
        Stub.start();
        Stub.login();
    }

    /** The stand-in's site data, stored as the local copy. */
    private void downloadLocalCopy() throws Exception {
        // The body has the form {"request":{"idDispositivo":DEVICE}}.
        String device = "{\"request\":{\"idDispositivo\":\"" + Stub.DEVICE + "\"}}";
        // Each save returns a boolean, which is asserted, so a reply that cannot be stored fails
        // here.
        assertTrue(AppUtils.saveWorkerCache(post("bbdd/trabajadores", device), app));
        assertTrue(AppUtils.saveMachineCache(post("bbdd/maquinarias", device), app));
    }

    private static ScanActivity open(Intent intent) {
        return Robolectric.buildActivity(ScanActivity.class, intent).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private Intent nextScreen() throws Exception {
        Intent[] next = new Intent[1];
        // The assignment inside the condition keeps the intent it found, and the one-slot array
        // allows it to be written from the lambda.
        Stub.until(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void entryAndExitButtonsOpenTheScanScreenInThatMode() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup buttons = main.findViewById(R.id.zonaBtnScan);
        for (int i = 0; i < 2; i++) {
            // Empties the queue of started activities, so the intent read after the click is the
            // one this button started.
            while (shadowOf(app).getNextStartedActivity() != null) { }
            buttons.getChildAt(i).performClick();
            // The first button sets ApiConfig.entrada to true and the second to false.
            assertEquals(i == 0, ApiConfig.entrada);
            Intent next = shadowOf(app).getNextStartedActivity();
            assertEquals(ScanActivity.class.getName(), next.getComponent().getClassName());
            ScanActivity scan = open(next);
            // The scan screen shows only the button for its own mode.
            assertEquals(i == 0, shown(scan, R.id.btnEntrada));
            assertEquals(i == 1, shown(scan, R.id.btnSalida));
        }
    }

    @Test
    public void clocksInAndOutOnline() throws Exception {
        login();
        ScanActivity s = open(new Intent());
        scan(WORKER);
        Stub.until(() -> shown(s, R.id.modulo_info_scan_result));
        assertEquals("PERMITIDO", text(s, R.id.estadoScanTrabajador));
        // Checked with endsWith because the name follows a label prefix.
        assertTrue(text(s, R.id.nombreTrabajador).endsWith("Juan García López"));
        assertEquals("Edificio de 40 viviendas en Valdebebas", text(s, R.id.descripcionObra));
        assertEquals("Excavaciones del Norte S.L.", text(s, R.id.descripcionEmpresa));
        assertTrue(text(s, R.id.fechaEntrada).startsWith(s.getString(R.string.fechaEntrada) + ": "));
        assertFalse(shown(s, R.id.errorTxt));
        ImageView photo = s.findViewById(R.id.personalScanImage);
        Stub.until(() -> photo.getDrawable() instanceof BitmapDrawable);
        // The photo arrives after the result, so the test waits for a bitmap. Its width of 32
        // comes from the image the server sends.
        assertEquals(32, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());

        // Switches to exit mode and allows another scan on the same screen.
        ApiConfig.entrada = false;
        ApiConfig.scanReady = true;
        scan(WORKER);
        Stub.until(() -> shown(s, R.id.fechaSalida));
        assertTrue(text(s, R.id.fechaSalida).startsWith(s.getString(R.string.fechaSalida) + ": "));
        assertFalse(shown(s, R.id.errorTxt));

        ApiConfig.scanReady = true;
        // replace swaps in a worker code the server does not know, which gives the not-found
        // error.
        scan(WORKER.replace("NO1234567", "NO9999999"));
        Stub.until(() -> shown(s, R.id.errorTxt));
        assertEquals("ERROR: Trabajador no encontrado en la obra", text(s, R.id.errorTxt));

        // With the server stopped, every check of the condition moves time on 100 ms, so delayed
        // work runs until the server-unavailable toast appears.
        Stub.stop();
        ApiConfig.scanReady = true;
        scan(WORKER);
        Stub.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return s.getString(R.string.servidor_no_disponible).equals(ShadowToast.getTextOfLatestToast());
        });
    }

    @Test
    public void scanningForDetailOpensTheDetailScreens() throws Exception {
        login();
        BuscarTrabajadorActivity search = Robolectric.buildActivity(BuscarTrabajadorActivity.class).setup().get();
        search.findViewById(R.id.btnEscanearParaDetalle).performClick();
        Intent forDetail = shadowOf(app).getNextStartedActivity();
        // Each row holds the sample, the simple name of the expected screen, the extra to read,
        // and a text that extra must contain.
        String[][] online = {
                {WORKER, "DetalleDelTrabajadorActivity", "infoTrabajador", "NO1234567"},
                {NO_CODE, "DetalleDelTrabajadorActivity", "infoTrabajador", "NO1234567"},
                {RUN, "DetalleDelTrabajadorActivity", "infoTrabajador", "CL123456789"},
                {MACHINE, "DetalleDeMaquinariaActivity", "infoMaquinaria", "Retroexcavadora mixta"}};
        for (String[] c : online) {
            // A new screen is opened from the same intent for each case, because each detail scan
            // finishes the screen before.
            ScanActivity s = open(forDetail);
            scan(c[0]);
            Intent next = nextScreen();
            // Strips the package, so only the simple class name is compared.
            assertEquals(c[1], next.getComponent().getShortClassName().replaceAll(".*\\.", ""));
            // The sample is used as the message, so a failure shows which code went wrong.
            assertTrue(c[0], next.getStringExtra(c[2]).contains(c[3]));
            assertTrue(s.isFinishing());
        }

        downloadLocalCopy();
        ApiConfig.onlineMode = false;
        // Offline mode with the local database makes the next lookups use the saved caches instead
        // of the server.
        ApiConfig.useLocalDatabase = true;
        open(forDetail);
        scan(WORKER);
        Intent worker = nextScreen();
        assertEquals(DetalleDelTrabajadorActivity.class.getName(), worker.getComponent().getClassName());
        // Offline the worker screen gets the name from the local copy in its own extra.
        assertEquals("Juan García López", worker.getStringExtra("nombreApellidosLocal"));
        open(forDetail);
        scan(MACHINE);
        assertEquals("Retroexcavadora mixta", nextScreen().getStringExtra("descripcionMaquinariaLocal"));

        ScanActivity missing = open(forDetail);
        scan(WORKER.replace("NO1234567", "NO9999999"));
        ShadowLooper.idleMainLooper();
        assertEquals(missing.getString(R.string.error_trabajador_no_encontrado_en_local), ShadowToast.getTextOfLatestToast());
        // A code that is not in the local copy shows the local not-found toast and closes the
        // screen.
        assertTrue(missing.isFinishing());

        open(forDetail);
        scan("hola");
        // Text that matches no known format gives the not-compatible toast. After 600 ms scanning
        // is allowed again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("Información escaneada no compatible", ShadowToast.getTextOfLatestToast());
        assertTrue(ApiConfig.scanReady);
    }

    @Test
    public void offlineRunCardOpensTheLocalWorkersDetail() throws Exception {
        login();
        downloadLocalCopy();
        ApiConfig.onlineMode = false;
        ApiConfig.useLocalDatabase = true;
        // The detail mode comes from this extra here, not from the search screen's intent.
        open(new Intent().putExtra("escaneandoParaDetalle", true));
        scan(RUN);
        DetalleDelTrabajadorActivity d = Robolectric.buildActivity(DetalleDelTrabajadorActivity.class, nextScreen()).setup().get();
        assertEquals("CL123456789", text(d, R.id.cifTrabajador));
        assertEquals("PERMITIDO", text(d, R.id.accesoObra));
    }

    @Test
    public void resultShowsTheServersVerdict() throws Exception {
        login();
        ScanActivity s = open(new Intent());
        // A worker code with estado "D" is checked against what the server says for it.
        scan("{\"idC\":\"20\",\"codT\":\"NO1111111\",\"estado\":\"D\"}");
        Stub.until(() -> shown(s, R.id.errorTxt));
        assertEquals("ERROR: Acceso a la obra denegado", text(s, R.id.errorTxt));
        // The status shows the upper-cased "denegado" string.
        assertEquals(s.getString(R.string.denegado).toUpperCase(), text(s, R.id.estadoScanTrabajador));
        String[][] machines = {{"5678DEF", "20", s.getString(R.string.no_apto)}, {"9012GHI", "10", s.getString(R.string.pendiente)}};
        for (String[] m : machines) {
            ApiConfig.scanReady = true;
            // replace swaps the plate and every "10" in the sample for the row's values, so each
            // machine gets its own status text.
            scan(MACHINE.replace("1234ABC", m[0]).replace("10", m[1]));
            Stub.until(() -> text(s, R.id.estadoScanMaquinaria).equals(m[2].toUpperCase()));
        }
        ApiConfig.scanReady = true;
        scan(WORKER.replace("NO1234567", "NO7654321").replace("10", "20"));
        Stub.until(() -> shown(s, R.id.zonaInfoAdicional));
        assertEquals("Documentos caducados: Reconocimiento médico", text(s, R.id.textoInfoAdicional));

        // showProgress opens the dialog that the reply below must close.
        s.showProgress();                                  // a short reply that is not JSON
        s.onClockInResponse("ok");
        ShadowLooper.idleMainLooper();
        assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        assertEquals(s.getString(R.string.error_servidor_formato_respuesta), text(s, R.id.estadoScanTrabajador));
    }

    @Test
    public void resultButtons() throws Exception {
        login();
        ScanActivity s = open(new Intent());
        scan(MACHINE);
        Stub.until(() -> shown(s, R.id.modulo_info_scan_result));
        assertEquals("APTO", text(s, R.id.estadoScanMaquinaria));
        // Each pair is a tappable zone and the hidden field it shows.
        int[][] rows = {{R.id.zonaLineaDeNegocio, R.id.cifLineaNegocio}, {R.id.zonaObra, R.id.cifObra}, {R.id.zonaEmpresa, R.id.cifEmpresa}};
        for (int[] row : rows) {
            assertFalse(shown(s, row[1]));
            s.findViewById(row[0]).performClick();
            assertTrue(shown(s, row[1]));
        }
        assertEquals("P2800000A", text(s, R.id.cifObra));

        s.findViewById(R.id.btnVerDocMaquinaria).performClick();
        Intent doc = nextScreen();
        assertEquals(DetalleDeMaquinariaActivity.class.getName(), doc.getComponent().getClassName());
        assertTrue(doc.getStringExtra("infoMaquinaria").contains("Retroexcavadora mixta"));

        ((ViewGroup) s.findViewById(R.id.btnVolverEscanear)).getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(shown(s, R.id.modulo_info_scan_result));
        assertTrue(ApiConfig.scanReady);

        s.findViewById(R.id.btnDetenerEscanear).performClick();
        assertFalse(s.isFinishing());
        // Stopping finishes the screen only after a delay, which has passed within 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(s.isFinishing());
    }

    @Test
    public void offlineClockingIsShownAndKeptPending() throws Exception {
        login();
        downloadLocalCopy();
        // The caches are saved first, then the server is stopped, so the clockings below cannot
        // reach it.
        Stub.stop();
        ApiConfig.onlineMode = false;
        ScanActivity s = open(new Intent());

        scan(WORKER);
        ShadowLooper.idleMainLooper();
        assertTrue(shown(s, R.id.modulo_info_scan_result));
        // Without the local database only the code is shown, under the run label.
        assertEquals(s.getString(R.string.run) + ": NO1234567", text(s, R.id.dniRun));
        assertTrue(text(s, R.id.fechaEntrada).startsWith(s.getString(R.string.fechaEntrada)));

        // With the local database, the name and status come from the saved cache.
        ApiConfig.useLocalDatabase = true;
        ApiConfig.scanReady = true;
        scan(NO_CODE);
        ShadowLooper.idleMainLooper();
        assertEquals(s.getString(R.string.nombre) + ": Juan García López", text(s, R.id.nombreTrabajador));
        assertEquals("PERMITIDO", text(s, R.id.estadoScanTrabajador));
        // The second line shows the date of the local copy, not a clocking time.
        assertTrue(text(s, R.id.fechaSalida).startsWith(s.getString(R.string.fechaBaseDatosLocal)));

        ApiConfig.scanReady = true;
        scan(NO_CODE.replace("1234567", "9999999"));
        ShadowLooper.idleMainLooper();
        assertEquals(s.getString(R.string.error_trabajador_no_encontrado_en_local), ShadowToast.getTextOfLatestToast());
        // After an unknown code, scanning stays blocked and is allowed again within one second.
        assertFalse(ApiConfig.scanReady);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ApiConfig.scanReady);

        ApiConfig.pendingWithSession.clear();
        // The list is cleared and then reloaded, so the count comes from the stored file.
        XmlStore.loadPendingRecords(app);
        assertEquals(3, ApiConfig.pendingWithSession.size());
        // The second stored record is the worker's entry from the first offline scan.
        assertEquals("NO1234567", ApiConfig.pendingWithSession.get(1).codTrabajador);
        assertEquals("entrada", ApiConfig.pendingWithSession.get(1).action);
    }
}
