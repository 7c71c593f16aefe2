/*
 * Callback that receives the function name and animatable that changed.
 */
package animation

import app.animation.animatable.AnimatableValue

interface UpdateHandler {
    fun onUpdate(functionName: String?, animatable: AnimatableValue<*, *>?)
}
