/*
 * Posts ApiConfig.requestJson to the worker path and forwards the body, or the failure message
 * through onDetailError.
 */
package app.attendance;

import android.content.Context;

import app.callback.WorkerDetailListener;

public class WorkerDetailTask extends ServerTask {

    private final WorkerDetailListener listener;

    public WorkerDetailTask(Context context, WorkerDetailListener listener) {
        this(context, listener, "trabajador");
    }

    /**
     * Package-private, so a subclass can reuse the same callbacks with another path, as the NIF
     * lookup does.
     */
    WorkerDetailTask(Context context, WorkerDetailListener listener, String path) {
        super(context, path);
        this.listener = listener;
    }

    @Override
    protected void onSuccess(String body) {
        listener.onWorkerDetailResponse(body);
    }

    @Override
    protected void onFailure(String message) {
        listener.onDetailError(message);
    }
}
