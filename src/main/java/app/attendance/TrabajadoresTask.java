/*
 * Posts ApiConfig.requestJson to the site summary path and forwards the body to
 * onTrabajadoresResponse or the error message to onTrabajadoresError.
 */
package app.attendance;

import android.content.Context;

import app.callback.TrabajadoresListener;

public class TrabajadoresTask extends ServerTask {

    private final TrabajadoresListener listener;

    public TrabajadoresTask(Context context, TrabajadoresListener listener) {
        super(context, "obra/resumen");
        this.listener = listener;
    }

    @Override
    protected void onSuccess(String body) {
        listener.onTrabajadoresResponse(body);
    }

    @Override
    protected void onFailure(String message) {
        listener.onTrabajadoresError(message);
    }
}
