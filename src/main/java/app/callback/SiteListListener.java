/*
 * SiteListTask callbacks; a JSONException thrown on success is only logged.
 */
package app.callback;

import org.json.JSONException;

public interface SiteListListener {
    void onSiteListResponse(String response) throws JSONException;
    void onSiteListError(String message);
}
