package com.airbnb.lottie.value;

import java.io.Serializable;

/**
 * A rotation as the editors show it: a is the angle in degrees about the view axis (a point's z
 * rotation); b is a second angle kept beside it, 0 when only the angle is known.
 */
public class b_2 implements Serializable {
  private final float angle;
  private final float second;

  public b_2() {
    this(0f, 0f);
  }

  public b_2(float angle) {
    this(angle, 0f);
  }

  public b_2(float angle, float second) {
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
