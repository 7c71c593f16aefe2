/*
 * Property delegate typed to return a fragment's ViewBinding. getValue passes the stored field,
 * initialised to null, to requireBinding, which throws NullPointerException on every access.
 */
package app.delegate

import androidx.fragment.app.Fragment
import app.view2.ViewBinding
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class FragmentBinding<T : ViewBinding> : ReadOnlyProperty<Fragment, T> {
    private val viewBinding: T ?= null

    override fun getValue(thisRef: Fragment, property: KProperty<*>): T {
        return requireBinding(this, viewBinding)
    }

    companion object {
        // The binding is never assigned, so this always fails.
        @JvmStatic
        fun requireBinding(binding: FragmentBinding<*>, value: ViewBinding?): Nothing {
            throw NullPointerException()
        }
    }

}
