/*
 * Builds each app screen under Robolectric with the intent extras its callers pass, and checks
 * that none finishes itself during setup. The login screen is not built from a hand-made intent:
 * the splash is run first, and the intent it starts is reused. The start helper turns alternating
 * key/value strings into extras, and classOf reads the activity class back from each intent so one
 * loop can build every screen. Stub is reset and started before each test and stopped after it.
 */
package com.quavalio.barcodescanningapp.activitys;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.testing.Stub;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Before
    public void setUp() throws Exception {
        // Reset runs before start, and the stop in tearDown pairs with this start.
        Stub.resetState();
        Stub.start();
    }

    @After
    public void tearDown() {
        Stub.stop();
    }

    private static Intent start(Class<? extends Activity> screen, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        // Extras alternate key then value, so ("origen", "MainActivity") becomes
        // putExtra("origen", "MainActivity"). No extras adds nothing, and an odd count throws
        // ArrayIndexOutOfBoundsException at extras[i + 1].
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return intent;
    }

    /** Every screen opens as its callers start it; the splash goes on to the login screen. */
    @Test
    public void everyScreenOpens() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Reusing the splash's own intent means LoginActivity gets exactly the extras the splash
        // sets.
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // isFinishing stays false only if no lifecycle step up to resume called finish().
        assertFalse(Robolectric.buildActivity(LoginActivity.class, login).setup().get().isFinishing());

        Intent[] screens = {
            start(MainActivity.class), start(AvisoPoliticaActivity.class), start(ScanActivity.class),
            start(BuscarTrabajadorActivity.class, "origen", "MainActivity"), start(AcercaDeActivity.class),
            start(RegistroPendienteActivity.class, "mostrar", "sinLogin"), start(ConfiguracionActivity.class),
            start(GestionBBDDofflineActivity.class),
            start(DetalleDelTrabajadorActivity.class, "nombreApellidosLocal", "Juan García López",
                "nifTrabajadorLocal", "NO1234567", "estadoTrabajadorLocal", "G", "accesoObraLocal", "A",
                "acreditacionLocal", "G", "origen", "BuscarTrabajadorActivityLocal"),
            start(DetalleDeMaquinariaActivity.class, "matriculaMaquinariaLocal", "1234ABC",
                "estadoMaquinariaLocal", "G", "descripcionMaquinariaLocal", "Retroexcavadora",
                "origen", "BuscarTrabajadorActivityLocal"),
        };
        for (Intent intent : screens) {
            Class<? extends Activity> screen = classOf(intent);
            // The simple class name is the failure message, so a failing run names the screen.
            assertFalse(screen.getSimpleName(), Robolectric.buildActivity(screen, intent).setup().get().isFinishing());
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            // Intent(Context, Class) always sets a component, so getComponent() is non-null for
            // intents built by start.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // Wrapping the checked exception fails the test without a throws clause.
            throw new AssertionError(e);
        }
    }
}
