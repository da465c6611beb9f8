/*
 * Posts ApiConfig.requestJson to the contractor machinery path and hands the body to the listener.
 * Failures go to onDetailError, a name the worker and site detail listeners share, so one class
 * implementing several receives them all in that one method.
 */
package app.attendance;

import android.content.Context;

import app.callback.MachineryDetailListener;

public class MachineryDetailTask extends ServerTask {

    private final MachineryDetailListener listener;

    public MachineryDetailTask(Context context, MachineryDetailListener listener) {
        super(context, "maquinaria/contrata");
        this.listener = listener;
    }

    @Override
    protected void onSuccess(String body) {
        listener.onMachineryDetailResponse(body);
    }

    @Override
    protected void onFailure(String message) {
        listener.onDetailError(message);
    }
}
