/*
 * ObrasTask callbacks; a JSONException thrown on success is only logged.
 */
package app.callback;

import org.json.JSONException;

public interface ObraAssignListener {
    void onObraAssignError(String message);
    void onObraAssigned(String response) throws JSONException;
}
