package com.airbnb.lottie.model;

import app.async.Disposable;

/**
 * The handle an observable hands back for one subscription; disposing it (or calling a) ends the
 * subscription.
 */
public interface SubscriptionHandle extends Disposable {

  /** Ends the subscription, as dispose does. */
  default void a() {
    dispose();
  }
}
