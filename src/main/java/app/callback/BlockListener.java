/*
 * Declares callbacks that pass a block string or block name to the implementer.
 */
package app.callback;

public interface BlockListener {
    void onBlock(String block);
    void onArrive(String blockName);
}
