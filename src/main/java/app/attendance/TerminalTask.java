package app.attendance;

import android.content.Context;

import app.callback.NotifyListener;

/** Valida el terminal con el token guardado ("terminal/" + modo). */
public class TerminalTask extends ServerTask {

    private final NotifyListener listener;

    public TerminalTask(Context context, NotifyListener listener, String mode) {
        super(context, "terminal/" + mode);
        this.listener = listener;
    }

    @Override
    protected void onSuccess(String body) {
        listener.onGrant(body);
    }

    @Override
    protected void onFailure(String message) {
        listener.onNotify(message);
    }
}
