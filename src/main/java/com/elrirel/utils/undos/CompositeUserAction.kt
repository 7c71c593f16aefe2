package com.elrirel.utils.undos

import com.elrirel.utils.UserAction
import java.util.Stack

/**
 * A UserAction which contains multiple actions.
 * Create the CompositeUserAction and then add the actions using actions.add(action).
 * Undo runs the contained actions in reverse order.
 */
class CompositeUserAction : UserAction() {
    val actions = Stack<UserAction>()
    override fun perform() {
        // Iterates the Stack from bottom up, in the order actions were added.
        for (userAction in actions) {
            userAction.perform()
        }
    }

    override fun undo() {
        // Reversed so later actions are undone first, since they may depend on earlier ones.
        for (userAction in actions.reversed()) {
            userAction.undo()
        }
    }
}
