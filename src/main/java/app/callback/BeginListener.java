package app.callback;

public interface BeginListener {
    void onBegin(String userText);
    void onFinishEdit(String text);
}
