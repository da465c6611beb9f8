/*
 * Tests MainActivity's site-figure panel against the local server that Stub.start opens before
 * each test and Stub.stop closes after it. Before Stub.login the figures request ends in the error
 * toast and the notice stays GONE. The camera permission request, code 50, is checked to stay the
 * same object after a denial. After login a new activity fills the five figure fields. The clock
 * helper then sends an entry and an exit through ClockInTask, and a pause/resume after each one
 * makes the screen show the on-site count going 0, 1, 0 while the day's attendance stays at 1.
 */
package com.quavalio.barcodescanningapp.activitys;

import android.content.pm.PackageManager;
import android.view.View;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import app.attendance.AppUtils;
import app.attendance.ClockInTask;
import app.callback.ClockInListener;
import app.model.ApiConfig;
import app.model.ScanRecord;
import app.testing.Stub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's site figures, read from the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() throws Exception {
        Stub.resetState();
        Stub.start();
    }

    @After
    public void tearDown() {
        Stub.stop();
    }

    private static String text(MainActivity a, int id) {
        // Casts to TextView, so an id that names another kind of view throws ClassCastException.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String string(int id) {
        // Reads labels from the app's own resources, so the assertions follow the string resources
        // instead of fixed text.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void siteFiguresAndWorkersOnSite() throws Exception {
        // Without a session the stand-in refuses the figures: the notice stays hidden.
        ActivityController<MainActivity> noSession = Robolectric.buildActivity(MainActivity.class).setup();
        // The figures are loaded asynchronously, so the test waits until the latest toast is the
        // error string instead of checking it at once.
        Stub.until(() -> string(R.string.error_trabajadores_en_obra).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, noSession.get().findViewById(R.id.notiTrabajadoresEnObra).getVisibility());
        // The camera is asked for once; a refusal is not asked again at once.
        ShadowActivity.PermissionsRequest asked = shadowOf(noSession.get()).getLastRequestedPermission();
        // 50 is the request code the activity uses for the camera request.
        assertEquals(50, asked.requestCode);
        noSession.get().onRequestPermissionsResult(50, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // assertSame proves that answering the request with a denial started no new request,
        // because the last one is still the same object.
        assertSame(asked, shadowOf(noSession.get()).getLastRequestedPermission());

        Stub.login();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = main.get();
        // Each figure is shown as its label, ": " and the number, so the on-site field is expected
        // to read onSite + "0" at first.
        String onSite = string(R.string.trab_proyecto_con_entrada_sin_salida) + ": ";
        Stub.until(() -> a.findViewById(R.id.notiTrabajadoresEnObra).getVisibility() == View.VISIBLE);
        assertEquals(onSite + "0", text(a, R.id.txtNotiTrabajadoresEnObra));
        assertEquals(string(R.string.num_sub_contratas_proyecto) + ": 2", text(a, R.id.txtNumSubcontratasProyecto));
        assertEquals(string(R.string.dias_sin_accidentes) + ": 212", text(a, R.id.txtNumDiasSinAccidentes));
        assertEquals(string(R.string.num_horas_trabajadas) + ": 48960", text(a, R.id.txtNumHorasTrabajadas));
        assertEquals(string(R.string.trabajadores_asistentes_dia) + ": 0", text(a, R.id.txtTrabajadoresAsistentesDia));

        // One worker clocks in; back on the main screen the count goes up, and down again at the exit.
        clock(a, "entrada");
        // Pausing and resuming stands in for coming back to the main screen, and the new count is
        // awaited because it comes back asynchronously.
        main.pause().resume();
        Stub.until(() -> (onSite + "1").equals(text(a, R.id.txtNotiTrabajadoresEnObra)));
        assertEquals(string(R.string.trabajadores_asistentes_dia) + ": 1", text(a, R.id.txtTrabajadoresAsistentesDia));

        clock(a, "salida");
        main.pause().resume();
        Stub.until(() -> (onSite + "0").equals(text(a, R.id.txtNotiTrabajadoresEnObra)));
        // Attendance stays 1 after the exit while the on-site count falls to 0, so the two fields
        // count different things: the worker still counts as having come that day.
        assertEquals(string(R.string.trabajadores_asistentes_dia) + ": 1", text(a, R.id.txtTrabajadoresAsistentesDia));
    }

    /** Clocks worker NO1234567 in or out through ClockInTask. */
    private static void clock(MainActivity a, String action) throws Exception {
        ScanRecord record = new ScanRecord();
        record.tipo = "TRABAJADOR";
        record.nif = "NO1234567";
        record.action = action;
        // One Date fills both times, so the same record can be used for either action.
        record.entryTime = record.exitTime = new Date();
        // The request is built from the record before the task is created, and the return value is
        // not used.
        AppUtils.buildClockRequest(record, a.getContentResolver());
        // A one-slot array lets the anonymous listener store the reply, because a local that is
        // captured there must be effectively final.
        final String[] answer = new String[1];
        new ClockInTask(a.getApplicationContext(), new ClockInListener() {
            public void onClockInResponse(String body) { answer[0] = body; }
            public void onClockInError(String message) { answer[0] = message; }
        }).execute();
        // Either callback fills the slot, so an error message also ends the wait, and the JSON
        // parse below then fails unless it is valid JSON.
        Stub.until(() -> answer[0] != null);
        // Passes only when the first entry of resultadosFichajes has an empty "error". The whole
        // reply is the assertion message, so a failure shows what the server sent.
        assertEquals(answer[0], "", new JSONObject(answer[0]).getJSONArray("resultadosFichajes").getJSONObject(0).getString("error"));
    }
}
