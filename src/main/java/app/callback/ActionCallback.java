package app.callback;

/**
 * Single-method callback that receives one value of type T (a result, a selected item, a
 * finished object); callers create it from a lambda or an anonymous class.
 */
public interface ActionCallback<T> {
    void doAction(T value);
}
