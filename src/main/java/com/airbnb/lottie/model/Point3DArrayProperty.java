package com.airbnb.lottie.model;

import app.async.Predicate;
import app.async.Supplier2;
import com.airbnb.lottie.persist.Point3D;

/**
 * An observable array of 3D points (for example a lower and an upper bound) kept in a saved state.
 */
public class Point3DArrayProperty extends ObservableProperty<Point3D[]> {

  public Point3DArrayProperty(Predicate<Point3D[], Point3D[]> setter, Supplier2<Point3D[]> getter) {
    super(setter, getter);
  }
}
