package com.airbnb.lottie.model;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import app.async.Predicate;
import app.async.Supplier2;
import callback.ResultCallback;

/**
 * An observable property kept somewhere else (usually in a saved state): the getter reads it, the
 * setter writes it and returns the value it kept, and observers hear (old, new) whenever a write
 * changes it.
 */
public class ObservableProperty<T> {

  private final Predicate<T, T> setter;
  private final Supplier2<T> getter;
  private final List<ResultCallback<T, T>> observers = new CopyOnWriteArrayList<>();
  private volatile boolean notifying = true;

  public ObservableProperty(Predicate<T, T> setter, Supplier2<T> getter) {
    this.setter = setter;
    this.getter = getter;
  }

  /** The current value. */
  public T w() {
    return getter.get();
  }

  /** Writes a value; observers are told when the kept value changed. Returns the kept value. */
  public T A(T value) {
    T old = w();
    T kept = setter.Func1(value);
    if (notifying && !Objects.equals(old, kept)) {
      for (ResultCallback<T, T> observer : observers) {
        observer.onResult(old, kept);
      }
    }
    return kept;
  }

  /**
   * Turns telling observers of writes off (false) or back on (true); callers that record their own
   * undo step around a write switch it off meanwhile.
   */
  public void v(boolean enabled) {
    notifying = enabled;
  }

  /** Adds an observer of changes; disposing the returned token removes it again (as h does). */
  public SubscriptionHandle a(ResultCallback<T, T> observer) {
    if (observer != null && !observers.contains(observer)) {
      observers.add(observer);
    }
    return () -> h(observer);
  }

  /** Ends a subscription made through a. */
  public void b(SubscriptionHandle subscription) {
    if (subscription != null) {
      subscription.dispose();
    }
  }

  /** Removes an observer. */
  public void h(ResultCallback<T, T> observer) {
    observers.remove(observer);
  }
}
