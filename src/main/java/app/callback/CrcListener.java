/*
 * CrcSubmitTask callbacks for the reply body, an error message, or an unreachable server.
 */
package app.callback;

public interface CrcListener {
    void onCrcError(String message);
    void onCrcResponse(String response);
    void onCrcUnreachable();
}
