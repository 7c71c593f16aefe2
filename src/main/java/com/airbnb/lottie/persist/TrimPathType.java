/*
 * Maps stored trim-path type ids to enum values.
 */
package com.airbnb.lottie.persist;

public enum TrimPathType {
  Simultaneously,
  Individually;

  public static TrimPathType forId(int id) {
    // Ids start at 1 and do not match the ordinals, so 1 gives Simultaneously, 2 gives
    // Individually, and anything else throws.
    switch (id) {
      case 1:
        return Simultaneously;
      case 2:
        return Individually;
      default:
        throw new IllegalArgumentException("Unknown trim path type " + id);
    }
  }
}
