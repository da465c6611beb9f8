/*
 * Posts the given payload, not ApiConfig.requestJson, to the machinery list path and forwards the
 * body or the error message.
 */
package app.attendance;

import android.content.Context;

import app.callback.MachineryListListener;

/** Descarga las maquinarias para la base de datos local. */
public class MachineryListTask extends ServerTask {

    private final MachineryListListener listener;

    public MachineryListTask(Context context, MachineryListListener listener, String payload) {
        // Passing TIMEOUT_MS keeps the same 10-second read limit as the short constructor, unlike
        // the 60-second limit of the worker list.
        super(context, "bbdd/maquinarias", payload, TIMEOUT_MS);
        this.listener = listener;
    }

    @Override
    protected void onSuccess(String body) {
        listener.onMachineryListResponse(body);
    }

    @Override
    protected void onFailure(String message) {
        listener.onMachineryListError(message);
    }
}
