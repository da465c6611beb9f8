package app.attendance;

import android.content.Context;

import app.callback.WorkerDetailListener;

/** WorkerDetailTask by NIF: the same answers from its own path. */
public class WorkerNifDetailTask extends WorkerDetailTask {

    public WorkerNifDetailTask(Context context, WorkerDetailListener listener) {
        super(context, listener, "trabajador/nif");
    }
}
