/*
 * Receives MachinerySiteDetailTask's reply body or its error message.
 */
package app.callback;

public interface MachinerySiteDetailListener {
    void onDetailError(String message);
    void onMachinerySiteDetailResponse(String response);
}
