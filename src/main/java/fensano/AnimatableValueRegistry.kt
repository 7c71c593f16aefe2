/*
 * Implements TextAnimationSource over a list of ChoiceItems. At construction each item's name and
 * target are registered into two parallel lists, so a name's index finds its animatable value.
 * findTrack and getTracks work on these lists, while getValueAt searches the original items and
 * calls their viewCallback with the time.
 */
package fensano

import app.calsario.ChoiceItem
import app.calsario.TextAnimationSource
import app.animation.animatable.AnimatableValue
import app.async.Predicate

import callbacks.EditorView

import app.util2.ListUtils

import ui.viewstack.ViewStack

class AnimatableValueRegistry(
    val items: List<ChoiceItem>, val workspace: EditorView,
    val topTitleStr: String
) : TextAnimationSource {
    /**
     * names[i] and values[i] belong together; register appends to both in the same call to keep
     * the indexes aligned.
     */
    val names = ArrayList<String>(4)
    val values = ArrayList<AnimatableValue<*, *>>(4)

    init {
        for (item in items) {
            register(item.name, item.target)
        }
    }

    fun register(str: String, animatableValue: AnimatableValue<*, *>) {
        names.add(str)
        values.add(animatableValue)
    }

    override val textNames: List<String>
        get() = names

    /**
     * Returns null when no item has that name or its viewCallback is null; otherwise the
     * callback's result is cast to a Screen.
     */
    override fun getValueAt(text: String, curTime: Double): ViewStack.Screen? {
        return items.find {
            it.name == text
        }?.viewCallback?.Func1(curTime) as ViewStack.Screen?
    }

    /**
     * Unlike getValueAt, an unknown name, or an empty registry, throws IllegalStateException
     * instead of returning null.
     */
    override fun findTrack(text: String): AnimatableValue<Any, Any>? {
        if (values.size > 0) {
            val index = ListUtils.findIndex(names, NameEqualsPredicate(text))
            if (index >= 0 ) {
                return values[index] as AnimatableValue<Any, Any>
            }
        }
        throw IllegalStateException("failed to find object for :${text}")
    }

    override fun getTracks(): List<AnimatableValue<*, *>> {
        return values
    }

    /**
     * Exact string equality used by findTrack to locate a name's index.
     */
    class NameEqualsPredicate(val name: String) : Predicate<Boolean, String> {
        override fun Func1(s: String): Boolean {
            return s == name
        }
    }
}
