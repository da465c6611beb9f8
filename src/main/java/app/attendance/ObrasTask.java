/*
 * Posts ApiConfig.requestJson to assign a site. onObraAssigned may throw JSONException, which
 * deliver only logs, so a bad reply never reaches onObraAssignError.
 */
package app.attendance;

import android.content.Context;

import app.callback.ObraAssignListener;

public class ObrasTask extends ServerTask {

    private final ObraAssignListener listener;

    public ObrasTask(Context context, ObraAssignListener listener) {
        super(context, "obras/asignar");
        this.listener = listener;
    }

    @Override
    protected void onSuccess(String body) throws Exception {
        listener.onObraAssigned(body);
    }

    @Override
    protected void onFailure(String message) {
        listener.onObraAssignError(message);
    }
}
