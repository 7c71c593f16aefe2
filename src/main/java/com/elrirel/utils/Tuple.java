package com.elrirel.utils;

/**
 * Three values held together; the fields may be reassigned in place.
 */
public class Tuple<A, B, C> {
    public A first;
    public B second;
    public C third;

    public Tuple(A first, B second, C third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
