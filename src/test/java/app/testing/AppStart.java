/*
 * Starts the server through Stub.start and builds SplashActivity. Then, while any screen starts
 * another, it builds the started activity with its own intent. The last screen built is drawn to a
 * PNG, and its name is printed.
 */
package app.testing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.quavalio.barcodescanningapp.activitys.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: runs the app from SplashActivity against the backend stand-in,
 * follows the screens it opens, prints where it lands and writes that screen to target/pantalla.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Stub.start();
        Activity current = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next;
        // getNextStartedActivity hands out each started intent once. The loop ends when a screen
        // starts no further activity.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            current = Robolectric.buildActivity(screen, next).setup().get();
        }
        // Idling the main looper lets posted UI work finish before drawing.
        ShadowLooper.idleMainLooper();
        View root = current.getWindow().getDecorView();
        // With the NATIVE graphics mode, drawing produces real pixels for the PNG.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/pantalla.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Pantalla: " + current.getClass().getSimpleName() + " (target/pantalla.png)");
        // The server is only stopped here on success. If the test throws earlier, the shutdown
        // hook that Stub.start registers stops it.
        Stub.stop();
    }
}
