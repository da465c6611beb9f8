/*
 * Receives MachineryDetailTask's reply body or its error message.
 */
package app.callback;

public interface MachineryDetailListener {
    void onMachineryDetailResponse(String response);
    void onDetailError(String message);
}
