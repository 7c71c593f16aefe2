/*
 * Declares a single dispose method that takes no arguments and returns nothing.
 */
package app.async

interface Disposable{
    fun dispose()
}
