package com.airbnb.lottie.model;

/**
 * When a part of a layer last had its content started over and last changed: the renderer
 * compares these stamps with the ones of the frame it holds to know what to rebuild.
 */
public class TouchTime<S, U> {
  public S startTime;
  public U updateTime;

  public TouchTime(S startTime, U updateTime) {
    this.startTime = startTime;
    this.updateTime = updateTime;
  }

  @Override
  public String toString() {
    return "TouchTime{start=" + startTime + ", update=" + updateTime + '}';
  }
}
