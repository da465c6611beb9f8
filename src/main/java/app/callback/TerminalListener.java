/*
 * Receives TerminalTask's reply body or its error message.
 */
package app.callback;

public interface TerminalListener {
    void onTerminalError(String message);
    void onTerminalResponse(String response);
}
