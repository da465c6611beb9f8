/*
 * Covers MainActivity's online and offline modes. In the first test, LoginActivity's offline entry
 * opens MainActivity in forced offline. A scan there is queued in pendingNoSession and counted by
 * the no-login notice. Confirming the switch to online clears the saved credentials and goes back
 * to LoginActivity. In the second test, the mode is switched out and back with the header icon,
 * then the session is ended from the menu and from back. mode joins the label and both icon
 * resource ids, so a single equals checks all three. confirm clears the started intents before
 * answering, so next then returns the intent that the confirmation started.
 */
package com.quavalio.barcodescanningapp.activitys;

import android.content.*;
import android.view.ViewGroup;
import android.widget.*;
import app.model.ApiConfig;
import app.testing.Stub;
import com.quavalio.barcodescanningapp.R;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's online / offline modes: forced offline from the login screen, the switch, logout. */
@RunWith(RobolectricTestRunner.class)
public class ModoOfflineTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Records the activities started through the application. getNextStartedActivity takes the
     * oldest one off this queue.
     */
    private final ShadowApplication started = shadowOf(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() throws Exception {
        Stub.resetState();
        Stub.start();
    }

    @After
    public void tearDown() {
        Stub.stop();
    }

    private String next() {
        // Throws NullPointerException when nothing has been started since the queue was last
        // emptied.
        return started.getNextStartedActivity().getComponent().getClassName();
    }

    private void confirm(String message) {
        // Clearing first drops intents from earlier clicks, so the next read returns only what the
        // dialog's button started.
        started.clearNextStartedActivities();
        RegistroPendienteActivityTest.accept(message);
    }

    /** The mode label and the icons of the header and the menu. */
    private static String mode(MainActivity main) {
        // Each icon is identified by the resource it was created from, giving "label id id" so it
        // can be compared with offline or the saved online string.
        return ((TextView) main.findViewById(R.id.appmodoonline)).getText() + " "
                + shadowOf(((ImageView) main.findViewById(R.id.btnOnlineOffline)).getDrawable()).getCreatedFromResId() + " "
                + shadowOf(((ImageView) main.findViewById(R.id.img_modoonline)).getDrawable()).getCreatedFromResId();
    }

    private static String offline(MainActivity main) {
        // Builds the expected offline string in the same format as mode.
        return main.getString(R.string.modo_offline) + " " + R.drawable.modooffline + " " + R.drawable.modo_offline_menu;
    }

    @Test
    public void forcedOfflineKeepsClockingsWithoutLoginAndLeavingLogsOut() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ViewGroup loginRoot = login.findViewById(R.id.relativeLayout);
        // The offline entry is found as the last child of the login layout, so adding a view after
        // it would change which view is clicked.
        loginRoot.getChildAt(loginRoot.getChildCount() - 1).performClick(); // "Entrar en modo offline"
        assertTrue(login.isFinishing());
        // MainActivity is built from the intent LoginActivity started, so it gets whatever that
        // intent carries about the forced mode.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                started.getNextStartedActivity()).setup();
        MainActivity main = controller.get();
        // Runs the posted UI work so the mode label and icons are set before they are read.
        ShadowLooper.idleMainLooper();
        assertEquals(offline(main), mode(main));
        assertFalse(main.findViewById(R.id.appregistropendiente).isEnabled());

        // A clocking: "Fichar entrada", then the scanner reads a worker's code.
        started.clearNextStartedActivities();
        ((ViewGroup) main.findViewById(R.id.zonaBtnScan)).getChildAt(0).performClick();
        // Gives every media source a default MediaInfo, so the scanner's sounds can be prepared
        // under ShadowMediaPlayer.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo()); // its beeps
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, started.getNextStartedActivity()).setup().get();
        // Passes a decoded code straight to onText with contract id, worker code and estado,
        // without any camera.
        scan.onText("{\"idC\":\"10\",\"codT\":\"NO1234567\",\"estado\":\"A\"}");
        ShadowLooper.idleMainLooper();
        // Without a login the clocking goes to pendingNoSession only.
        assertEquals(1, ApiConfig.pendingNoSession.size());
        assertEquals(0, ApiConfig.pendingWithSession.size());

        // Back on the main screen (it reloads the pending file): the no-login notice counts it.
        controller.pause().resume();
        // The notice shows the count followed by a space and the label.
        assertEquals("1 " + main.getString(R.string.txt_registros_pendientes_sin_login),
                ((TextView) main.findViewById(R.id.txtRegistrosPendientesOfflineSinLogin)).getText().toString());
        assertTrue(main.findViewById(R.id.notiRegistrosPendientesSinLogin).isShown());
        assertFalse(main.findViewById(R.id.notiRegistrosPendientesConLogin).isShown());

        // The menu's mode row asks first, as the header icon does; in forced offline "Sí" logs out and clears the saved credentials.
        SharedPreferences prefs = app.getSharedPreferences("PreferenciasQuavalio", Context.MODE_PRIVATE);
        // commit writes at once, so the three keys are stored before the mode row is clicked.
        prefs.edit().putString("username", "u").putString("token", "t").putString("caducidad", "2024-01-01").commit();
        main.findViewById(R.id.appmodoonline_fila).performClick();
        // The click only opens the question, and the mode stays offline until it is confirmed.
        assertFalse(ApiConfig.onlineMode);
        // In forced offline the question ends with the extra forced-offline sentence, unlike the
        // plain switch in the other test.
        confirm(main.getString(R.string.quiere_cambiar) + " " + main.getString(R.string.modo_online) + "? "
                + main.getString(R.string.msj_modo_offline_forzado));
        assertEquals(LoginActivity.class.getName(), next());
        assertTrue(main.isFinishing());
        // Each of the three credential keys is checked to have been removed.
        assertFalse(prefs.contains("username") || prefs.contains("token") || prefs.contains("caducidad"));
    }

    @Test
    public void switchGoesOfflineAndBackAndMenuOrBackLogsOut() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The online form is kept so that coming back online can be compared with it exactly.
        String online = mode(main);
        assertEquals(main.getString(R.string.modo_online) + " " + R.drawable.modoonline + " " + R.drawable.modo_online_menu, online);

        main.findViewById(R.id.btnOnlineOffline).performClick();
        // A normal switch asks without the forced-offline sentence.
        confirm(main.getString(R.string.quiere_cambiar) + " " + main.getString(R.string.modo_offline) + "?");
        assertFalse(ApiConfig.onlineMode);
        assertEquals(offline(main), mode(main));

        main.findViewById(R.id.btnOnlineOffline).performClick();
        confirm(main.getString(R.string.quiere_cambiar) + " " + main.getString(R.string.modo_online) + "?");
        assertTrue(ApiConfig.onlineMode);
        assertEquals(online, mode(main));
        // Switching back to online keeps the user on the main screen, unlike in forced offline.
        assertFalse(main.isFinishing());

        main.findViewById(R.id.appsalir).performClick();
        assertEquals(LoginActivity.class.getName(), next());
        assertTrue(main.isFinishing());

        // A new activity is needed because the first one is finishing. Back asks first and only
        // ends the session after "desea cerrar la sesion" is confirmed.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        again.onBackPressed();
        confirm(again.getString(R.string.desea_cerrar_la_sesion));
        assertEquals(LoginActivity.class.getName(), next());
        assertTrue(again.isFinishing());
    }
}

