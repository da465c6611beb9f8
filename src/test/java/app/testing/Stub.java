package app.testing;

import android.content.pm.PackageInfo;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.Callable;

import app.attendance.AppUtils;
import app.attendance.LoginTask;
import app.callback.LoginListener;
import app.model.ApiConfig;

/** Starts the backend stand-in of stubs/ and sets up the device the way the tests need it. */
public final class Stub {
    public static final String DEVICE = "dispositivo-prueba-1";
    public static final String PORT = System.getProperty("stub.port", "18089");
    private static Process server;
    private static boolean contentSet;

    /** A fresh stand-in (no tokens, no clock-ins), this device's id, Play services installed. */
    public static void start() throws Exception {
        stop();
        server = new ProcessBuilder("python3", "stubs/server.py", "--port", PORT, "--apk", "target/resources.ap_")
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        String line = out.readLine();
        if (line == null || !line.startsWith("stub listening")) throw new IllegalStateException("stub: " + line);
        new Thread(() -> { try { while (out.readLine() != null) { } } catch (Exception ignored) { } }).start();
        Runtime.getRuntime().addShutdownHook(new Thread(Stub::stop));
        device();
    }

    /** Logs in as the site manager through the app's LoginTask, as LoginActivity does; the token goes to ApiConfig. */
    public static void login() throws Exception {
        ApiConfig.userName = "encargado";
        ApiConfig.password = "obra2024";
        AppUtils.buildLoginRequest(RuntimeEnvironment.getApplication().getContentResolver());
        new LoginTask(RuntimeEnvironment.getApplication(), new LoginListener() {
            public void onLoginResponse(String body) {
                try { ApiConfig.setToken(new org.json.JSONObject(body).getString("access_token")); } catch (Exception ignored) { }
            }
            public void onLoginError(String message) { }
        }).execute();
        until(() -> !ApiConfig.getToken().isEmpty());
    }

    public static void stop() {
        if (server != null) {
            server.destroy();
            try { server.waitFor(); } catch (InterruptedException ignored) { }
            server = null;
        }
    }

    /** The device's part: its id, Play services installed, images and sounds read as on Android. */
    public static void device() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.applicationInfo = new android.content.pm.ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        Shadows.shadowOf(context.getPackageManager()).installPackage(gms);
        androidContent();
        // the app's sounds (res/raw) play, as on a device
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo());
    }

    /** As on Android, URL.getContent() of an image is its stream (the JVM would hand back an AWT image source). */
    public static synchronized void androidContent() {
        if (contentSet) return;
        contentSet = true;
        try {
            java.net.URLConnection.setContentHandlerFactory(type -> new java.net.ContentHandler() {
                @Override
                public Object getContent(java.net.URLConnection connection) throws java.io.IOException {
                    return connection.getInputStream();
                }
            });
        } catch (Error alreadySetByAnotherSandbox) { }
    }

    /** Runs the main looper (and the tasks' threads) until the condition holds, for up to 15 s. */
    public static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("condition not reached in time");
    }

    public static File filesDir() {
        return RuntimeEnvironment.getApplication().getFilesDir();
    }

    /** The process-wide state a new start of the app has. */
    public static void resetState() {
        ApiConfig.setToken("");
        ApiConfig.onlineMode = true;
        ApiConfig.forcedOfflineMode = false;
        ApiConfig.entrada = true;
        ApiConfig.useLocalDatabase = false;
        ApiConfig.scanReady = true;
        ApiConfig.pendingWithSession.clear();
        ApiConfig.pendingNoSession.clear();
    }
}
