/*
 * Posts ApiConfig.requestJson, read when the task runs, to the login path and passes the reply
 * body or the error message to the listener.
 */
package app.attendance;

import android.content.Context;

import app.callback.LoginListener;

public class LoginTask extends ServerTask {

    private final LoginListener listener;

    public LoginTask(Context context, LoginListener listener) {
        super(context, "login");
        this.listener = listener;
    }

    @Override
    protected void onSuccess(String body) {
        listener.onLoginResponse(body);
    }

    @Override
    protected void onFailure(String message) {
        listener.onLoginError(message);
    }
}
