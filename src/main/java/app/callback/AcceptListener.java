package app.callback;

public interface AcceptListener {
    void onAccept(String response);
    void onMessage(String message);
}
