/*
 * A UserAction whose perform passes onperformValue to dependency.A and whose undo passes
 * onundoValue, so a single value change can be replayed or reverted.
 */
package com.elrirel.utils.undos

import com.airbnb.lottie.model.ObservableProperty
import com.elrirel.utils.UserAction

class DependencyValueAction<T>(
    val onperformValue: T?,
    val onundoValue: T?,
    val dependency: ObservableProperty<T>
) : UserAction() {

    override fun perform() {
        dependency.A(onperformValue)
    }

    override fun undo() {
        dependency.A(onundoValue)
    }

}
