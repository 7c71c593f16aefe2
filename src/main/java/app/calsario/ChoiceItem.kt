package app.calsario

import app.animation.animatable.BaseAnimatableValue
import app.async.Predicate
import ui.viewstack.ViewStack

/**
 * Holds a label, the value it edits and a callback that builds the editing screen for a given
 * time.
 */
class ChoiceItem(
        private val obj: BaseAnimatableValue<Any, Any>,
        private val name: String,
        private val viewCallback: Predicate<ViewStack.Screen?, Double?>) {

    fun getName(): String {
        return name
    }

    fun getTarget() : BaseAnimatableValue<Any, Any>
    {
        return obj
    }

    /**
     * The callback receives the current time and may return null when it has no screen to show.
     */
    fun getViewCallback() : Predicate<ViewStack.Screen?, Double?>
    {
        return viewCallback
    }
}
