/*
 * Wraps a bounded ArrayBlockingQueue: push waits while the queue is full and pop waits while it is
 * empty.
 */
package app.util2

import java.util.concurrent.ArrayBlockingQueue

class BlockingBuffer<T>(capacity: Int) {
    val queue: ArrayBlockingQueue<T> = ArrayBlockingQueue(capacity)
    fun push(value: T) {
        try {
            queue.put(value)
        } catch (e: InterruptedException) {
            // Interruption restores the thread's flag and propagates; other failures are only
            // logged, and the value is dropped.
            Thread.currentThread().interrupt()
            throw e
        } catch (e: Exception) {
            AppLogger.error("TAG", e)
        }
    }

    fun pop(): T? {
        return try {
            queue.take()
        } catch (e: Exception) {
            AppLogger.error("TAG", e)
            null
        }
    }
}
