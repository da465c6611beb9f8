/*
 * Receives TrabajadoresTask's reply body or its error message.
 */
package app.callback;

public interface TrabajadoresListener {
    void onTrabajadoresError(String message);
    void onTrabajadoresResponse(String response);
}
