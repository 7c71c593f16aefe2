/*
 * Pairs a dataType string tag with an item that subclasses return from getItem.
 */
package layout.ae.ui.common

abstract class Copyabletem<T>(val dataType: String) {
    abstract fun getItem(): T
}
