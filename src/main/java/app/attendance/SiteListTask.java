package app.attendance;

import android.content.Context;

import app.callback.BindListener;

public class SiteListTask extends ServerTask {

    private final BindListener listener;

    public SiteListTask(Context context, BindListener listener) {
        super(context, "obras");
        this.listener = listener;
    }

    @Override
    protected void onSuccess(String body) throws Exception {
        listener.onBind(body);
    }

    @Override
    protected void onFailure(String message) {
        listener.onAdd(message);
    }
}
