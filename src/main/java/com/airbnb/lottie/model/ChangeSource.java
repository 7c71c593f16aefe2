package com.airbnb.lottie.model;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import callback.ResultCallback;

/**
 * A plain event source: observers added through a hear each (old, new) pair that e sends.
 */
public class ChangeSource<T> {

  private final List<ResultCallback<T, T>> observers = new CopyOnWriteArrayList<>();

  /** Adds an observer; the returned handle removes it again. */
  public SubscriptionHandle a(ResultCallback<T, T> observer) {
    if (observer != null && !observers.contains(observer)) {
      observers.add(observer);
    }
    return () -> observers.remove(observer);
  }

  /** Tells every observer about the change from old to current. */
  public void e(T old, T current) {
    for (ResultCallback<T, T> observer : observers) {
      observer.onResult(old, current);
    }
  }
}
