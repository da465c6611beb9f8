/*
 * Receives WorkerListTask's reply body or its error message.
 */
package app.callback;

public interface WorkerListListener {
    void onWorkerListResponse(String response);
    void onWorkerListError(String message);
}
