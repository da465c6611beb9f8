package app.attendance;

import android.content.Context;

import app.callback.BeginListener;

public class LoginTask extends ServerTask {

    private final BeginListener listener;

    public LoginTask(Context context, BeginListener listener) {
        super(context, "login");
        this.listener = listener;
    }

    @Override
    protected void onSuccess(String body) {
        listener.onBegin(body);
    }

    @Override
    protected void onFailure(String message) {
        listener.onFinishEdit(message);
    }
}
