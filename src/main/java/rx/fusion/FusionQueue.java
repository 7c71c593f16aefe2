package rx.fusion;

/**
 * A simple queue that can negotiate a fusion mode.
 *
 * @param <T> the value type emitted
 */
public interface FusionQueue<T> extends SimpleQueue<T> {

    /**
     * Requests a fusion mode from the upstream.
     * @param mode the mode requested
     * @return the established mode
     */
    int requestFusion(int mode);

}
