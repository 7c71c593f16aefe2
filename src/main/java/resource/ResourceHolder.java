package resource;

/**
 * The kinds of value a UnityValueObject holds: one constant, a curve over the particle's
 * lifetime, or a random pick between two values. The numbers are also what the native particle
 * system receives as a modifier value's type.
 */
public final class ResourceHolder {
    private static final int CONST = 0;
    private static final int CURVE = 1;
    private static final int RANDOM = 2;

    private ResourceHolder() {
    }

    public static int constType() {
        return CONST;
    }

    public static int curveType() {
        return CURVE;
    }

    public static int randomType() {
        return RANDOM;
    }
}
