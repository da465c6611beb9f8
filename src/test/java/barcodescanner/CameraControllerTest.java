/*
 * Drives CameraController under Robolectric by painting a barcode into a synthetic NV21 preview
 * frame and pushing it through the shadow camera's preview callback. scan() and camera() find the
 * controller among the application's registered activity-lifecycle callbacks, so they only work
 * while a controller is registered. The first test checks that ApiConfig.scanReady gates delivery
 * to the listener. The second checks that ScanActivity opens the camera and torch chosen in the
 * "frontalCam" and "flashActivo" preferences, keeps previewing across pause and resume, and
 * releases and unregisters on stop or destroy.
 */
package barcodescanner;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.quavalio.barcodescanningapp.activitys.ScanActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.model.ApiConfig;
import app.testing.Stub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraControllerTest {
    public static final String WORKER = "{\"idC\":\"10\",\"codT\":\"NO1234567\",\"estado\":\"A\"}";
    public static final String MACHINE = "{\"idC\":\"10\",\"codM\":\"1234ABC\",\"est\":\"G\"}";
    public static final String RUN = "https://x.example/?RUN=12345678-9&type=6";
    /** A 1D code whose characters 11..17 are the worker's 7 digits. */
    public static final String NO_CODE = "ABCDEFGHIJK1234567";

    /** Shows the code (Code 128 for an 18-character NO code, QR otherwise) to the open camera. */
    public static void scan(String text) throws Exception {
        // A length of 18 selects a 560x160 Code 128, which matches NO_CODE; any other length is
        // written as a 400x400 QR code.
        boolean oneD = text.length() == 18;
        BitMatrix m = new MultiFormatWriter().encode(text, oneD ? BarcodeFormat.CODE_128 : BarcodeFormat.QR_CODE,
                oneD ? 560 : 400, oneD ? 160 : 400);
        // Centres the matrix in a 640x480 frame; with a 560x160 matrix, x0 = (640 - 560) / 2 = 40
        // and y0 = (480 - 160) / 2 = 160.
        int w = 640, h = 480, x0 = (w - m.getWidth()) / 2, y0 = (h - m.getHeight()) / 2;
        // NV21 holds a full-size Y plane followed by a half-size interleaved VU plane, so 640 *
        // 480 * 3 / 2 = 460800 bytes.
        byte[] nv21 = new byte[w * h * 3 / 2];
        // 128 is neutral chroma, so the VU half reads as colourless; only the Y plane is
        // overwritten below.
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int mx = x - x0, my = y - y0;
                // Pixels outside the matrix count as light, which leaves a blank margin around the
                // code for the decoder.
                boolean dark = mx >= 0 && my >= 0 && mx < m.getWidth() && my < m.getHeight() && m.get(mx, my);
                nv21[y * w + x] = (byte) (dark ? 0 : 255);
            }
        }
        // Requires a live controller, because camera() returns null otherwise.
        shadowOf(camera()).invokePreviewCallback(nv21);
    }

    /** The camera of the live CameraController (it registers itself with the application). */
    public static Camera camera() {
        Object live = null;
        // Reads the Application's private callback list by reflection; if several controllers are
        // registered, the last one in the list wins.
        for (Object c : (List<?>) ReflectionHelpers.getField(RuntimeEnvironment.getApplication(), "mActivityLifecycleCallbacks")) {
            if (c instanceof CameraController) live = c;
        }
        // Null when no controller is registered, which the second test uses to prove the screen
        // unregistered itself.
        return live == null ? null : ReflectionHelpers.getField(live, "camera");
    }

    @Before
    public void setUp() {
        Stub.resetState();
        // Clears registered camera infos so that cameras added by one test do not carry over into
        // the next.
        ShadowCamera.clearCameraInfo();
    }

    @Test
    public void eachCodeIsHandedOnOnceUntilReArmed() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> read = new ArrayList<>();
        // The controller registers itself with the application, so the reference needs no keeping.
        new CameraController(activity, read::add, false);
        List<String> codes = Arrays.asList(WORKER, MACHINE, RUN, NO_CODE);
        for (String code : codes) {
            // Arms the scanner before each code.
            ApiConfig.scanReady = true;
            scan(code);
            assertFalse(ApiConfig.scanReady);
            // The second identical frame must be ignored, so read receives each code exactly once
            // and in order.
            scan(code);
        }
        assertEquals(codes, read);
    }

    @Test
    public void scanScreenFollowsTheCameraSettingsAndReleasesTheCamera() throws Exception {
        // A new CameraInfo faces back by default, so id 0 is the back camera and id 1 the front
        // one.
        Camera.CameraInfo back = new Camera.CameraInfo(), front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        // Gives both cameras torch support so the controller can set FLASH_MODE_TORCH, then
        // releases each so the screen can open it.
        for (int id = 0; id < 2; id++) {
            Camera c = Camera.open(id);
            shadowOf(c.getParameters()).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
            c.release();
        }
        Context app = RuntimeEnvironment.getApplication();
        // With true, the front camera and torch are used and the screen ends with pause and stop;
        // with false, the back camera is used without torch and the screen ends with destroy.
        for (boolean on : new boolean[] {true, false}) {
            app.getSharedPreferences("PreferenciasQuavalio", Context.MODE_PRIVATE).edit()
                    .putBoolean("frontalCam", on).putBoolean("flashActivo", on).commit();
            ActivityController<ScanActivity> screen = Robolectric.buildActivity(ScanActivity.class).setup();
            Camera cam = camera();
            assertEquals(on ? 1 : 0, ShadowCamera.getLastOpenedCameraId());
            assertEquals(on, Camera.Parameters.FLASH_MODE_TORCH.equals(cam.getParameters().getFlashMode()));
            assertTrue(shadowOf(cam).isPreviewing());
            if (on) {
                // Preview must restart on the same Camera object after pause and resume.
                screen.pause().resume();
                assertTrue(shadowOf(cam).isPreviewing());
                screen.pause().stop();
            } else screen.destroy();
            assertTrue(shadowOf(cam).isReleased());
            assertNull(camera());
        }
    }
}
