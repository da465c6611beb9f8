/*
 * Callback asked to remove the item at a given index.
 */
package app.callback;

public interface ItemRemovalListener {
    void removeItem(int index);
}
