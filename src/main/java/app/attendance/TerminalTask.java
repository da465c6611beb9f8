/*
 * Posts ApiConfig.requestJson to "terminal/" plus the given mode and forwards the reply or the
 * error message.
 */
package app.attendance;

import android.content.Context;

import app.callback.TerminalListener;

/** Valida el terminal con el token guardado ("terminal/" + modo). */
public class TerminalTask extends ServerTask {

    private final TerminalListener listener;

    public TerminalTask(Context context, TerminalListener listener, String mode) {
        // The mode is joined as it is, so a null mode gives the path "terminal/null".
        super(context, "terminal/" + mode);
        this.listener = listener;
    }

    @Override
    protected void onSuccess(String body) {
        listener.onTerminalResponse(body);
    }

    @Override
    protected void onFailure(String message) {
        listener.onTerminalError(message);
    }
}
