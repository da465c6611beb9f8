package app.attendance;

import android.content.Context;

import app.callback.RetryListener;

/** WorkerDetailTask by NO code: the same answers from its own path. */
public class WorkerDetailTask2 extends WorkerDetailTask {

    public WorkerDetailTask2(Context context, RetryListener listener) {
        super(context, listener, "trabajador/nif");
    }
}
