/*
 * Declares one method for switching an object's selected state.
 */
package app.ae.audioselect

public interface Selectable {
    fun setSelected(selected: Boolean)
}
