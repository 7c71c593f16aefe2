package app.async;

/**
 * Two-argument function whose result type comes first: TriFunction&lt;R, A, B&gt; maps (A, B) to R.
 */
public interface TriFunction<R, A, B> {
    R apply(A a, B b);
}
