package app.attendance;

import android.content.Context;

import app.callback.RetryListener;

public class WorkerDetailTask extends ServerTask {

    private final RetryListener listener;

    public WorkerDetailTask(Context context, RetryListener listener) {
        this(context, listener, "trabajador");
    }

    WorkerDetailTask(Context context, RetryListener listener, String path) {
        super(context, path);
        this.listener = listener;
    }

    @Override
    protected void onSuccess(String body) {
        listener.onRetry(body);
    }

    @Override
    protected void onFailure(String message) {
        listener.onAccept(message);
    }
}
