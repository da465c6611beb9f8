/*
 * Posts the app's CRC with the device id and locale, building its own body instead of using the
 * payload or ApiConfig.requestJson. An unreachable server is reported through a separate callback
 * rather than as a failure message.
 */
package app.attendance;

import android.content.Context;

import org.json.JSONObject;

import app.callback.CrcListener;
import app.model.ApiConfig;

/** Envía el CRC de la aplicación para comprobar su integridad. */
public class CrcSubmitTask extends ServerTask {

    private final CrcListener listener;
    private final String crc;

    public CrcSubmitTask(Context context, CrcListener listener, String crc) {
        super(context, "crc");
        this.listener = listener;
        this.crc = crc;
    }

    @Override
    protected String body() throws Exception {
        JSONObject json = new JSONObject();
        json.put("crc", crc);
        // The body is built when the task runs, so it sends the locale ApiConfig holds at that
        // moment.
        json.put("idDispositivo", AppUtils.getAndroidId(context.getContentResolver()));
        json.put("locale", ApiConfig.locale);
        return json.toString();
    }

    @Override
    protected void onSuccess(String body) {
        listener.onCrcResponse(body);
    }

    @Override
    protected void onFailure(String message) {
        listener.onCrcError(message);
    }

    @Override
    protected void onUnreachable() {
        listener.onCrcUnreachable();
    }
}
