/*
 * Receives the clock-in reply body or an error message from ClockInTask.
 */
package app.callback;

public interface ClockInListener {
    void onClockInResponse(String response);
    void onClockInError(String message);
}
