/*
 * Runs video and audio cut jobs one at a time on a single background thread and reports their
 * progress to listeners. submitTask joins a request to any queued or running task with the same
 * source, range and output path; otherwise it creates a CutTask and queues runTask. runTask starts
 * the extraction, polls progress once a second until it reaches 100 or three minutes pass, and
 * then removes the task and sends its result. The manager's lock guards the task list and each
 * task's listener list, and runTask makes every notify call under it.
 */
package app.album

import app.encode.MediaConvert
import app.util2.AppLogger
import com.elrirel.natives.NativeMethods
import com.elrirel.utils.FileUtils
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class CutTaskManager {

    private val idCounter = AtomicInteger(0)

    /**
     * One cut job. nativeHandle stays 0 for audio jobs, and for video jobs until execute starts an
     * extraction; progress, finished and success are set only by execute and updateProgress.
     */
    class CutTask(id: Int, pureAudio : Boolean, path: String, beginMS: Long, endMS: Long, savedPath: String) {
        private val listeners = ArrayList<callback.ResourceCallback<CutTask>>()

        private var nativeHandle : Long = 0
        private val path : String = path
        private val beginMS : Long = beginMS
        private val endMS : Long = endMS
        private val savedPath : String = savedPath
        private var success = false
        private var progressValue = 0
        private val id : Int = id

        private var finished = false
        // Stays -1 until the job ends. Video jobs take the value returned when the native
        // extraction is finished, and audio jobs take beginMS once the export returns.
        private var resultTimestamp = -1L

        private val pureAudio : Boolean = pureAudio

        private var canceled = false

        // Only the first cancel of an unfinished task has any effect. A video job that has already
        // started is also stopped natively, while an audio job only gets the flag.
        fun cancel() {
            if(!this.canceled && !finished) {
                canceled = true
                if (getNativeHandle() != 0L) {
                    NativeMethods.video_cancelExtract(getNativeHandle())
                }
            }
        }

        fun isCanceled() : Boolean {
            return this.canceled
        }

        fun notifyStart() {
            for(v in this.listeners) {
                v.onStart(this)
            }
        }

        // Sends onComplete, or onError with "canceled" or "error", then clears the listeners so a
        // second call reaches nobody.
        fun notifyFinish() {
            if(this.success) {
                for (v in this.listeners) {
                    v.onComplete(this)
                }
            }
            else {
                for(v in this.listeners) {
                    v.onError(this,if(this.canceled) "canceled" else "error")
                }
            }
            this.listeners.clear()
        }

        // Reports 100 as 99, so listeners learn of completion only through notifyFinish; the total
        // passed is always 100.
        fun notifyProgress() {
            var value = this.progressValue

            if(value == 100) {
                value = 99
            }
            for(v in this.listeners) {
                v.onProgress(this,value.toLong(),100)
            }
        }

        fun getBeginMS() : Long {
            return this.beginMS
        }

        fun getEndMS() : Long {
            return this.endMS
        }

        fun getId() = this.id

        fun getResultTimestamp() : Long = this.resultTimestamp

        fun getPath() : String = this.path

        fun getListeners() : ArrayList<callback.ResourceCallback<CutTask>> {
            return this.listeners
        }

        // Returns 0 to 100. Once the task is finished it returns 100 without native calls. With no
        // handle it returns the stored value, which is 0 before execute and 100 after an audio
        // export. On the first poll that reads 100 it records success, which needs native status 1
        // and a readable output file, and the timestamp from finishing the extraction; this
        // happens once, because finished then short-circuits.
        fun updateProgress() : Int {
            if(finished) {
                return 100
            }

            if(getNativeHandle() == 0L) {
                return this.progressValue
            }

            this.progressValue = NativeMethods.video_getExtractProgress(getNativeHandle())

            if(this.progressValue == 100) {
                this.finished = true
                this.success = NativeMethods.video_getExtractStatus(this.getNativeHandle()) == 1 && FileUtils.isReadableFile(savedPath)
                resultTimestamp = NativeMethods.video_finishExtractVideo(this.getNativeHandle())
            }

            return this.progressValue
        }

        private fun setNativeHandle(value : Long) {
            nativeHandle = value
        }

        private fun getNativeHandle() : Long {
            return nativeHandle
        }

        fun getSavedPath() : String = this.savedPath

        fun isSuccess() = this.success

        // Video jobs start an extraction and return at once with its handle. Audio jobs export
        // synchronously on the calling thread and set progress to 100 whether or not the export
        // worked, so the next updateProgress call ends polling.
        fun execute() {
            if(!this.pureAudio) {
                this.setNativeHandle(NativeMethods.video_extractVideo(this.path, beginMS, endMS, savedPath))
            }
            else {
                //for audio path
                try {
                    MediaConvert.exportAudio(this.path, savedPath, beginMS, endMS, null)
                    this.resultTimestamp = beginMS
                    this.success = FileUtils.isReadableFile(savedPath)
                } catch (e: Exception) {
                    AppLogger.error(ConvertLogTag.getTag(), "failed to extract audio for path:${path}")
                    this.success = false
                }
                this.progressValue = 100
            }
        }


    }


    /**
     * Tasks that are queued or running; cancelTask removes them, and so does the end of runTask.
     */
    private val tasks = ArrayList<CutTask>()
    /**
     * One worker thread, so tasks run strictly in submission order.
     */
    private val executor = Executors.newSingleThreadExecutor()

    private val lock = Any()

    /**
     * Returns the id of a new task, or of an existing task with the same path, range and saved
     * path; in that case the listener is only added to that task and gets no onStart if the task
     * has already started. The isaudio flag is not part of the match.
     */
    fun submitTask(isaudio : Boolean, path: String, beginMS: Long, endMS: Long, savedPath : String, progess: callback.ResourceCallback<CutTask>) : Long {

        synchronized(lock) {
            for (v in tasks) {
                if (v.getPath() == path && v.getBeginMS() == beginMS && v.getEndMS() == endMS && v.getSavedPath() == savedPath) {
                    v.getListeners().add(progess)
                    return v.getId().toLong()
                }
            }

            val task = CutTask(idCounter.incrementAndGet(), isaudio,path, beginMS, endMS, savedPath)
            task.getListeners().add(progess)
            tasks.add(task)

            executor.submit {
                runTask(task, this, path)
            }
            return task.getId().toLong()
        }

    }

    /**
     * Also polls every task through updateProgress; tasks still queued count as 0. Example: tasks
     * at 40 and 100 give 140 / 2 = 70. An empty list reports 100.
     */
    fun getOverallProgress() : Int {
        var value = 0
        synchronized(lock) {
            for (v in tasks) {
                value += v.updateProgress()
            }
            if (tasks.size == 0) {
                return 100
            }
            return value / tasks.size
        }
    }

    fun isSucceeded(item: CutTask) : Boolean {
        return item.isSuccess()
    }

    /**
     * Ids are compared after conversion to Int. The task leaves the list at once; if it has not
     * started yet, runTask returns early and its finally block still sends the "canceled" error.
     */
    fun cancelTask(id: Long) {
        synchronized(lock) {
            val task = tasks.firstOrNull {
                it.getId() == id.toInt()
            }
            if (task == null) {
                return
            }

            task.cancel()

            tasks.remove(task)
        }
    }

    companion object {
        /**
         * Body of each executor job. The early return for a canceled task still goes through
         * finally, so listeners still get their finish call.
         */
        fun runTask(task: CutTask, manager: CutTaskManager, path: String) {
            try {
                if(task.isCanceled()) {
                    return
                }


                synchronized(manager.lock) {
                    task.notifyStart()
                }

                // execute runs outside the lock, so a long audio export does not block submitTask
                // or progress queries.
                task.execute()

                AppLogger.error(ConvertLogTag.getTag(), "start to cut file:${path}")

                val startTime = System.currentTimeMillis()

                while (true) {
                    // Progress is read and reported in separate lock sections, so a reading of 100
                    // leaves the loop only after it has been reported as 99.
                    val progress = synchronized(manager.lock) { task.updateProgress() }

                    synchronized(manager.lock) {
                        task.notifyProgress()
                    }

                    if (progress == 100) {
                        break
                    }

                    //limit the time of transcode within 3 minutes
                    if ((System.currentTimeMillis().minus(startTime)) > 3 * 60 * 1000) {
                        AppLogger.error(ConvertLogTag.getTag(), "convert is out of time,so we abort it,${task.getPath()}")

                        // Progress is below 100 here, so the task is unfinished and ends as a
                        // "canceled" error.
                        task.cancel()

                        break
                    }

                    Thread.sleep(1000)
                }

                AppLogger.error(
                    ConvertLogTag.getTag(),
                    "finish  cutting file:${path},status:${task.isSuccess()},canceled:${task.isCanceled()}"
                )
            }
            finally {
                // Removal and notification happen together under the lock, so a later submitTask
                // with the same key creates a new task instead of joining a finished one.
                synchronized(manager.lock) {
                    manager.tasks.remove(task)
                    task.notifyFinish()
                }
            }
        }
    }
}
