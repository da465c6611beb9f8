package app.callback;

public interface JumpListener {
    void onJump(String jumpText);
    void onHeader(String jumpText);
}
