package app.attendance;

import android.content.Context;

import app.callback.OpenListener;

public class MachineryDetailTask extends ServerTask {

    private final OpenListener listener;

    public MachineryDetailTask(Context context, OpenListener listener) {
        super(context, "maquinaria/contrata");
        this.listener = listener;
    }

    @Override
    protected void onSuccess(String body) {
        listener.onOpen(body);
    }

    @Override
    protected void onFailure(String message) {
        listener.onAccept(message);
    }
}
