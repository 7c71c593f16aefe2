package com.airbnb.lottie.model;

/**
 * A mutable pair: callers read and replace both values in place (a hit/miss counter, a cached
 * value with its last-use time, a name with its handler).
 */
public class f_2<A, B> {

  public A a;
  public B b;

  public f_2(A a, B b) {
    this.a = a;
    this.b = b;
  }
}
