package com.airbnb.lottie.model;

/**
 * A mutable pair: callers read and update both halves in place (hit/miss counters, a cached value
 * with its last-use time, a key with its handler).
 */
public class f_2<A, B> {

  public A a;
  public B b;

  public f_2(A a, B b) {
    this.a = a;
    this.b = b;
  }
}
