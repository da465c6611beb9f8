/*
 * Receives the reply body or error message of WorkerDetailTask and its subclasses.
 */
package app.callback;

public interface WorkerDetailListener {
    void onWorkerDetailResponse(String response);
    void onDetailError(String message);
}
