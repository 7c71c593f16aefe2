/*
 * Declares a function mapping a non-null input to a result, possibly throwing.
 */
package app.rx;

import io.reactivex.annotations.NonNull;

public interface RxFunction<T, R> {
    R apply(@NonNull T t) throws Exception;
}
