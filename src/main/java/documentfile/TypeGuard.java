/*
 * Always throws IllegalArgumentException; Closeables calls it for unsupported types.
 */
package documentfile;

public final class TypeGuard {

  public static void reject(final Object v) {
    throw new IllegalArgumentException();
  }
}
