package app.callback;

public interface OpenListener {
    void onOpen(String repairText);
    void onAccept(String editText);
}
