/*
 * Callback that passes a single text string to its implementer.
 */
package app.callback;

public interface TextListener {
    void onText(String text);
}
