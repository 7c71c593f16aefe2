package com.airbnb.lottie.model;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import callback.ResultCallback;

/**
 * An event source of (old, new) pairs: the owner calls o when something changed, and each
 * observer hears it unless the source is switched off with v(false) (callers do that around a
 * change they report themselves).
 */
public class SwitchableChangeSource<T> {

  private final List<ResultCallback<T, T>> observers = new CopyOnWriteArrayList<>();
  private volatile boolean enabled = true;

  /** Adds an observer; returns it so it can be removed with b. */
  public ResultCallback<T, T> a(ResultCallback<T, T> observer) {
    if (observer != null && !observers.contains(observer)) {
      observers.add(observer);
    }
    return observer;
  }

  /** Removes an observer added with a. */
  public void b(ResultCallback<T, T> observer) {
    observers.remove(observer);
  }

  /** Tells every observer of a change from oldValue to newValue, while the source is on. */
  public void o(T oldValue, T newValue) {
    if (!enabled) {
      return;
    }
    for (ResultCallback<T, T> observer : observers) {
      observer.onResult(oldValue, newValue);
    }
  }

  /** Switches notification on or off. */
  public void v(boolean enabled) {
    this.enabled = enabled;
  }
}
