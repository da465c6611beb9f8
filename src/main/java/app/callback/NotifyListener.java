package app.callback;

public interface NotifyListener {
    void onNotify(String message);
    void onGrant(String message);
}
