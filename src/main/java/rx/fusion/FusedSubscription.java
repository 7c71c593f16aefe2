package rx.fusion;

import app.async.Disposable;

/**
 * A fusion-capable queue that can also be disposed.
 *
 * @see FusionQueue
 * @see Disposable
 * @param <T> the value type emitted
 */
public interface FusedSubscription<T> extends FusionQueue<T>, Disposable {

}
