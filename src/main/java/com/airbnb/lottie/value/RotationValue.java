package com.airbnb.lottie.value;

import java.io.Serializable;

/**
 * A rotation as the editors show it: a is the angle in degrees about the view axis (a point's z
 * rotation); b is a second angle kept beside it, 0 when only the angle is known.
 */
public class RotationValue implements Serializable {
  private final float angle;
  private final float second;

  public RotationValue() {
    this(0f, 0f);
  }

  public RotationValue(float angle) {
    this(angle, 0f);
  }

  public RotationValue(float angle, float second) {
    this.angle = angle;
    this.second = second;
  }

  public float a() {
    return angle;
  }

  public float b() {
    return second;
  }

}
