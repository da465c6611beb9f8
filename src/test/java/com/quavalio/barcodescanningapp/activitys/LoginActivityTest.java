/*
 * Runs LoginActivity and AvisoPoliticaActivity against the Stub server. It covers logins that lead
 * to MainActivity or to the policy notice; refusals for an empty field, a wrong password and a
 * build whose classes.dex the server does not know; the server-down path; a remembered session
 * with its 30-day expiry; and the password-visibility and info buttons. Started screens are read
 * from ShadowApplication's queue of started intents, so each nextScreen() consumes one and
 * noScreenStarts() requires the queue to be empty. Server answers arrive off the main thread, so
 * every wait polls with Stub.until.
 */
package com.quavalio.barcodescanningapp.activitys;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.quavalio.barcodescanningapp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.model.ApiConfig;
import app.testing.Stub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The login screen against the stand-in: integrity check, login, policy, remembered session, extras. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Holds the fake APK; JUnit deletes it after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * A second server process, used only by the changed-build case.
     */
    private Process otherBuildStub;

    @Before
    public void setUp() throws Exception {
        Stub.resetState();
        Stub.start();
    }

    @After
    public void tearDown() throws Exception {
        Stub.stop();
        // waitFor makes sure the process has exited and freed the port before the next test starts
        // a server on it.
        if (otherBuildStub != null) { otherBuildStub.destroy(); otherBuildStub.waitFor(); }
    }

    private static ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    private static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; this is the same file the app writes to.
        return RuntimeEnvironment.getApplication().getSharedPreferences("PreferenciasQuavalio", 0);
    }

    /** Types user and password, ticks "recordar" if asked, and taps "Acceder". */
    private static LoginActivity login(String user, String password, boolean remember) {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.username)).setText(user);
        ((EditText) a.findViewById(R.id.password)).setText(password);
        if (remember) a.findViewById(R.id.recordar).performClick();
        ((ViewGroup) a.findViewById(R.id.btn_acceder)).getChildAt(0).performClick();
        return a;
    }

    private static Intent nextScreen() throws Exception {
        // peek waits without consuming; get then removes the intent, so the next call sees the
        // next screen.
        Stub.until(() -> app().peekNextStartedActivity() != null);
        return app().getNextStartedActivity();
    }

    private static void toastShows(String text) throws Exception {
        Stub.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits a moment for answers that must not come, then checks no screen was started. */
    private static void noScreenStarts() throws Exception {
        // 25 rounds of 20 ms give about half a second, idling the main looper each time so any
        // late answer would run and start a screen.
        for (int i = 0; i < 25; i++) { Thread.sleep(20); ShadowLooper.idleMainLooper(); }
        assertNull(app().getNextStartedActivity());
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void loginOpensMainOrPolicyNotice() throws Exception {
        login("encargado", "obra2024", false);
        assertEquals(MainActivity.class.getName(), nextScreen().getComponent().getClassName());

        login("nuevo", "nuevo2024", false);
        Intent policy = nextScreen();
        assertEquals(AvisoPoliticaActivity.class.getName(), policy.getComponent().getClassName());
        // The policy intent is passed on unchanged, so the notice receives the extras the login
        // sent.
        Activity aviso = Robolectric.buildActivity(AvisoPoliticaActivity.class, policy).setup().get();
        aviso.findViewById(R.id.btnAceptarPolitica).performClick();
        assertEquals(MainActivity.class.getName(), nextScreen().getComponent().getClassName());

        // The acceptance is kept: the next login goes straight to Main.
        login("nuevo", "nuevo2024", false);
        assertEquals(MainActivity.class.getName(), nextScreen().getComponent().getClassName());
    }

    @Test
    public void policyAcceptanceOrLoginWithTheServerDownIsTold() throws Exception {
        login("nuevo", "nuevo2024", false);
        Activity aviso = Robolectric.buildActivity(AvisoPoliticaActivity.class, nextScreen()).setup().get();
        // Stopped only after the notice is open, so just the acceptance request fails.
        Stub.stop();
        aviso.findViewById(R.id.btnAceptarPolitica).performClick();
        toastShows(string(R.string.servidor_no_disponible));
        noScreenStarts();

        LoginActivity a = login("encargado", "obra2024", false);
        toastShows(string(R.string.error_servidor_no_disponible));
        // With the server down, the login panel and button are hidden and the progress dialog is
        // dismissed.
        assertEquals(View.GONE, a.findViewById(R.id.panelLogin).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.btn_acceder).getVisibility());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        ViewGroup root = a.findViewById(R.id.relativeLayout);
        // The root's last child is expected to be the offline entry.
        assertTrue(root.getChildAt(root.getChildCount() - 1).isShown()); // "Entrar en modo offline"
    }

    @Test
    public void emptyFieldWrongPasswordAndChangedBuildAreRefused() throws Exception {
        login("encargado", "", false);
        toastShows(string(R.string.error_usuario_o_clave));

        login("encargado", "mala", false);
        // A wrong password is refused with the not-authorized message, and no screen opens.
        toastShows(string(R.string.error_no_autorizado_a_realizar_esta_accion));
        noScreenStarts();

        // A build whose classes.dex differs from the one the stand-in knows.
        Stub.stop();
        // A zip holding only a classes.dex with different bytes acts as the other build.
        File apk = tmp.newFile("otra.ap_");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write("otro dex".getBytes());
        }
        // Same port, so the app reaches the new process without reconfiguration; --apk points it
        // at this archive.
        otherBuildStub = new ProcessBuilder("python3", "stubs/server.py", "--port", Stub.PORT, "--apk", apk.getPath())
                .redirectErrorStream(true).start();
        // Blocks until the server prints its first line, which serves as the readiness signal
        // before logging in.
        new BufferedReader(new InputStreamReader(otherBuildStub.getInputStream())).readLine();
        login("encargado", "obra2024", false);
        toastShows(string(R.string.error_integridad_crc_incorrecto));
        noScreenStarts();
        // After an integrity failure, no token is kept.
        assertEquals("", ApiConfig.getToken());
    }

    @Test
    public void rememberedSessionLogsInWithTokenUntilItExpires() throws Exception {
        login("encargado", "obra2024", true);
        nextScreen();
        String user = prefs().getString("username", null), token = prefs().getString("token", null);
        assertTrue(user != null && token != null);
        // The stored username differs from the typed one, and the stored token does not contain
        // the live token, so both are kept encoded.
        assertNotEquals("encargado", user);
        assertFalse(token.contains(ApiConfig.getToken()));

        // A new start logs in with the kept token, without typing anything.
        ApiConfig.setToken("");
        // The token was cleared first, so this login can only come from the stored values.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("encargado", ((EditText) again.findViewById(R.id.username)).getText().toString());
        assertEquals(MainActivity.class.getName(), nextScreen().getComponent().getClassName());

        // Unticking "recordar" drops them.
        again.findViewById(R.id.recordar).performClick();
        // Unticking removes both keys, not just the flag.
        assertNull(prefs().getString("username", null));
        assertNull(prefs().getString("token", null));

        // Kept over 30 days ago: dropped, and no login.
        login("encargado", "obra2024", true);
        nextScreen();
        // 40 * 86400000 = 3456000000 ms, which exceeds the int range, hence the long literal; the
        // result is a date 40 days back in yyyy-MM-dd form.
        String old = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 40L * 86400000));
        prefs().edit().putString("caducidad", old).commit();
        ApiConfig.setToken("");
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertNull(prefs().getString("token", null));
        // An expired session drops both the token and its date, and starts no login.
        assertNull(prefs().getString("caducidad", null));
        noScreenStarts();
    }

    @Test
    public void eyeButtonSwapsPasswordFieldsAndInfoButtonExplainsRecordar() throws Exception {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText hidden = a.findViewById(R.id.password), shown = a.findViewById(R.id.passwordFake);
        Button eye = a.findViewById(R.id.buttonPassword);
        hidden.setText("obra2024");

        // Showing the password copies the text into the plain field and switches the icon to
        // eye_hide.
        eye.performClick();
        assertEquals(View.GONE, hidden.getVisibility());
        assertEquals(View.VISIBLE, shown.getVisibility());
        assertEquals("obra2024", shown.getText().toString());
        assertEquals(R.drawable.eye_hide, icon(eye));

        // Text edited in the visible field is copied back when hiding.
        shown.setText("obra2025");
        eye.performClick();
        assertEquals(View.VISIBLE, hidden.getVisibility());
        assertEquals(View.GONE, shown.getVisibility());
        assertEquals("obra2025", hidden.getText().toString());
        assertEquals(R.drawable.eye, icon(eye));

        ViewGroup recordarRow = (ViewGroup) a.findViewById(R.id.recordar).getParent();
        // The second child of the "recordar" row is its info button.
        recordarRow.getChildAt(1).performClick();
        toastShows(string(R.string.texto_recordar));
    }

    private static int icon(Button button) {
        // Index 0 of getCompoundDrawables is the left drawable; its shadow reports the resource it
        // was loaded from.
        Drawable left = button.getCompoundDrawables()[0];
        return shadowOf(left).getCreatedFromResId();
    }
}
