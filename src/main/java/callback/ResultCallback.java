package callback;

/**
 * Single-method callback that receives two values at once, such as a success flag with its
 * result, or an old value with the new one.
 */
public interface ResultCallback<A, B> {
    void onResult(A first, B second);
}
