package app.util2;

/**
 * Two values kept together; both fields may be changed in place (a start time and a cancelled
 * flag, say).
 */
public class ValuePair<A, B> {
    public A a;
    public B b;

    public ValuePair(A a, B b) {
        this.a = a;
        this.b = b;
    }
}
