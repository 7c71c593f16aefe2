/*
 * Mirrors an item's selected flag onto a container view found by containerId, which defaults to
 * R.id.tv_container. Each click and bind looks the container up again in the given row view, so
 * onReset works only after one of them has stored a container.
 */
package app.grid

import android.view.View
import android.view.ViewGroup
import com.elrirel.R

open class ContainerSelectableItem(
    private val clickTwiceDeselect: Boolean,
    private val containerId: Int = R.id.tv_container
) : SelectableItem(false) {
    private lateinit var container: ViewGroup

    fun getContainer(): ViewGroup = container

    fun setContainer(value: ViewGroup) {
        container = value
    }

    override fun onItemClick(view: View, clicktime: Int) {
        super.onItemClick(view, clicktime)
        setContainer(view.findViewById<ViewGroup>(containerId))
        // With clickTwiceDeselect a second click clears the selection; otherwise a click can only
        // select.
        if (clickTwiceDeselect) {
            setSelected2(!isSelected2())
            getContainer().isSelected = isSelected2()
        } else if (!isSelected2()) {
            setSelected2(true)
            getContainer().isSelected = isSelected2()
        }
    }

    override fun onReset() {
        super.onReset()
        getContainer().isSelected = isSelected2()
    }

    override fun onBind(view: View) {
        super.onBind(view)
        setContainer(view.findViewById<ViewGroup>(containerId))
        if (getContainer().isSelected != isSelected2()) {
            getContainer().isSelected = isSelected2()
        }
    }
}
