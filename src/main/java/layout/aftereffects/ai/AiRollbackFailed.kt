package layout.aftereffects.ai

/**
 * Thrown when restoring a rollback itself failed.
 */
class AiRollbackFailed(cause: Throwable) : IllegalStateException("rollback_failed", cause)
