package app.callback;

public interface RetryListener {
    void onRetry(String package_);
    void onAccept(String editText);
}
