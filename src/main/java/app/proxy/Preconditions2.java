/*
 * Static guards that throw NullPointerException for null references or IllegalArgumentException
 * for false conditions, each with an optional message; the requireNonNull forms return their
 * argument, so a check can be used inline in an assignment.
 */
package app.proxy;

public final class Preconditions2 {

    /**
     * Any null element throws; an empty argument list passes.
     */
    public static void requireAllNonNull(Object... objects) {
        for (Object o : objects) {
            if (o == null) {
                throw new NullPointerException();
            }
        }
    }

    public static void checkArgument(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }

    public static void checkArgument(boolean expression, String message) {
        if (!expression) {
            throw new IllegalArgumentException(message);
        }
    }

    public static <T> T requireNonNull(T obj) {
        if (obj == null) {
            throw new NullPointerException();
        }
        return obj;
    }

    public static <T> T requireNonNull(T obj, String message) {
        if (obj == null) {
            throw new NullPointerException(message);
        }
        return obj;
    }
}
