/*
 * Argument checks that throw unchecked exceptions on bad input.
 */
package app.util;

import androidx.annotation.NonNull;

import java.util.List;

public final class Preconditions2 {


    public static void requireNonNull(Object object) {
        if (object == null)
            throw new NullPointerException("The argument must be non-null!");
    }

    public static void checkIndex(int index,  @NonNull List<?> dataset) {
        requireNonNull(dataset);
        // Accepts 0 to size-1, so an empty list rejects every index; a list of size 3 allows 0, 1
        // and 2.
        if (index < 0 || index >= dataset.size())
            throw new IndexOutOfBoundsException("The Index must lie within the bounds of the specified dataset (0 <= index < dataset.size).");
    }
}
