package app.async;

/**
 * One-argument function; the result type comes first: Predicate&lt;Boolean, T&gt; tests a T,
 * Predicate&lt;String, Float&gt; formats a Float.
 */
public interface Predicate<R, T> {
    R Func1(T t);
}
