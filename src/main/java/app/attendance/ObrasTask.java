package app.attendance;

import android.content.Context;

import app.callback.DropListener;

public class ObrasTask extends ServerTask {

    private final DropListener listener;

    public ObrasTask(Context context, DropListener listener) {
        super(context, "obras/asignar");
        this.listener = listener;
    }

    @Override
    protected void onSuccess(String body) throws Exception {
        listener.onObraAssigned(body);
    }

    @Override
    protected void onFailure(String message) {
        listener.onDrop(message);
    }
}
