package layout.aftereffects.ai

import com.elrirel.utils.UserAction
import com.elrirel.utils.undos.MyUndoManager

internal object UndoChainTrimmer {
    // Cuts the chain at the first segment whose previous segment's action is no longer in the undo history.
    fun <T> trimUnusedChain(
        oldestSegment: T?,
        history: MyUndoManager,
        action: (T) -> UserAction?,
        previous: (T) -> T?,
        cut: (T) -> Unit,
    ) {
        // Nothing is cut during an atomic edit, whose actions may not be recorded yet.
        if (history.isAtomicEditActive) return
        var current = oldestSegment
        while (current != null) {
            val older = previous(current) ?: return
            val userAction = action(older)
            if (userAction != null && history.containsActionInHistory(userAction)) {
                current = older
                continue
            }
            // The cut happens on the newer segment, so the older segment with a missing or null
            // action is detached.
            cut(current)
            return
        }
    }
}
