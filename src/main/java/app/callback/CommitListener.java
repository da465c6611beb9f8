package app.callback;

public interface CommitListener {
    void onCommit(String message);
    void onEnd(String messageText);
}
