package com.airbnb.lottie.value;

import java.io.Serializable;

/**
 * A scale in x and y, 1 meaning the natural size.
 */
public class ScaleXY implements Serializable {
  private float scaleX;
  private float scaleY;

  public ScaleXY(float sx, float sy) {
    this.scaleX = sx;
    this.scaleY = sy;
  }

  public ScaleXY() {
    this(1f, 1f);
  }

  public float getScaleX() {
    return scaleX;
  }

  public float getScaleY() {
    return scaleY;
  }

  public void set(float scaleX, float scaleY) {
    this.scaleX = scaleX;
    this.scaleY = scaleY;
  }

  public void set(ScaleXY other) {
    set(other.scaleX, other.scaleY);
  }

  public boolean equals(float scaleX, float scaleY) {
    return this.scaleX == scaleX && this.scaleY == scaleY;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof ScaleXY)) {
      return false;
    }
    return equals(((ScaleXY) o).scaleX, ((ScaleXY) o).scaleY);
  }

  @Override
  public int hashCode() {
    return 31 * Float.floatToIntBits(scaleX) + Float.floatToIntBits(scaleY);
  }

  @Override
  public String toString() {
    return getScaleX() + "x" + getScaleY();
  }
}
