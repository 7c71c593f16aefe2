/*
 * Picks one of two media writers when open runs and forwards later calls to it. open tries the
 * primary supplier's writer if primary is preferred. A writer that returns false or throws is
 * released and cleared. Unless the thread was interrupted, open then uses the fallback. A latch
 * released at the end of open lets addFrame and addAudio block until it finishes. Each instance
 * opens only once.
 */
package app.encode;

import android.graphics.Bitmap;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class DeferredEncoder implements MediaWriter {
	/**
	 * Counted down once by open in every outcome, so waiting threads wake on failure as well.
	 */
	public final CountDownLatch initLatch = new CountDownLatch(1);
	public final Supplier<MediaWriter> primarySupplier;
	public final Supplier<MediaWriter> fallbackSupplier;
	public final Consumer<MediaWriter> releaseEncoder;
	public final AtomicBoolean started = new AtomicBoolean();

	public volatile boolean preferPrimary = true;
	public volatile MediaWriter activeEncoder;
	/**
	 * Written by the opening thread and read by others once the latch is released, hence volatile.
	 */
	public volatile RuntimeException initError;
	public volatile boolean initSucceeded;

	public DeferredEncoder(Supplier<MediaWriter> primarySupplier,
						   Supplier<MediaWriter> fallbackSupplier,
						   Consumer<MediaWriter> releaseEncoder) {
		this.primarySupplier = primarySupplier;
		this.fallbackSupplier = fallbackSupplier;
		this.releaseEncoder = releaseEncoder;
	}

	/**
	 * Follows at most 16 links of the cause chain. Example: a RuntimeException that wraps an
	 * InterruptedException gives true.
	 */
	public static boolean hasInterruptCause(Throwable error) {
		for (int depth = 0; error != null && depth < 16; depth++, error = error.getCause()) {
			if (error instanceof InterruptedException) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean open(String outputPath, boolean writeImage, boolean writeSound,
						int outputWidth, int outputHeight, float frameRate) {
		// Only the first call gets past this check; any later one throws, so the latch is counted
		// down just once.
		if (!started.compareAndSet(false, true)) {
			throw new IllegalStateException("Encoder cannot be reused");
		}
		try {
			if (preferPrimary) {
				MediaWriter primary = primarySupplier.get();
				if (primary != null) {
					boolean primaryOpened = false;
					// Set before open is attempted; if open returns false or throws, the finally
					// block passes the primary to releaseEncoder and clears this field.
					activeEncoder = primary;
					try {
						primaryOpened = primary.open(outputPath, writeImage, writeSound,
								outputWidth, outputHeight, frameRate);
					} catch (RuntimeException error) {
						// If the fallback then returns false without throwing, this error stays as
						// the cause that awaitEncoder reports.
						initError = error;
					} finally {
						if (!primaryOpened) {
							releaseEncoder.accept(primary);
							activeEncoder = null;
						}
					}
					if (primaryOpened) {
						activeEncoder = primary;
						initSucceeded = true;
						return true;
					}
				}
			}
			// An interrupt during the primary attempt stops the fallback as well
			if (Thread.currentThread().isInterrupted() || hasInterruptCause(initError)) {
				return false;
			}
			// A null fallback makes the open call throw NullPointerException, which the outer
			// catch stores as initError.
			activeEncoder = fallbackSupplier.get();
			initSucceeded = activeEncoder.open(outputPath, writeImage, writeSound,
					outputWidth, outputHeight, frameRate);
			return initSucceeded;
		} catch (RuntimeException error) {
			initError = error;
			return false;
		} finally {
			initLatch.countDown();
		}
	}

	@Override
	public boolean addFrame(Bitmap frame, double duration) {
		return awaitEncoder().addFrame(frame, duration);
	}

	@Override
	public boolean addAudio(short[] pcm, long sampleCount) {
		return awaitEncoder().addAudio(pcm, sampleCount);
	}

	@Override
	public boolean flush() {
		// Does not wait for the latch; a writer is flushed even when it failed to open, but then
		// the result is false.
		if (activeEncoder == null) {
			return false;
		}
		boolean flushed = activeEncoder.flush();
		return initSucceeded && flushed;
	}

	/**
	 * Waits at most 30 seconds. On interrupt it sets the interrupt flag again before throwing, and
	 * it throws when initialization failed.
	 */
	public MediaWriter awaitEncoder() {
		try {
			if (!initLatch.await(30, TimeUnit.SECONDS)) {
				throw new IllegalStateException("Encoder initialization timed out");
			}
		} catch (InterruptedException error) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException("Encoder initialization interrupted", error);
		}
		if (!initSucceeded) {
			throw new IllegalStateException("Encoder initialization failed", initError);
		}
		return activeEncoder;
	}

	public MediaWriter currentEncoder() {
		// Returns null until open has finished, without blocking.
		return initLatch.getCount() == 0 ? activeEncoder : null;
	}

	/**
	 * Only has effect before open; after open it throws.
	 */
	public void setPreferPrimary(boolean preferPrimary) {
		if (started.get()) {
			throw new IllegalStateException("Encoder initialization already started");
		}
		this.preferPrimary = preferPrimary;
	}
}
