package callback;

/**
 * Receives a change as its old and new value.
 */
public interface BiActionCallback<A, B> {
    void doAction(A old, B value);
}
