package pl.droidsonroids.gif;

import java.util.HashMap;
import java.util.Map;

/**
 * The frame-source factories by kind ("gif", "webp", "png" ...); a kind with no factory of its own
 * uses the one registered as "unknown".
 */
public final class i_2 {
    private static final i_2 INSTANCE = new i_2();

    private final Map<String, f_2> factories = new HashMap<>();

    private i_2() {
    }

    public static i_2 c() {
        return INSTANCE;
    }

    /** Registers the factory of a kind, replacing an earlier one. */
    public synchronized void d(String type, f_2 factory) {
        factories.put(type, factory);
    }

    /**
     * Opens a file as a source of the given kind; null when no factory serves the kind or the file
     * can't be opened. The last two arguments are the size asked for; the sources decode at their
     * own size.
     */
    public e_2 a(String path, String type, boolean isFromAssets, int width, int height) {
        f_2 factory;
        synchronized (this) {
            factory = factories.get(type);
            if (factory == null) factory = factories.get("unknown");
        }
        return factory == null ? null : factory.c(path, isFromAssets);
    }
}
