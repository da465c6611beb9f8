/*
 * Posts ApiConfig.requestJson to the site machinery path. The body goes to
 * onMachinerySiteDetailResponse, and any failure, including an unreachable server, goes to
 * onDetailError.
 */
package app.attendance;

import android.content.Context;

import app.callback.MachinerySiteDetailListener;

public class MachinerySiteDetailTask extends ServerTask {

    private final MachinerySiteDetailListener listener;

    public MachinerySiteDetailTask(Context context, MachinerySiteDetailListener listener) {
        super(context, "maquinaria/obra");
        this.listener = listener;
    }

    @Override
    protected void onSuccess(String body) {
        listener.onMachinerySiteDetailResponse(body);
    }

    @Override
    protected void onFailure(String message) {
        listener.onDetailError(message);
    }
}
