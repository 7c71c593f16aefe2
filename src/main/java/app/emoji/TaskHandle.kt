package app.emoji

/**
 * Handle for a task that can be started and asked whether it has finished.
 */
interface TaskHandle {

    val isDone:Boolean
    fun start()
}
