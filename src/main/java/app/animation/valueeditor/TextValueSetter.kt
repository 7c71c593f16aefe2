/*
 * Declares a single hook that binds a text string to an animatable value.
 */
package app.animation.valueeditor

import app.animation.animatable.AnimatableValue

interface TextValueSetter<K,V> {
    fun bindText(text:String, animatable: AnimatableValue<K, V>)
}
