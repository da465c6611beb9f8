package app.callback;

public interface BoundListener {
    void onBound(String block);
    void onAvailable(String blockName);
}
