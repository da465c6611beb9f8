package app.attendance;

import android.content.Context;

import app.callback.BoundListener;

public class TrabajadoresTask extends ServerTask {

    private final BoundListener listener;

    public TrabajadoresTask(Context context, BoundListener listener) {
        super(context, "obra/resumen");
        this.listener = listener;
    }

    @Override
    protected void onSuccess(String body) {
        listener.onAvailable(body);
    }

    @Override
    protected void onFailure(String message) {
        listener.onBound(message);
    }
}
