/*
 * Declares a consumer that takes one value and may throw any exception.
 */
package app.rx;

public interface RxConsumer<T> {
    void accept(T t) throws Exception;
}
