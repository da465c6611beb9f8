package app.attendance;

import android.content.Context;

import app.callback.RetryListener;

public class WorkerDetailTask2 extends ServerTask {

    private final RetryListener listener;

    public WorkerDetailTask2(Context context, RetryListener listener) {
        super(context, "trabajador/nif");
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
