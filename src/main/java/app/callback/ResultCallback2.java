package app.callback;

/**
 * Single-method callback that receives three values at once.
 */
public interface ResultCallback2<A, B, C> {
    void onResult(A first, B second, C third);
}
