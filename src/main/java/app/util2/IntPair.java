package app.util2;

/**
 * An ordered pair of two values of one kind, such as the start and end of a range.
 */
public class IntPair<T> {
    private final T first;
    private final T second;

    public IntPair(T first, T second) {
        this.first = first;
        this.second = second;
    }

    public T getFirst() {
        return first;
    }

    public T getSecond() {
        return second;
    }
}
