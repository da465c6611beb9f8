/*
 * Receives LoginTask's reply body or its error message.
 */
package app.callback;

public interface LoginListener {
    void onLoginResponse(String response);
    void onLoginError(String message);
}
