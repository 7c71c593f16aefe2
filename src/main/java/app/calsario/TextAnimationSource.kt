/*
 * Looks up editing screens and animated tracks by text name, where either lookup may return null,
 * and also lists the tracks and the names.
 */
package app.calsario

import app.animation.animatable.AnimatableValue
import ui.viewstack.ViewStack.Screen

interface TextAnimationSource {
    fun getValueAt(text: String, curTime: Double): Screen?
    fun findTrack(text: String): AnimatableValue<Any, Any>?
    fun getTracks(): List<AnimatableValue<*, *>>?
    val textNames: List<String>
}
