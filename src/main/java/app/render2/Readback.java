package app.render2;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One pending readback. Its value is returned once the submission has ended and the pending task,
 * if any, has finished without failure.
 */
public final class Readback<T> {
	public static final ThreadLocal<Readback<?>> currentReadback = new ThreadLocal<>();
	public final T value;
	public final CountDownLatch latch = new CountDownLatch(1);
	public volatile Future<?> pending;
	/**
	 * 작업 중 발생된 Error/Exception 값이다
	 */
	public volatile Throwable failure;
	/**
	 * Run at most once by runCompletion.
	 */
	public Runnable onComplete;
	/**
	 * Earlier readbacks whose completions are run by flushDependencies.
	 */
	public List<? extends Readback<?>> dependencies = Collections.emptyList();

	public Readback(T value) {
		this.value = value;
	}

	public void setPending(Future<?> pending) {
		// Rejected once complete() has run, because get() may already have returned without
		// waiting for this task.
		if (latch.getCount() == 0L)
			throw new IllegalStateException("Submission already ended");
		if (this.pending != null)
			throw new IllegalStateException("Multiple readbacks for one frame");
		this.pending = pending;
	}

	public T get() throws InterruptedException, ExecutionException {
		latch.await();
		// Waits for the latch first so pending is read only after the submission ended and it can
		// no longer change.
		final Future<?> pending = this.pending;
		if (pending != null)
			pending.get();
		final Throwable failure = this.failure;
		if (failure != null)
			throw new ExecutionException(failure);
		return value;
	}

	/**
	 * Waits for the submission to end, restoring the interrupt flag afterwards if interrupted.
	 */
	public void awaitUninterruptibly() {
		boolean interrupted = false;
		try {
			while (true) {
				try {
					latch.await();
					return;
				} catch (InterruptedException ignored) {
					interrupted = true;
				}
			}
		} finally {
			if (interrupted)
				Thread.currentThread().interrupt();
		}
	}

	public void complete() {
		latch.countDown();
	}

	public void flushDependencies() {
		Throwable previous = null;
		// Runs every dependency even if one throws; only the last failure is rethrown, wrapped.
		for (final Readback<?> dependency : dependencies) {
			try {
				dependency.runCompletion();
			} catch (Throwable failure) {
				previous = failure;
			}
		}
		dependencies = Collections.emptyList();
		if (previous != null)
			throw new IllegalStateException("Previous readback failed", previous);
	}

	/**
	 * Clears the callback before running it so a reentrant or repeated call runs it at most once.
	 */
	public void runCompletion() {
		final Runnable callback = onComplete;
		onComplete = null;
		if (callback != null)
			callback.run();
	}

	public void setFailure(Throwable failure) {
		this.failure = failure;
	}

	public void attachWithCompletion(Future<?> pending, Runnable onComplete) {
		setPending(pending);
		this.onComplete = onComplete;
	}

	/**
	 Fails this readback, and its pending task too if that task has not been claimed yet.
	 */
	public void fail(Throwable failure) {
		// Drops the callback so a failed readback never runs its completion.
		onComplete = null;
		if (pending instanceof ReadbackTask task) {
			task.failWith(failure);
		}
		setFailure(failure);
	}

	public void setDependencies(List<? extends Readback<?>> dependencies) {
		this.dependencies = dependencies;
	}

	/**
	 *  A task that is run, failed or cancelled at most once; the first claim wins.
	 */
	public static final class ReadbackTask extends FutureTask<Void> {
		public final AtomicBoolean claimed = new AtomicBoolean();
		public final Runnable onDone;

		public ReadbackTask(Callable<Void> callable) {
			this(callable, () -> {
			});
		}

		public ReadbackTask(Callable<Void> callable, Runnable onDone) {
			super(callable);
			this.onDone = onDone;
		}

		public void failWith(Throwable failure) {
			if (claimed.compareAndSet(false, true)) {
				setException(failure);
			}
		}

		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			// Never interrupts a running task; cancel only succeeds if run or failWith has not
			// claimed the task first.
			return claimed.compareAndSet(false, true) && super.cancel(false);
		}

		@Override
		public void done() {
			try {
				onDone.run();
			} catch (Throwable ignored) {
				// Failures of the done callback are ignored.
			}
		}

		@Override
		public void run() {
			// Claiming first makes run a no-op after cancel or failWith, so the task body runs at
			// most once.
			if (claimed.compareAndSet(false, true)) {
				super.run();
			}
		}
	}
}
