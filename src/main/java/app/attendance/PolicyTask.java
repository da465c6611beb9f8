package app.attendance;

import android.content.Context;

import app.callback.CancelListener;

public class PolicyTask extends ServerTask {

    private final CancelListener listener;

    public PolicyTask(Context context, CancelListener listener) {
        super(context, "politica");
        this.listener = listener;
    }

    @Override
    protected void onSuccess(String body) {
        listener.onAlert(body);
    }

    @Override
    protected void onFailure(String message) {
        listener.onCancel(message);
    }
}
