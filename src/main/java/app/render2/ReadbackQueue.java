/*
 * Keeps a window of in-flight readbacks and hands their values to a consumer in submission order.
 * submit registers a readback, lets the producer attach its work, passes the batch to the
 * submitter at once when depth is 1, and retires the oldest when depth are pending; flush submits
 * the rest and drains it. Each readback receives the earlier pending ones as dependencies, and
 * pending and pendingTimes are parallel deques that are always pushed and popped together. close
 * submits the remainder, waits on each, and passes every value to the releaser without calling the
 * consumer.
 */
package app.render2;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Queue of pending readbacks whose results are delivered to the consumer in submission order once
 * {@code depth} readbacks are pending, or on flush.
 *
 * <p>On close every remaining readback is awaited and its value released.
 */
public final class ReadbackQueue<T> implements AutoCloseable {
	public interface Producer<T> {
		void produce(Readback<T> readback) throws Exception;
	}

	public interface BatchSubmitter<T> {
		/**
		 Submits all readbacks that are still pending, oldest first.
		 */
		void submit(List<Readback<T>> readbacks) throws Exception;
	}

	public interface ResultConsumer<T> {
		void accept(double time, T result) throws Exception;
	}

	public interface Releaser<T> {
		void release(T value);
	}

	/**
	 * Depth between 2 and 5; deeper for smaller frames when the size is known.
	 */
	public static int computeDepth(int width, int height, boolean queried) {
		// Example: 640×480 gives 307200, 2097152 / 307200 = 6, capped at 3, so depth 5; 1920×1080
		// gives quotient 1 and depth 3; frames above 2097152 get depth 2.
		if (!queried || width <= 0 || height <= 0)
			return 2;
		final long bytesPerFrame = (long) width * height;
		final long residentBytes = 2L * 1024 * 1024;
		return 2 + (int) Math.min(3L, residentBytes / bytesPerFrame);
	}

	public final int depth;
	public final BatchSubmitter<T> submitter;
	public final ResultConsumer<T> consumer;
	public final Releaser<T> releaser;
	public final ArrayDeque<Readback<T>> pending = new ArrayDeque<>();
	public final ArrayDeque<Double> pendingTimes = new ArrayDeque<>();

	public ReadbackQueue(
		int depth,
		BatchSubmitter<T> submitter,
		ResultConsumer<T> consumer,
		Releaser<T> releaser
	) {
		if (depth < 1 || depth > 5)
			throw new IllegalArgumentException("Invalid CPU readback depth");
		this.depth = depth;
		this.submitter = submitter;
		this.consumer = consumer;
		this.releaser = releaser;
	}

	public void submit(T result, double time, Producer<T> producer) throws Exception {
		final Readback<T> readback = new Readback<>(result);
		// The new readback's dependencies are a snapshot of those still pending ahead of it.
		readback.setDependencies(new ArrayList<>(pending));
		pending.addLast(readback);
		pendingTimes.addLast(time);
		try {
			producer.produce(readback);
		} catch (Exception | Error failure) {
			readback.setFailure(failure);
			readback.complete();
			pending.removeLast();
			pendingTimes.removeLast();
			releaser.release(readback.value);
			throw failure;
		}
		if (depth == 1)
			submitter.submit(new ArrayList<>(pending));
		if (pending.size() >= depth)
			retireFirst();
	}

	public void flush() throws Exception {
		if (!pending.isEmpty())
			submitter.submit(new ArrayList<>(pending));
		while (!pending.isEmpty())
			retireFirst();
	}

	/**
	 * The consumer runs before removal, so if it throws, the readback stays at the head and both
	 * deques stay aligned.
	 */
	public final void retireFirst() throws Exception {
		final Readback<T> readback = pending.getFirst();
		final T result;
		try {
			result = readback.get();
		} catch (InterruptedException interrupted) {
			Thread.currentThread().interrupt();
			throw interrupted;
		}
		consumer.accept(pendingTimes.getFirst(), result);
		pending.removeFirst();
		pendingTimes.removeFirst();
	}

	@Override
	public void close() {
		// If the submitter throws, every remaining readback is failed and its latch released, so
		// the wait loop below cannot block on it.
		if (!pending.isEmpty()) {
			try {
				submitter.submit(new ArrayList<>(pending));
			} catch (Throwable failure) {
				for (final Readback<T> readback : pending) {
					readback.fail(failure);
					readback.complete();
				}
			}
			boolean interrupted = false;
			try {
				while (!pending.isEmpty()) {
					final Readback<T> readback = pending.removeFirst();
					readback.awaitUninterruptibly();
					// An interrupt during get is recorded and the call retried, because the value
					// must still be released; the flag is restored in the finally block.
					while (true) {
						try {
							readback.get();
							break;
						} catch (InterruptedException alreadyInterrupted) {
							interrupted = true;
						} catch (ExecutionException | CancellationException ignored) {
							// Failed readbacks are released without reaching the consumer.
							break;
						}
					}
					releaser.release(readback.value);
				}
				pendingTimes.clear();
			} finally {
				if (interrupted)
					Thread.currentThread().interrupt();
			}
		}
	}
}
