package app.callback;

import org.json.JSONException;

public interface DropListener {
    void onDrop(String method);
    void onCreate2(String method) throws JSONException;
}
