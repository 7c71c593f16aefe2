/*
 * Runs tasks on single-thread executors picked by id, so tasks sharing an id run one at a time in
 * submission order, while different ids can run in parallel. An id stays with the worker that
 * first got it; a new id joins the worker holding the fewest ids, or the first such worker on a
 * tie.
 */
package app.util2

import app.async.Supplier2
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

class KeyedExecutor {
    class Worker(
        val executor: ExecutorService = Executors.newSingleThreadExecutor(),
        val taskIds: HashSet<Long> = HashSet()
    )

    private val workers: Array<Worker>

    init {
        /**
         * There are at least two workers, even when fewer CPUs are reported.
         */
        val count = AppUtils.getCpuCount().let {
            if (it < 2) 2 else it
        }
        workers = Array(count) {
            Worker()
        }
    }

    private val threadAssignments: MutableMap<Long, Long> = Collections.synchronizedMap(HashMap())
    /**
     * Synchronized so that concurrent calls register a new id on exactly one worker; ids are never
     * removed afterwards.
     */
    @Synchronized
    private fun selectWorker(id: Long): Worker {
        var selected: Worker? = workers.firstOrNull {
            id in it.taskIds
        }
        if (null == selected) {
            val selectedSize = workers.minOf {
                it.taskIds.size
            }
            selected = checkNotNull(workers.firstOrNull {
                it.taskIds.size == selectedSize
            })
            selected.taskIds.add(id)
        }
        return checkNotNull(selected)
    }

    fun execute(id: Long, runnable: Runnable) {
        // Exceptions are only logged, and execute returns nothing to wait on.
        selectWorker(id).executor.submit {
            try {
                runnable.run()
            } catch (e: Exception) {
                AppLogger.error("SerialPool", e.message)
            }
        }
    }

    /**
     * Blocks until the task ends; calling it from a task already running on the same id's worker
     * would wait forever, because that worker has one thread.
     */
    fun <T> submitAndWait(id: Long, task: Supplier2<T>): T {
        return submitTask(id, task).get()
    }

    fun <T> submitTask(id: Long, task: Supplier2<T>): Future<T> {
        val selectWorker = selectWorker(id)
        return selectWorker.executor.submit<T> {
            task.get()
        }
    }
}
