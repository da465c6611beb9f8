package app.callback;

public interface CancelListener {
    void onCancel(String message);
    void onAlert(String messageText);
}
