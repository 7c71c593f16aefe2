/*
 * Exposes a ViewGroup's children as a Sequence whose iterator reads getChildAt by index. Its
 * remove steps the index back and calls removeViewAt, so iteration continues at the following
 * child.
 */
package app.view

import android.view.View
import android.view.ViewGroup

fun ViewGroup.children() = object: Sequence<View> {
    override fun iterator() = childIterator()
}
fun ViewGroup.childIterator(): MutableIterator<View>{

    class ViewChildIterator: MutableIterator<View>{
        var index = 0
        override fun next(): View {
            return getChildAt(index++)?: throw IndexOutOfBoundsException()
        }

        override fun hasNext(): Boolean {
            return index < childCount
        }

        override fun remove() {
            removeViewAt(--index)
        }

    }
    return ViewChildIterator()
}
