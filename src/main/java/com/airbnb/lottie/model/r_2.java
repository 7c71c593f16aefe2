package com.airbnb.lottie.model;

import app.async.Predicate;
import app.async.Supplier2;
import com.airbnb.lottie.persist.Point3D;

/**
 * An observable array of 3D points kept somewhere else, such as a particle emitter's direction
 * range: the getter reads the array, the setter writes a new one and returns what was kept.
 */
public class r_2 extends g<Point3D[]> {

  public r_2(Predicate<Point3D[], Point3D[]> setter, Supplier2<Point3D[]> getter) {
    super(setter, getter);
  }
}
