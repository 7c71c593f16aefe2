package app.util2

import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A bounded queue drained by one worker thread that starts at construction: the callback opens
 * (onBegin), takes each value until consume returns false or throws, and closes (onEnd). A throw
 * anywhere marks the queue failed with its message. Producers block while the queue is full.
 */
class SlotInfo<T>(capacity: Int, private val callback: Callback<T>) {

    interface Callback<T> {
        fun onBegin()

        /** Handles one value; false ends the run. */
        fun consume(value: T): Boolean

        fun onEnd(hasError: Boolean)
    }

    private val deque = LinkedBlockingDeque<T>(capacity)
    private val finished = AtomicBoolean(false)
    private val failed = AtomicBoolean(false)

    @Volatile
    var errorMessage: String = ""
        private set

    init {
        ThreadPools.submitNonNetwork { run() }
    }

    private fun fail(e: Throwable) {
        failed.set(true)
        if (errorMessage.isEmpty()) errorMessage = e.message ?: e.javaClass.simpleName
        AppLogger.error("SlotInfo", e)
    }

    private fun run() {
        try {
            callback.onBegin()
            var more: Boolean
            do {
                more = callback.consume(deque.take())
            } while (more)
        } catch (e: Throwable) {
            fail(e)
        }
        try {
            callback.onEnd(failed.get())
        } catch (e: Throwable) {
            fail(e)
        }
        finished.set(true)
        deque.clear()
    }

    fun offer(value: T) {
        deque.putLast(value)
        if (finished.get()) deque.clear()
    }

    /** Puts the value ahead of those waiting. */
    fun offerWithPriority(value: T) {
        deque.putFirst(value)
        if (finished.get()) deque.clear()
    }

    fun isFinished(): Boolean = finished.get()

    fun isFailed(): Boolean = failed.get()
}
