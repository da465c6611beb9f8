package app.callback;

import org.json.JSONException;

public interface DropListener {
    void onDrop(String method);
    void onObraAssigned(String method) throws JSONException;
}
