package com.quavalio.barcodescanningapp.activitys;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavalio.barcodescanningapp.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import app.attendance.AppUtils;
import app.attendance.MachineryDetailTask;
import app.attendance.WorkerDetailTask;
import app.callback.MachineryDetailListener;
import app.callback.WorkerDetailListener;
import app.model.ApiConfig;
import app.model.ScanRecord;
import app.testing.Stub;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps: a fresh stand-in with a session, the detail answers the scan screen gets, view look-ups. */
final class Sesion {
    private Sesion() { }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences("PreferenciasQuavalio", Context.MODE_PRIVATE);
    }

    /** Runs one of the app's tasks and waits for what it hands its listener ("!" marks a failure). */
    private static String await(Consumer<AtomicReference<String>> task) throws Exception {
        AtomicReference<String> got = new AtomicReference<>();
        task.accept(got);
        Stub.until(() -> got.get() != null);
        if (got.get().startsWith("!")) throw new AssertionError(got.get());
        return got.get();
    }

    /** A fresh stand-in, logged in as the site manager through LoginTask, as LoginActivity does. */
    static void start() throws Exception {
        Stub.resetState();
        Stub.start();
        Stub.login();
    }

    /** The /api/trabajador answer ScanActivity.onWorkerDetailResponse passes on as "infoTrabajador". */
    static String worker(String code) throws Exception {
        ScanRecord r = new ScanRecord();
        r.codTrabajador = code;
        AppUtils.buildWorkerRequest(r, app().getContentResolver());
        return await(got -> new WorkerDetailTask(app(), new WorkerDetailListener() {
            public void onWorkerDetailResponse(String b) { got.set(b); }
            public void onDetailError(String m) { got.set("!" + m); } }).execute());
    }

    /** The /api/maquinaria/contrata answer ScanActivity.onMachineryDetailResponse passes on as "infoMaquinaria". */
    static String machine(String plate) throws Exception {
        ScanRecord r = new ScanRecord();
        r.codMaquinaria = plate;
        AppUtils.buildContractMachineRequest(r, app().getContentResolver());
        return await(got -> new MachineryDetailTask(app(), new MachineryDetailListener() {
            public void onMachineryDetailResponse(String b) { got.set(b); }
            public void onDetailError(String m) { got.set("!" + m); } }).execute());
    }

    /** The next screen the app started (tasks start screens from their threads). */
    static Intent nextStarted() throws Exception {
        AtomicReference<Intent> next = new AtomicReference<>();
        Stub.until(() -> { next.set(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()); return next.get() != null; });
        return next.get();
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The traffic light of a detail screen's document card, set half a second after the card. */
    static int light(Activity a, int doc) {
        shadowOf(a.getMainLooper()).idleFor(Duration.ofMillis(600));
        ViewGroup card = (ViewGroup) ((ViewGroup) a.findViewById(R.id.documentos)).getChildAt(doc);
        return resId(((ViewGroup) card.getChildAt(0)).getChildAt(1).getBackground());
    }

    /** Taps a detail screen's clocking button; the app opens the scan screen with the result, which it replays. */
    static ScanActivity clock(Activity a, int button, String result) throws Exception {
        ((ViewGroup) a.findViewById(R.id.botoneraFicharDetalle)).getChildAt(button).performClick();
        Intent next = nextStarted();
        assertEquals(ScanActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringExtra("resultadoFichar").contains(result));
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, next).setup().get();
        Stub.until(() -> shown(scan, R.id.modulo_info_scan_result));
        return scan;
    }

    static int resId(Drawable d) {
        return d == null ? 0 : shadowOf(d).getCreatedFromResId();
    }
}
