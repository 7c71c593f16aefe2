package app.render2

/** A cached value that may veto its own release while it is still needed. */
interface Removable {
    fun canRemove(): Boolean
}
