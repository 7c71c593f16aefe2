package com.airbnb.lottie.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.async.Disposable;
import app.convert.TwoWayConverter;
import callback.ResultCallback;

/**
 * A view of another observable property under a converted type: reads convert the source's value
 * back with reverse, writes convert the new value with convert and go to the source, and
 * observers hear the source's changes converted back.
 *
 * @param <A> the type this view shows
 * @param <B> the type the source keeps
 */
public class i_2<A, B> extends g<A> {

  private final g<B> source;
  private final TwoWayConverter<A, B> converter;
  private final Map<ResultCallback<A, A>, ResultCallback<B, B>> bridges = new ConcurrentHashMap<>();

  public i_2(g<B> source, TwoWayConverter<A, B> converter) {
    super(value -> converter.reverse(source.A(converter.convert(value))),
        () -> converter.reverse(source.w()));
    this.source = source;
    this.converter = converter;
  }

  /** Observers are kept on the source, so they also hear writes made there directly. */
  @Override
  public Disposable a(ResultCallback<A, A> observer) {
    if (observer == null) {
      return () -> { };
    }
    ResultCallback<B, B> bridge = bridges.get(observer);
    if (bridge == null) {
      bridge = (oldValue, newValue) ->
          observer.onResult(converter.reverse(oldValue), converter.reverse(newValue));
      bridges.put(observer, bridge);
      source.a(bridge);
    }
    return () -> h(observer);
  }

  @Override
  public void h(ResultCallback<A, A> observer) {
    if (observer == null) {
      return;
    }
    ResultCallback<B, B> bridge = bridges.remove(observer);
    if (bridge != null) {
      source.h(bridge);
    }
  }
}
