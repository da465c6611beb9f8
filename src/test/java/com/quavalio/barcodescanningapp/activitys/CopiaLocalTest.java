/*
 * Downloads the worker and machine lists from the Stub server with WorkerListTask and
 * MachineryListTask, and stores each body through AppUtils' cache writers. It then checks that
 * AppUtils lookups answer from those copies, and that the worker detail screen, started with the
 * "...Local" extras, shows the stored photo. Both tasks run at the same time and report into a
 * two-slot array that the test polls until both have answered.
 */
package com.quavalio.barcodescanningapp.activitys;

import android.content.*;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.*;
import app.attendance.*;
import app.callback.*;
import app.model.*;
import app.testing.Stub;
import com.quavalio.barcodescanningapp.R;
import java.io.File;
import java.nio.file.Files;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The downloaded copy of the site's workers and machines, and the worker detail shown from it. */
@RunWith(RobolectricTestRunner.class)
public class CopiaLocalTest {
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

    @Test
    public void lookupsAnswerFromTheCopyAndTheDetailShowsTheStoredPhoto() throws Exception {
        Stub.login();
        // Boxed Booleans let null mean "not answered yet", which is distinct from a failed save;
        // the array is final so the anonymous listeners can write to it.
        final Boolean[] saved = new Boolean[2];
        new WorkerListTask(app, new WorkerListListener() {
            public void onWorkerListResponse(String body) { saved[0] = AppUtils.saveWorkerCache(body, app); }
            public void onWorkerListError(String message) { saved[0] = false; }
        }, AppUtils.buildPhotoRequest(app.getContentResolver())).execute();
        new MachineryListTask(app, new MachineryListListener() {
            public void onMachineryListResponse(String body) { saved[1] = AppUtils.saveMachineCache(body, app); }
            public void onMachineryListError(String message) { saved[1] = false; }
        }, AppUtils.buildWorkOrderInfoRequest(app.getContentResolver())).execute();
        Stub.until(() -> saved[0] != null && saved[1] != null);
        assertTrue(saved[0] && saved[1]);

        // The lowercase code still finds NO1234567, so this lookup is case-insensitive; an empty
        // second argument accepts the worker, while "20" below does not.
        ScanRecord worker = AppUtils.findLocalWorker("no1234567", "", app);
        assertEquals("Juan García López 10 G A G", worker.nombreApellidos + " " + worker.contractId + " "
                + worker.estado + " " + worker.accesoObra + " " + worker.acreditacion);
        assertEquals("Camila Rojas Soto", AppUtils.findLocalWorker("CL123456789", "10", app).nombreApellidos);
        assertNull(AppUtils.findLocalWorker("NO1234567", "20", app));
        assertNull(AppUtils.findLocalWorker("NO9999999", "", app));
        // Plate lookup also accepts lowercase input.
        ScanRecord machine = AppUtils.findLocalMachine("5678def", app);
        assertEquals("R Grúa autopropulsada", machine.estado + " " + machine.descripcionMaquinaria);
        assertNull(AppUtils.findLocalMachine("0000XXX", app));

        // The detail screen as ScanActivity.openLocalWorker starts it.
        Intent intent = new Intent(app, DetalleDelTrabajadorActivity.class)
                .putExtra("nombreApellidosLocal", worker.nombreApellidos)
                .putExtra("nifTrabajadorLocal", worker.nif)
                .putExtra("estadoTrabajadorLocal", worker.estado)
                .putExtra("accesoObraLocal", worker.accesoObra)
                .putExtra("acreditacionLocal", worker.acreditacion)
                .putExtra("origen", "BuscarTrabajadorActivityLocal");
        DetalleDelTrabajadorActivity detail = Robolectric.buildActivity(DetalleDelTrabajadorActivity.class, intent).setup().get();
        assertEquals("Juan García López", ((TextView) detail.findViewById(R.id.nombre_y_apellidos)).getText().toString());
        assertEquals("NO1234567", ((TextView) detail.findViewById(R.id.dni)).getText().toString());

        File photo = new File(app.getFilesDir(), "images/foto_NO1234567.jpg");
        // The first four bytes are the PNG signature, so the file holds image data despite its
        // .jpg name; ISO-8859-1 maps each byte to one char, so 0x89 survives the conversion.
        assertEquals("\u0089PNG", new String(Files.readAllBytes(photo.toPath()), 0, 4, "ISO-8859-1"));
        Bitmap shown = ((BitmapDrawable) ((ImageView) detail.findViewById(R.id.foto)).getDrawable()).getBitmap();
        // Proves that the ImageView's bitmap was decoded from that file and not from a resource.
        assertEquals(photo.getAbsolutePath(), shadowOf(shown).getCreatedFromPath());
    }
}
