package app.attendance;

import android.content.Context;

import app.callback.AcceptListener;

public class MachineryDetailTask2 extends ServerTask {

    private final AcceptListener listener;

    public MachineryDetailTask2(Context context, AcceptListener listener) {
        super(context, "maquinaria/obra");
        this.listener = listener;
    }

    @Override
    protected void onSuccess(String body) {
        listener.onMessage(body);
    }

    @Override
    protected void onFailure(String message) {
        listener.onAccept(message);
    }
}
