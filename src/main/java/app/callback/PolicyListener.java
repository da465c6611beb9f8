/*
 * Receives PolicyTask's reply body or its error message.
 */
package app.callback;

public interface PolicyListener {
    void onPolicyError(String message);
    void onPolicyResponse(String response);
}
