package app.analytics

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Bounds concurrent calls. Low-priority calls are held to the ordinary limit, other calls to the
 * total limit; rejected attempts are counted.
 */
class ConcurrencyLimiter(
    private val ordinaryLimit: Int = 256,
    private val totalLimit: Int = 512,
) {
    private val inFlight = AtomicInteger()
    private val rejectedCount = AtomicLong()

    /**
     * Compare-and-set loop so concurrent callers never push the count past the limit. Low-priority
     * callers stop at 256 while others may use up to 512 by default.
     */
    fun tryAcquire(lowPriority: Boolean): Boolean {
        val limit = if (lowPriority) ordinaryLimit else totalLimit
        while (true) {
            val current = inFlight.get()
            if (current >= limit) {
                rejectedCount.incrementAndGet()
                return false
            }
            if (inFlight.compareAndSet(current, current + 1)) return true
        }
    }

    fun release() {
        // Must pair with a successful tryAcquire; an extra release lets the count fall below zero.
        inFlight.decrementAndGet()
    }

    /**
     * Reads and resets together, so each rejection is reported once.
     */
    fun takeRejectedCount(): Long = rejectedCount.getAndSet(0)
}
