package app.calsario

import app.animation.animatable.BaseAnimatableValue
import app.async.Predicate
import ui.viewstack.ViewStack

/**
 * Holds a label, the value it edits and a callback that builds the editing screen for a given
 * time.
 */
class ChoiceItem(
        val target: BaseAnimatableValue<*, *>,
        val name: String,
        /** Takes the time and returns the editor screen for it. */
        val viewCallback: Predicate<*, in Double>)
