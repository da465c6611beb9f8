/*
 * Posts the given payload to the worker list path and forwards the body or the error message.
 */
package app.attendance;

import android.content.Context;

import app.callback.WorkerListListener;

/** Descarga los trabajadores para la base de datos local (lectura larga). */
public class WorkerListTask extends ServerTask {

    /**
     * The 60-second read limit is six times the default, for the whole list. The connect timeout
     * stays at 10 seconds.
     */
    private static final int READ_TIMEOUT_MS = 60000;

    private final WorkerListListener listener;

    public WorkerListTask(Context context, WorkerListListener listener, String payload) {
        super(context, "bbdd/trabajadores", payload, READ_TIMEOUT_MS);
        this.listener = listener;
    }

    @Override
    protected void onSuccess(String body) {
        listener.onWorkerListResponse(body);
    }

    @Override
    protected void onFailure(String message) {
        listener.onWorkerListError(message);
    }
}
