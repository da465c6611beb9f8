/*
 * Posts ApiConfig.requestJson to the policy path and forwards the reply body or the error message
 * to the listener.
 */
package app.attendance;

import android.content.Context;

import app.callback.PolicyListener;

public class PolicyTask extends ServerTask {

    private final PolicyListener listener;

    public PolicyTask(Context context, PolicyListener listener) {
        super(context, "politica");
        this.listener = listener;
    }

    @Override
    protected void onSuccess(String body) {
        listener.onPolicyResponse(body);
    }

    @Override
    protected void onFailure(String message) {
        listener.onPolicyError(message);
    }
}
