/*
 * Receives MachineryListTask's reply body or its error message.
 */
package app.callback;

public interface MachineryListListener {
    void onMachineryListResponse(String response);
    void onMachineryListError(String message);
}
