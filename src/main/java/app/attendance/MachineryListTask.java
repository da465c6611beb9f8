package app.attendance;

import android.content.Context;

import app.callback.CommitListener;

/** Descarga las maquinarias para la base de datos local. */
public class MachineryListTask extends ServerTask {

    private final CommitListener listener;

    public MachineryListTask(Context context, CommitListener listener, String payload) {
        super(context, "bbdd/maquinarias", payload, TIMEOUT_MS);
        this.listener = listener;
    }

    @Override
    protected void onSuccess(String body) {
        listener.onCommit(body);
    }

    @Override
    protected void onFailure(String message) {
        listener.onEnd(message);
    }
}
