/*
 * Runs one AI edit command at a time after a thread check, rejecting reused ids and old sequence
 * numbers, then checks preconditions, prepares an action, adds it to the undo history and performs
 * it. Preconditions are checked again after prepare and after the history add, and the added
 * action is rolled back when a later check, the top-of-history test or perform fails. Results are
 * kept per command id in a bounded insertion-ordered cache, and a rollback failure stops the
 * session for every later new command.
 */
package layout.aftereffects.ai

import com.elrirel.utils.UserAction
import com.elrirel.utils.undos.MyUndoManager

import layout.ae.ai.motion.MotionRejected

/**
 * Thread-checked boundary for validation, action preparation, undo rollback,
 * session stop, and idempotent result caching.
 */
class AiEditExecutor(
    private val history: MyUndoManager,
    private val validContext: (String) -> Boolean,
    private val checkThread: () -> Unit,
    private val capacity: Int = 128,
) {
    private data class Cached(
        val command: AiEditCommand,
        val result: AiEditResult,
    )

    private val cache = LinkedHashMap<String, Cached>()
    private var lastSequence = 0L
    private var stopped = false

    fun execute(
        command: AiEditCommand,
        revalidate: () -> Boolean,
        prepare: () -> UserAction,
        success: () -> AiEditResult = { AiEditResult(AiEditStatus.APPLIED) },
    ): AiEditResult {
        checkThread()
        // A known id is answered before the stop and sequence checks, so a resent command gets its
        // stored result even after the session stopped.
        findCached(command)?.let { return it }
        if (stopped) return AiEditResult(AiEditStatus.SESSION_STOPPED)
        if (command.sequence <= lastSequence) return AiEditResult(AiEditStatus.RESULT_EXPIRED)
        // The sequence is taken before any check, so a command that then fails still uses up its
        // number; e.g. after 5, a new command with sequence 5 gets RESULT_EXPIRED, which is not
        // cached.
        lastSequence = command.sequence
        preconditionResult(command, revalidate)?.let { return cache(command, it) }
        return try {
            val action = prepare()
            preconditionResult(command, revalidate)?.let { return cache(command, it) }
            // From here every path that does not perform the action rolls the index back, and the
            // finally block releases it on all paths, returns included.
            val index = history.addRollbackable(action)
            try {
                preconditionResult(command, revalidate)?.let {
                    history.rollbackAddedAction(index)
                    return cache(command, it)
                }
                // If another action ended up above this one after the add, the edit is treated as
                // a conflict.
                if (!history.isTopAction(action)) {
                    history.rollbackAddedAction(index)
                    return cache(command, AiEditResult(AiEditStatus.CONFLICT))
                }
                action.perform()
            } catch (e: Exception) {
                history.rollbackAddedAction(index)
                throw e
            } finally {
                history.releaseRollbackableAdd(index)
            }
            cache(command, success())
        } catch (e: MotionRejected) {
            cache(command, AiEditResult(AiEditStatus.NEEDS_CLARIFICATION, e.code))
        } catch (e: AiRollbackFailed) {
            stopSession()
            AiEditResult(AiEditStatus.SESSION_STOPPED, "rollback_failed")
        } catch (e: Exception) {
            cache(command, AiEditResult(AiEditStatus.FAILED, e.message ?: "apply_failed"))
        }
    }

    fun findCached(command: AiEditCommand): AiEditResult? {
        checkThread()
        // Same id with a command that is not equal by == gives ID_REUSED and leaves the stored
        // entry as it is.
        cache[command.id]?.let { cached ->
            return if (cached.command == command) cached.result
            else AiEditResult(AiEditStatus.ID_REUSED)
        }
        if (stopped) return AiEditResult(AiEditStatus.SESSION_STOPPED)
        return null
    }

    fun stopSession() {
        stopped = true
    }

    /**
     * Checks run in this order, so a stale context wins over an open group, and revalidate is only
     * called when both pass.
     */
    private fun preconditionResult(
        command: AiEditCommand,
        revalidate: () -> Boolean,
    ): AiEditResult? = when {
        !validContext(command.contextToken) -> AiEditResult(AiEditStatus.STALE_CONTEXT)
        history.hasOpenGroup() -> AiEditResult(AiEditStatus.GROUP_ACTIVE)
        !revalidate() -> AiEditResult(AiEditStatus.CONFLICT)
        else -> null
    }

    /**
     * Capacity below 1 counts as 1, and since the map keeps insertion order the first key is the
     * id cached earliest.
     */
    private fun cache(command: AiEditCommand, result: AiEditResult) = result.also {
        cache[command.id] = Cached(command, it)
        // Evict the oldest entries once the capacity is exceeded.
        while (cache.size > capacity.coerceAtLeast(1)) cache.remove(cache.keys.first())
    }
}
