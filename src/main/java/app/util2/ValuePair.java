package app.util2;

/**
 * Two values kept together; both may be changed in place.
 */
public class ValuePair<A, B> {
    public A a;
    public B b;

    public ValuePair(A a, B b) {
        this.a = a;
        this.b = b;
    }
}
