package rx.fusion;

import io.reactivex.annotations.NonNull;
import io.reactivex.annotations.Nullable;

/**
 * Minimal queue interface.
 *
 * <p>The name of the methods are interface compatible with {@code Queue} so
 * implementations can implement both {@code Queue} and {@code SimpleQueue}
 * at the same time.
 *
 * @param <T> the contained value type
 */
public interface SimpleQueue<T> {

	/**
	 * Tries to add the given value to the queue.
	 *
	 * @param value the new value, not-null
	 * @return true if successful
	 */
	boolean offer(@NonNull T value);

	/**
	 * Retrieves and removes the head of this queue,
	 * or returns {@code null} if this queue is empty.
	 *
	 * @return the head of this queue, or {@code null} if this queue is empty
	 * @throws Exception on error
	 */
	@Nullable
	T poll() throws Exception;

	/**
	 * Returns {@code true} if this queue contains no elements.
	 *
	 * @return {@code true} if this queue contains no elements
	 */
	boolean isEmpty();

	/**
	 * Removes all the elements from this queue.
	 */
	void clear();

}
