package app.callback;

public interface DeleteListener {
    void onDelete(String deleteData);
    void onHint(String hintText);
    void onFinish();
}
