package app.callback;

public interface FailListener {
    void onFail(String message);
    void onDone(String text);
}
