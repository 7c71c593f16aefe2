/*
 * Declares a generic interface with a type parameter and no methods.
 */
package app.rx;

public interface RxSource<T> {
}
