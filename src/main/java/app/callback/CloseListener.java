/*
 * Callback that receives a message on close or a title on abort.
 */
package app.callback;

public interface CloseListener {
    void onClose(String message);
    void onAbort(String title);
}
