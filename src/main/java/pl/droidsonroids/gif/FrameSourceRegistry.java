package pl.droidsonroids.gif;

import java.util.HashMap;
import java.util.Map;

/**
 * The frame-source factories by kind ("gif", "webp", "png" ...); a kind with no factory of its own
 * uses the one registered as "unknown".
 */
public final class FrameSourceRegistry {
    private static final FrameSourceRegistry INSTANCE = new FrameSourceRegistry();

    private final Map<String, FrameSourceFactory> factories = new HashMap<>();

    private FrameSourceRegistry() {
    }

    public static FrameSourceRegistry getInstance() {
        return INSTANCE;
    }

    /** Registers the factory of a kind, replacing an earlier one. */
    public synchronized void register(String type, FrameSourceFactory factory) {
        factories.put(type, factory);
    }

    /**
     * Opens a file as a source of the given kind; null when no factory serves the kind or the file
     * can't be opened. The last two arguments are the size asked for; the sources decode at their
     * own size.
     */
    public FrameSource open(String path, String type, boolean isFromAssets, int width, int height) {
        FrameSourceFactory factory;
        synchronized (this) {
            factory = factories.get(type);
            if (factory == null) factory = factories.get("unknown");
        }
        return factory == null ? null : factory.c(path, isFromAssets);
    }
}
