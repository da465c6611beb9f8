/*
 * Posts ApiConfig.requestJson to the sites path. A JSONException from onSiteListResponse is only
 * logged by deliver and never reaches onSiteListError.
 */
package app.attendance;

import android.content.Context;

import app.callback.SiteListListener;

public class SiteListTask extends ServerTask {

    private final SiteListListener listener;

    public SiteListTask(Context context, SiteListListener listener) {
        super(context, "obras");
        this.listener = listener;
    }

    @Override
    protected void onSuccess(String body) throws Exception {
        listener.onSiteListResponse(body);
    }

    @Override
    protected void onFailure(String message) {
        listener.onSiteListError(message);
    }
}
