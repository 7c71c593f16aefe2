package app.async;

/**
 * Receives one result of an asynchronous job (a bitmap, a path, a picked value).
 */
public interface BitmapCallback<T> {
    void doAction(T t);
}
