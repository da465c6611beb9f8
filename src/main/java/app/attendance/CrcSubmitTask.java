package app.attendance;

import android.content.Context;

import org.json.JSONObject;

import app.callback.DeleteListener;
import app.model.ApiConfig;

/** Envía el CRC de la aplicación para comprobar su integridad. */
public class CrcSubmitTask extends ServerTask {

    private final DeleteListener listener;
    private final String crc;

    public CrcSubmitTask(Context context, DeleteListener listener, String crc) {
        super(context, "crc");
        this.listener = listener;
        this.crc = crc;
    }

    @Override
    protected String body() throws Exception {
        JSONObject json = new JSONObject();
        json.put("crc", crc);
        json.put("idDispositivo", AppUtils.getAndroidId(context.getContentResolver()));
        json.put("locale", ApiConfig.locale);
        return json.toString();
    }

    @Override
    protected void onSuccess(String body) {
        listener.onHint(body);
    }

    @Override
    protected void onFailure(String message) {
        listener.onDelete(message);
    }

    @Override
    protected void onUnreachable() {
        listener.onFinish();
    }
}
