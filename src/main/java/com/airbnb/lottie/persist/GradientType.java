/*
 * The two gradient shapes that a gradient fill or stroke state can use.
 */
package com.airbnb.lottie.persist;

public enum GradientType
{
  Linear,
  Radial,
}
