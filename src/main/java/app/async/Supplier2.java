package app.async;

/**
 * Gives a value each time it is asked; used for lazy creation and for values read late.
 */
public interface Supplier2<T> {
    T get();
}
