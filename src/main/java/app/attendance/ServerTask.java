/*
 * Common request flow for the server tasks. doInBackground sends one POST through exchange, sorts
 * the outcome into success, unreachable or failure, and calls the matching subclass hook.
 * Subclasses supply the path and the hooks and may replace body, exchange or onUnreachable. post
 * adds the JSON headers and, when one is set, the bearer token, and reads the reply body only for
 * HTTP 200.
 */
package app.attendance;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.quavalio.barcodescanningapp.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.model.ApiConfig;

/**
 * Base de las tareas que envían un JSON por POST a una ruta de ApiConfig.serverUrl.
 * Los métodos del listener se llaman desde el hilo de fondo (doInBackground).
 */
abstract class ServerTask extends AsyncTask<Void, Void, Void> {

    static final int TIMEOUT_MS = 10000;
    private static final String TAG = "ServerTask";

    /** Código HTTP y cuerpo de una respuesta. */
    static final class Reply {
        final int code;
        final String body;

        Reply(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    /** Llamada a un listener, que puede lanzar excepciones. */
    interface Call {
        void run() throws Exception;
    }

    protected final Context context;
    private final String path;
    private final String payload;
    private final int readTimeout;

    ServerTask(Context context, String path, String payload, int readTimeout) {
        this.context = context;
        this.path = path;
        this.payload = payload;
        this.readTimeout = readTimeout;
    }

    ServerTask(Context context, String path) {
        this(context, path, null, TIMEOUT_MS);
    }

    protected abstract void onSuccess(String body) throws Exception;

    protected abstract void onFailure(String message) throws Exception;

    /** Servidor inaccesible. */
    protected void onUnreachable() throws Exception {
        onFailure(context.getString(R.string.servidor_no_disponible));
    }

    /** Cuerpo de la petición: el payload, o ApiConfig.requestJson al ejecutarse. */
    protected String body() throws Exception {
        // requestJson is read when the task runs, not when it is built, so it must be set before
        // that. A task sends whatever value is stored at that moment.
        return payload != null ? payload : ApiConfig.requestJson;
    }

    @Override
    protected Void doInBackground(Void... params) {
        final Reply reply;
        try {
            // An IOException, such as a refused connection or a timeout, means the server is
            // unreachable. Any other exception, such as one thrown while building the body,
            // becomes the generic server error.
            reply = exchange();
        } catch (IOException e) {
            Log.w(TAG, path + ": servidor no disponible", e);
            deliver(this::onUnreachable);
            return null;
        } catch (Exception e) {
            Log.e(TAG, path + ": error preparando la petición", e);
            deliver(() -> onFailure(context.getString(R.string.error_servidor)));
            return null;
        }
        // Only 200 counts as success. Any other code, including other 2xx codes, goes to onFailure
        // with the message from AppUtils.getErrorMessage.
        if (reply.code == HttpURLConnection.HTTP_OK) {
            deliver(() -> onSuccess(reply.body));
        } else {
            deliver(() -> onFailure(AppUtils.getErrorMessage(reply.code, context)));
        }
        return null;
    }

    /** Un intento de envío; ClockInTask lo repite. */
    protected Reply exchange() throws Exception {
        return post(body());
    }

    /**
     * Catches and logs whatever a hook throws, so a listener exception neither escapes
     * doInBackground nor turns a success into a failure callback.
     */
    private void deliver(Call call) {
        try {
            call.run();
        } catch (Exception e) {
            Log.e(TAG, path + ": error en el listener", e);
        }
    }

    Reply post(String json) throws IOException {
        // The path is appended directly, so serverUrl must end with a slash, as ApiConfig's does.
        HttpURLConnection conn = (HttpURLConnection) new URL(ApiConfig.serverUrl + path).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(readTimeout);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Accept", "application/json");
            String token = ApiConfig.getToken();
            // A null or empty token sends no Authorization header.
            if (token != null && !token.isEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer " + token);
            }
            // A null body is sent as an empty one. The length is counted in UTF-8 bytes, not
            // characters, because fixed-length streaming needs the exact byte count.
            byte[] out = (json != null ? json : "").getBytes(StandardCharsets.UTF_8);
            conn.setFixedLengthStreamingMode(out.length);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(out);
            }
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // The body of a non-200 reply is never read, so Reply.body is null there and only
                // onFailure sees such replies.
                return new Reply(code, null);
            }
            try (InputStream in = conn.getInputStream()) {
                // Bytes are collected first and decoded once, so a multibyte UTF-8 character split
                // across 4096-byte chunks still decodes correctly.
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int n;
                while ((n = in.read(chunk)) != -1) {
                    buf.write(chunk, 0, n);
                }
                return new Reply(code, new String(buf.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            conn.disconnect();
        }
    }
}
