package app.callback;

import org.json.JSONException;

public interface BindListener {
    void onBind(String userText) throws JSONException;
    void onAdd(String userText);
}
